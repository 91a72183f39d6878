/*
 * Checks what happens as the app starts. The splash screen hands over to the main screen after a
 * fixed delay and records the cold launch, and a launch into a running task closes at once. The
 * application installs its crash handler and posts user events on the bus, crashes go to files,
 * and the boot broadcast reaches its receiver.
 */
package cloud.dravenix.speedcntv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.speedcntv.util.CacheUtil;
import cloud.dravenix.speedcntv.util.CrashHandler;
import cloud.dravenix.speedcntv.util.eventbus.Event;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.socks.library.KLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends TvTestBase {

    /**
     * Bus subscriber that keeps the data string of each event it receives, in a copy-on-write list
     * so the test can read it while events are still being added.
     */
    public static class Events {
        final List<Object> names = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(Event<String> event) {
            names.add(event.getData());
        }
    }

    /**
     * Launches the welcome screen as the home screen would, with the MAIN action and the LAUNCHER
     * category.
     */
    private WelcomeActivity launcher() {
        return host.launch(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    @Test
    public void welcomeOpensMainAfterASecondAndAHalf() {
        WelcomeActivity welcome = launcher();
        // The splash layout is the first child of the content view, and its second child holds the
        // title text.
        ViewGroup splash = (ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("DraveNix TV", ((TextView) splash.getChildAt(1)).getText().toString());
        // After 1400 ms the welcome screen is still open and after 1600 ms it has finished, so the
        // hand-over comes between the two.
        host.run(Duration.ofMillis(1400));
        assertFalse(welcome.isFinishing());
        host.run(Duration.ofMillis(200));
        assertTrue(welcome.isFinishing());
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(CacheUtil.getBooleanData("coldlunch", false));
        assertEquals(1, CacheUtil.getIntData("luncherCount", 0));
    }

    @Test
    public void launchIntoARunningTaskJustCloses() {
        org.robolectric.android.controller.ActivityController<WelcomeActivity> controller =
                org.robolectric.Robolectric.buildActivity(WelcomeActivity.class,
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Marking the activity as not the task root before create is what makes onCreate finish it
        // without recording a cold launch.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertTrue(controller.get().isFinishing());
        assertFalse(CacheUtil.getBooleanData("coldlunch", false));
    }

    @Test
    public void applicationCachesTheUserAndSendsTheEvents() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            SpeedDriver.setServerSwitch("examine", "1");
            MainActivity main = launchMain().get();
            // With the examine switch on, the device logs in by itself; the wait ends once the
            // driver has a user id.
            assertTrue(host.runUntil(() -> !SpeedDriver.getUserInfoString("userid").isEmpty()));
            // Pausing and resuming the main screen is what leads to the user update event that the
            // next line waits for.
            host.controller(main).pause().resume();
            assertTrue(host.runUntil(() -> events.names.contains("homeupdateuser")));
            assertTrue(CacheUtil.getStringData("userinfos", "").contains(SpeedDriver.getUserInfoString("username")));

            SpeedDriver.loginElsewhere(SpeedDriver.getUserInfoString("username"));
            host.controller(main).pause().resume();
            assertTrue(host.runUntil(() -> events.names.contains("otherlogin")));
        } finally {
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void crashIsWrittenToTheCrashFolder() throws Exception {
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] crashes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").listFiles();
        // Exactly one file is expected, since the files directory starts empty in each test.
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));
    }

    @Test
    public void bootCompletedReachesTheReceiverWhichReadsIsauto() {
        // Logging must be switched on for the receiver's message to reach the shadow log that the
        // last line searches.
        KLog.init(true);
        CacheUtil.cacheBooleanData("isauto", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("是要自启动")));
    }
}
