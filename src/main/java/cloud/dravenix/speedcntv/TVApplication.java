/*
 * Sets up the process-wide application: it records main-thread handles for static access, installs
 * a crash handler and logging, and starts SpeedDriver with a callback. The callback answers
 * screen-state queries, turns stop messages and user-change JSON into EventBus events, and caches
 * the current user. A lifecycle listener counts started activities so that SpeedDriver is told
 * when the app moves between foreground and background. MultiDex is installed in
 * attachBaseContext, which the platform calls before onCreate.
 */
package cloud.dravenix.speedcntv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.Display;

import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.speedcntv.jsonbean.UserJson;
import cloud.dravenix.speedcntv.util.CacheUtil;
import cloud.dravenix.speedcntv.util.CrashHandler;
import cloud.dravenix.speedcntv.util.FileUtils;
import cloud.dravenix.speedcntv.util.ParseJsonUtil;
import cloud.dravenix.speedcntv.util.StringUtils;
import cloud.dravenix.speedcntv.util.UIUtils;
import cloud.dravenix.speedcntv.util.eventbus.Event;
import cloud.dravenix.speedcntv.util.eventbus.EventBusUtil;

import com.socks.library.KLog;

public class TVApplication extends MultiDexApplication {
    /**
     * Set to true only when SpeedDriver asks to stop with "auto-disconnect"; nothing in this class
     * sets it back to false.
     */
    public static boolean isBaseStop = false;
    private static int mMainThreadId = -1;
    private static Thread mMainThread;

    public static TVApplication mInstance;
    private static Looper mMainLooper;
    private static Handler mMainThreadHandler;

    @Override
    public void onCreate() {
        // Filled before super.onCreate, from the thread running Application.onCreate, which is the
        // main thread; the static getters return -1 or null if read before this runs.
        mMainThreadId = android.os.Process.myTid();
        mMainThread = Thread.currentThread();
        // The no-argument Handler binds to the calling thread's Looper, which here is the main
        // one.
        mMainThreadHandler = new Handler();
        mMainLooper = getMainLooper();
        mInstance = this;
        super.onCreate();
        /* 拦截系统异常  */
        CrashHandler.getInstance().init(this);
        KLog.init(false);
        // SpeedDriver gets the app's inner cache directory and a callback through which it asks
        // about the screen and reports forced stops and user changes.
        SpeedDriver.startup(FileUtils.getInnerCacheDir(UIUtils.getContext()), new SpeedDriver.SpeedCallback() {
            @Override
            public boolean isScreenOn() {
                // Returns true as soon as any display is not off. On SDK 17 to 20 getState is not
                // called and each display counts as STATE_OFF, so the result is false; on SDK 16
                // or below it is false as well.
                if (Build.VERSION.SDK_INT > 16) {
                    for (Display display : ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplays()) {
                        if ((Build.VERSION.SDK_INT > 20 ? display.getState() : Display.STATE_OFF) != Display.STATE_OFF) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void needStopVpn(String msg) {
                KLog.e("强制退出来的字符串" + msg);
                // The first two messages must match exactly, while any message containing
                // "user-not-exist" matches the third; all others are only logged.
                if (msg.equals("auto-disconnect")) {
                    EventBusUtil.sendEvent(new Event<String>("stopvpn"));
                    isBaseStop = true;
                } else if (msg.equals("other-login")) {
                    EventBusUtil.sendEvent(new Event<String>("otherlogin"));
                } else if (msg.contains("user-not-exist")) {
                    EventBusUtil.sendEvent(new Event<String>("usernotexist"));
                }
            }

            /**
             * 用来返回user
             * @param userString
             */
            @Override
            public void userChanged(String userString) {
                // Empty input is ignored. A non-empty exception in the parsed JSON becomes a login
                // or missing-user event, and other exception text sends nothing; without one, the
                // user part is serialised again, cached under "userinfos", and "homeupdateuser"
                // tells listeners to reload it.
                if (!StringUtils.isEmpty(userString)) {
                    UserJson userInfo = ParseJsonUtil.jsonToClass(userString, UserJson.class);
                    if (userInfo.getException() != null && userInfo.getException().length() > 0) {
                        if (userInfo.getException().contains("other-login")) {
                            EventBusUtil.sendEvent(new Event<String>("otherlogin"));
                        } else if (userInfo.getException().contains("user-not-exist")) {
                            EventBusUtil.sendEvent(new Event<String>("usernotexist"));
                        }
                    } else {
                        CacheUtil.cacheStringData("userinfos", ParseJsonUtil.getJson(userInfo.getOut().getUser(), UserJson.OutBean.UserBean.class));
                        EventBusUtil.sendEvent(new Event<String>("homeupdateuser"));
                    }
                }
            }
        });

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Started-minus-stopped count, shared across every activity in the process.
            private int activityCount = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the step from 0 to 1 reports foreground: starting A (0 to 1) calls
                // setForeground, then starting B (1 to 2) does not.
                if (activityCount++ == 0) {
                    SpeedDriver.setForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Reaching 0 reports background: stopping A (2 to 1) does nothing, then stopping B
                // (1 to 0) calls setBackground.
                if (--activityCount <= 0) {
                    SpeedDriver.setBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the base context attached first, so it comes after
        // super.attachBaseContext.
        MultiDex.install(this);
    }

    public static TVApplication getApplication() {
        return mInstance;
    }

    public static int getMainThreadId() {
        return mMainThreadId;
    }

    public static Thread getMainThread() {
        return mMainThread;
    }

    // Not getMainThreadHandler: Context has an instance method of that name.
    public static Handler getAppMainThreadHandler() {
        return mMainThreadHandler;
    }

    public static Looper getMainThreadLooper() {
        return mMainLooper;
    }
}
