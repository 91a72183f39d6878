/*
 * What Android does for the app on a TV, done under Robolectric for the start and the tests:
 * bound and started services are built, started activities are launched, the media player is
 * told of each source, and the main looper runs while the engine's threads work.
 */
package cloud.dravenix.speedcntv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class TvHost {
    /** How long a described medium plays, and how long it takes to prepare. */
    public static final int MEDIA_DURATION_MS = 60000;
    public static final int MEDIA_PREPARE_MS = 200;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /**
     * bindService of the UPnP service gets the real binder of a service built here.
     */
    public TvHost() {
        ServiceController<AndroidUpnpServiceImpl> upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        services.add(upnp);
        Intent intent = new Intent(app, AndroidUpnpServiceImpl.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AndroidUpnpServiceImpl.class), upnp.get().onBind(intent));
    }

    public <T extends Activity> ActivityController<T> launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        activities.add(controller);
        return controller;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        return null;
    }

    /** The UPnP service that the app binds. */
    public AndroidUpnpService upnp() {
        return (AndroidUpnpService) services.get(0).get().onBind(null);
    }

    /**
     * Launches the activities and starts the services that the app asked for since the last call,
     * and ends the activities that finished.
     */
    @SuppressWarnings("unchecked")
    public void deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) load(intent);
            ServiceController<? extends Service> service = null;
            for (ServiceController<? extends Service> running : services) {
                if (type.isInstance(running.get()) && !shadowOf(running.get()).isStoppedBySelf()) {
                    service = running;
                }
            }
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                services.add(service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            ShadowActivity.IntentForResult asked = shadowOf(controller.get()).getNextStartedActivityForResult();
            if (asked != null && asked.intent.getComponent() == null) {
                // The system's consent screens, such as VPN permission: the user agrees.
                shadowOf(controller.get()).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
        }
        for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) {
                continue;
            }
            if (intent.getData() != null) {
                describeMedia(intent);
            }
            Class<? extends Activity> type = (Class<? extends Activity>) load(intent);
            ActivityController<? extends Activity> running = find(type);
            if (running != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                running.newIntent(intent);
            } else {
                launch(type, intent);
            }
        }
        // As Android does, an activity that finished is taken through pause, stop and destroy.
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private static Class<?> load(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActivityController<? extends Activity> find(Class<? extends Activity> type) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (type.isInstance(controller.get()) && !controller.get().isFinishing()) {
                return controller;
            }
        }
        return null;
    }

    /** The top activity that is still running. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /**
     * The platform's player is told what the medium is: a real player reads it from the source.
     */
    private void describeMedia(Intent intent) {
        DataSource source = DataSource.toDataSource(app, intent.getData());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, MEDIA_PREPARE_MS));
    }

    /**
     * Runs the main looper for the given time, in small steps of real time.
     */
    public void run(Duration duration) {
        for (long left = duration.toMillis(); left > 0; left -= 50) {
            step(Math.min(50, left));
        }
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds of real time at most.
     */
    public boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step(50);
        }
        return true;
    }

    public void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The phone app's part of a QR login: reads the login URL from the QR code on screen.
     */
    public static String readQrCode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** Stops what was started here. */
    public void shutdown() {
        for (ActivityController<? extends Activity> activity : activities) {
            if (!activity.get().isDestroyed()) {
                activity.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
    }
}
