package cloud.dravenix.speedcntv;

import android.content.Intent;
import android.os.Handler;

import cloud.dravenix.speedcntv.util.CacheUtil;

import com.socks.library.KLog;

public class WelcomeActivity extends BaseActivity {
    private static final int SPLASH_MILLIS = 1500;

    @Override
    protected void initView() {
        // A launcher or MAIN intent into an existing task just closes this screen, so the running
        // task comes forward instead of restarting. Any other intent shows it as usual.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                KLog.e("action是" + action);
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
                setContentView(R.layout.activity_start);
                CacheUtil.cacheBooleanData("coldlunch", true);
                openMainLater();
            } else {
                KLog.e("当intent恒等于空………………………………");
                setContentView(R.layout.activity_start);
                CacheUtil.cacheBooleanData("coldlunch", true);
                openMainLater();
            }
        } else {
            setContentView(R.layout.activity_start);
            CacheUtil.cacheBooleanData("coldlunch", true);
            openMainLater();
        }
    }

    private void openMainLater() {
        // After 1500 ms it opens MainActivity, closes itself and adds 1 to "luncherCount", which
        // starts from 0; unless the user has left this screen by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                startWithoutExtras(MainActivity.class);
                int launchCount = CacheUtil.getIntData("luncherCount", 0);
                finish();
                CacheUtil.cacheIntData("luncherCount", launchCount + 1);
            }
        }, SPLASH_MILLIS);

    }

}
