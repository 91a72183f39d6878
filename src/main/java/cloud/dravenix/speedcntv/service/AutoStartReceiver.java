/*
 * Reads the cached "isauto" flag (false if never stored) and only logs whether auto-start is
 * wanted. AppUtil's notifications also send their tap to this receiver.
 */
package cloud.dravenix.speedcntv.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cloud.dravenix.speedcntv.util.CacheUtil;

import com.socks.library.KLog;

public class AutoStartReceiver extends BroadcastReceiver {

    String ACTION = Intent.ACTION_BOOT_COMPLETED;
    String packageName = "cloud.dravenix.speedcntv";

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isauto = CacheUtil.getBooleanData("isauto", false);

        KLog.e("TAG", "onReceive:开机启动");

        if (isauto) {
            KLog.a("是要自启动");
        } else {
            KLog.a("不要自启动");
        }

    }
}
