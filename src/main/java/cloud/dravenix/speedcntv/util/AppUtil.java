/*
 * Two helpers built on system services: posting a notification, and testing whether this app's
 * process is in the foreground. showNotification gets its context from UIUtils, sets up a channel
 * where the platform needs one, and sends a tap on the notification as a broadcast to
 * AutoStartReceiver. isBackground reads ActivityManager's process list and compares each process
 * name with the package name.
 */
package cloud.dravenix.speedcntv.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cloud.dravenix.speedcntv.R;
import cloud.dravenix.speedcntv.service.AutoStartReceiver;

import com.socks.library.KLog;

import java.util.List;

public class AppUtil {

    /**
     * 默认的立即显示通知栏
     */
    public static void showNotification(String title, String textContent, int notifyId) {
        Context context = UIUtils.getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = null;
        //5.0以上使用渠道构造，8.0以上需创建通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Android O a notification only shows if its channel exists, so channel "1" is
            // created first. It has green lights, no vibration and no sound. Calling this again
            // with the same id keeps the channel already registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //String channelId 和 String channelName 自己命名
                NotificationChannel channel = new NotificationChannel("1", "Channel1",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
            }
            // The builder must use the same id "1" as the channel created above, or on O and later
            // the notification is not shown.
            builder = new NotificationCompat.Builder(context, "1");
        } else {
            builder = new NotificationCompat.Builder(context, null);
        }
        Intent intent = new Intent(context, AutoStartReceiver.class);
        // With request code 0 and FLAG_UPDATE_CURRENT, every call shares one PendingIntent whose
        // intent is updated in place, so all notifications send the same broadcast.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent
                        .FLAG_UPDATE_CURRENT);
        Notification notification = builder.setSmallIcon(R.mipmap.logo)//设置通知栏小图标
                .setContentTitle(title)
                //设置通知内容
                .setContentText(textContent)
                //用户点击后自动消喜
                .setAutoCancel(true)
                //通知栏显示的大图标，为了显示效果，建议用不透明，背景色鲜艳的图片
                .setLargeIcon(BitmapFactory.decodeResource(UIUtils.getResources(), R.mipmap
                        .logo))
                //设置通知时间
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0})
                .setSound(null) //不要声音
                .setContentIntent(pIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) UIUtils.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notifyId already in use replaces that notification instead of adding a second one.
        notificationManager.notify(notifyId, notification);
    }

    /**
     * Returns true for every importance other than FOREGROUND. For example, a VISIBLE process
     * (200) counts as background. If no process has the package name, the loop ends and the result
     * is false, the same as being in the foreground.
     */
    public static boolean isBackground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context
                .ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                /**
                 BACKGROUND=400 EMPTY=500 FOREGROUND=100
                 GONE=1000 PERCEPTIBLE=130 SERVICE=300 ISIBLE=200
                 */
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo
                        .IMPORTANCE_FOREGROUND) {
                    KLog.e(context.getPackageName(), "处于后台" + appProcess.processName);
                    return true;
                } else {
                    KLog.e(context.getPackageName(), "处于前台" + appProcess.processName);
                    return false;
                }
            }
        }
        return false;
    }
}
