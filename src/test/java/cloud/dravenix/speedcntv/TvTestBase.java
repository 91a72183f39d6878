/*
 * Gives each Robolectric test a new TvHost and, after the test, shuts the host down and resets
 * static fields of the app by reflection. Subclasses launch screens through the host and read
 * their text with one helper.
 */
package cloud.dravenix.speedcntv;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cloud.dravenix.dravenix.DraveNixService;
import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.speedcntv.host.TvHost;
import cloud.dravenix.speedcntv.util.CacheUtil;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The TV under Robolectric; after each test the app's statics are as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TvTestBase {
    protected TvHost host;

    @Before
    public void startHost() {
        host = new TvHost();
    }

    @After
    public void newProcess() throws Exception {
        // The host is shut down first, so its activities and services are destroyed before the
        // statics they use are cleared.
        host.shutdown();
        SpeedDriver.reset();
        setStatic(SpeedUtil.class, "speedDriverStart", false);
        setStatic(CacheUtil.class, "mSharedPreferences", null);
        setStatic(MainActivity.class, "mainActivity", null);
        setStatic(DraveNixService.class, "dravenixService", null);
        setStatic(DraveNixService.class, "startVpnService_onComplete", null);
        TVApplication.isBaseStop = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, and setAccessible lets
        // private fields be written.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected ActivityController<MainActivity> launchMain() {
        // Unlike the welcome launch, no launcher category is added.
        return host.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
