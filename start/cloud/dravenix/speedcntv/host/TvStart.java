/*
 * Starts the app as a TV would, under Robolectric: the application from the manifest, the
 * launcher's WelcomeActivity, and the main looper in real time. It reads commands from standard
 * input, one a line (see README, "Running the app"); the end of input quits.
 */
package cloud.dravenix.speedcntv.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.speedcntv.R;
import cloud.dravenix.speedcntv.WelcomeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import androidx.test.platform.app.InstrumentationRegistry;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.meta.LocalDevice;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TvStartApplication.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class TvStart {
    private static final String END = "\u0000end";

    private TvHost host;
    private int pictures;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(TvStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            commands.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        host = new TvHost();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a remote, no touch
        host.launch(WelcomeActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        boolean told = false;
        long last = System.currentTimeMillis();
        while (true) {
            if (!told) {
                told = tellRenderer();
            }
            String command = commands.poll();
            if (command == null) {
                long now = System.currentTimeMillis();
                host.step(now - last);
                last = now;
                Thread.sleep(20);
                continue;
            }
            if (command.equals(END) || command.equals("quit")) {
                break;
            }
            try {
                execute(command.split("\\s+", 2));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            last = System.currentTimeMillis();
        }
        host.shutdown();
        TvStartApplication.copy(Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir), TvStartApplication.SAVED);
    }

    /** Prints where control points find the renderer, once it is registered. */
    private boolean tellRenderer() throws Exception {
        AndroidUpnpService upnp = host.upnp();
        if (upnp.getRegistry().getLocalDevices().isEmpty()) {
            return false;
        }
        LocalDevice device = upnp.getRegistry().getLocalDevices().iterator().next();
        String path = upnp.getRegistry().getUpnpService().getConfiguration().getNamespace().getDescriptorPathString(device);
        for (NetworkAddress address : upnp.getRegistry().getUpnpService().getRouter().getActiveStreamServers(null)) {
            System.out.println("renderer \"" + device.getDetails().getFriendlyName() + "\" at http://"
                    + address.getAddress().getHostAddress() + ":" + address.getPort() + path);
        }
        return true;
    }

    private void execute(String[] command) throws Exception {
        Activity activity = host.top();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        String argument = command.length > 1 ? command[1] : "";
        switch (command[0]) {
            case "click": {
                View view = window.findViewById(activity.getResources().getIdentifier(argument, "id", activity.getPackageName()));
                System.out.println(view != null && view.performClick() ? "clicked " + argument : "no clickable view " + argument);
                break;
            }
            case "row": {
                ListView list = activity.findViewById(R.id.line_list);
                int row = Integer.parseInt(argument);
                System.out.println(list.isShown() && list.performItemClick(null, row, row) ? "row " + row : "no list on screen");
                break;
            }
            case "key":
                key(window, dialog != null && dialog.isShowing() ? dialog : null, activity, argument);
                break;
            case "scan": {
                String url = TvHost.readQrCode(activity.findViewById(R.id.iv_qrcode));
                System.out.println("scanned " + url + (SpeedDriver.scan(url, argument) ? " as " + argument : ": not a login code"));
                break;
            }
            case "show":
                show(window);
                break;
            case "wait":
                host.run(Duration.ofMillis((long) (Double.parseDouble(argument) * 1000)));
                break;
            default:
                System.out.println("commands: click <id>, row <n>, key back|enter|up|down|left|right, scan <account>, show, wait <seconds>, quit");
        }
    }

    private void key(View window, Dialog dialog, Activity activity, String name) {
        int direction;
        switch (name) {
            case "back":
            case "enter": {
                int code = name.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_DPAD_CENTER;
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent event = new KeyEvent(action, code);
                    if (dialog != null) {
                        dialog.dispatchKeyEvent(event);
                    } else {
                        activity.dispatchKeyEvent(event);
                    }
                }
                System.out.println("key " + name);
                return;
            }
            case "up":
                direction = View.FOCUS_UP;
                break;
            case "down":
                direction = View.FOCUS_DOWN;
                break;
            case "left":
                direction = View.FOCUS_LEFT;
                break;
            case "right":
                direction = View.FOCUS_RIGHT;
                break;
            default:
                System.out.println("keys: back, enter, up, down, left, right");
                return;
        }
        View next = FocusFinder.getInstance().findNextFocus((ViewGroup) window, window.findFocus(), direction);
        if (next != null) {
            next.requestFocus();
        }
        View now = window.findFocus();
        System.out.println("focus on " + (now == null || now.getId() == View.NO_ID ? "nothing" : activity.getResources().getResourceEntryName(now.getId())));
    }

    /** Prints the visible texts of the top window and the latest toast, and writes a picture. */
    private void show(View window) throws Exception {
        printTexts(window);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            System.out.print("toast: ");
            printTexts(toast.getView());
        }
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target", "screen-" + (++pictures) + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
