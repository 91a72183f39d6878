/*
 * Static helpers for the DLNA renderer. They provide fixed manufacturer and device description
 * strings and look up the app's label. They also convert between "H:MM:SS" strings and whole
 * seconds, and collapse whitespace. None of the helpers keep any state.
 */
package cloud.dravenix.dravenix.dlna;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UTGeneralUtil {
    public static final String MANUFACTURER = "UT";
    public static final String DMR_NAME = "UT MediaRenderer";
    public static final String DMR_DESC = "UT MediaRenderer";
    public static final String DMR_MODEL_URL = "http://mediarenderer.example/";

    /**
     * Resolves the application label resource through the package manager. Any failure along the
     * way returns an empty string instead of throwing.
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses "H:MM:SS" into seconds, so "01:02:03" gives 3723, and "MM:SS" as no hours, so
     * "05:30" gives 330. A string with no colon, or one starting with a colon, gives 0. Fractional
     * seconds such as "00:00:05.5" throw NumberFormatException.
     */
    public static int getRealTime(String time) {
        int realTime = 0;
        if (time.indexOf(":") > 0) {
            String[] timetemp = time.split(":");
            if (timetemp.length == 2) {
                timetemp = ("0:" + time).split(":");
            }

            realTime = Integer.parseInt(timetemp[2])
                    + Integer.parseInt(timetemp[1]) * 60
                    + Integer.parseInt(timetemp[0]) * 60 * 60;

        }
        return realTime;

    }

    public static String replaceBlank(String str, String blank) {
        // \s+ already matches tab, CR and LF, so each run of whitespace becomes one replacement.
        // With "_", "a \t b" becomes "a_b".
        Pattern p = Pattern.compile("\\s+|\t|\r|\n");
        Matcher m = p.matcher(str);
        return m.replaceAll(blank);
    }

    /**
     * Hours are not capped: 3725 gives "01:02:05" and 360000 gives "100:00:00".
     */
    public static String format(long second) {
        long hh = second / 3600;
        long mm = (second - hh * 3600) / 60;
        long ss = second - hh * 3600 - mm * 60;
        String strHh = hh < 10 ? "0" + hh : hh + "";
        String strMm = mm < 10 ? "0" + mm : mm + "";
        String strSs = ss < 10 ? "0" + ss : ss + "";
        return strHh + ":" + strMm + ":" + strSs;
    }
    public static String secToTime(long second) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int sec = 0;
        int time = (int) second;
        // A zero or negative input gives the two-field "00:00", while every other result has three
        // fields.
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            // Under an hour, the hour field is fixed at "00", so 330 gives "00:05:30".
            if (minute < 60) {
                sec = time % 60;
                timeStr = "00:" + unitFormat(minute) + ":" + unitFormat(sec);
            } else {
                hour = minute / 60;
                // 359999 seconds still gives 99 hours. From 360000 seconds upward, the result is
                // capped at "99:59:59".
                if (hour > 99)
                    return "99:59:59";
                minute = minute % 60;
                sec = time - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(sec);
            }
        }
        return timeStr;
    }
    /**
     * Only 0 to 9 are zero-padded, so -5 stays "-5" and 123 stays "123".
     */
    public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
}
