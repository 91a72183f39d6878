/*
 * Converts between date text, compact integer forms and Date. The text forms are "yyyy-MM-dd",
 * "yyyy-MM-dd HH:mm:ss" and "yyyy-MM-dd HH:mm". The integer forms are 20170601 for a date and
 * 204500 for a time. Each method builds its own SimpleDateFormat or Calendar, which use the
 * device's default time zone. Several helpers chain: isLastDay and isOverMemberDay parse with
 * sToDate and compare with differentDays, and getPlusDate also parses with sToDate.
 */
package cloud.dravenix.speedcntv.util;

import com.socks.library.KLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * 将字符串转为日期
     */
    public static Date strToDate(String user_time) throws ParseException {
        SimpleDateFormat sdf = null;
        try {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            System.out.println(sdf.parse(user_time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // If the first parse fails, it is printed and this second parse throws the ParseException
        // to the caller.
        return sdf.parse(user_time);
    }

    /**
     * 将字符串转为日期
     */
    public static Date sToDate(String user_time) {
        Date d = null;
        try {
            SimpleDateFormat sdf = null;
            sdf = new SimpleDateFormat("yyyy-MM-dd");

            // Returns null for text that does not parse. The parser reads from the start and may
            // ignore trailing text, so "2017-07-02 10:00" gives 2 July.
            d = sdf.parse(user_time);

            System.out.println(sdf.parse(user_time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return d;
    }


    /**
     * 从int型的 20170601 格式化为 2017-06-01
     */
    public static String getDateStr(int dataDate) {
        String dateStr = "";
        if (dataDate != 0) {
            // The second insert counts the first dash. For example, 20170601 becomes "2017-0601"
            // and then "2017-06-01". Zero gives "". The layout assumes eight digits.
            StringBuilder dateStrBuild = new StringBuilder(dataDate + "");
            dateStrBuild.insert(4, "-");
            dateStrBuild.insert(7, "-");
            dateStr = dateStrBuild.toString();
        }
        return dateStr;
    }

    /**
     * 从int型的 204500 格式化为 20:45
     */
    public static String getTimeStr(int dateTime) {
        // Seconds are dropped and both parts are padded to two digits. For example, 204500 gives
        // 20 and 45, so "20:45", and 90500 gives 9 and 5, so "09:05".
        int hour = dateTime / 10000;
        int min = dateTime / 100 % 100;
        String hourStr = hour + "";
        String minStr = min + "";
        if (hour < 10) {
            hourStr = "0" + hour;
        }
        if (min < 10) {
            minStr = "0" + min;
        }
        String Str = hourStr + ":" + minStr;

        return Str;
    }

    /**
     * 从int型的 "204500" 格式化为 "20:45"
     */
    public static String getHour(int dateTime) {
        String dateStr = "";
        if (dateTime != 0) {
            // Padded to six digits first, so 204500 gives "20:45" and 90500 gives "09:05".
            StringBuilder dateStrBuild = new StringBuilder(String.format("%06d", dateTime));
            dateStrBuild.insert(2, ":");
            String substring = dateStrBuild.toString().substring(0, 5);
            dateStr = substring;
        }

        return dateStr;
    }

    /**
     * "2017-07-02" 转为 20170702
     */
    public static int strToInt(String data) {
        int intDate = 0;
        if (!StringUtils.isEmpty(data)) {
            // "2017-07-02" gives 20170702. Empty input gives 0, and text that is not a number
            // after removing dashes throws NumberFormatException.
            intDate = Integer.parseInt(data.replaceAll("-", "").trim());
        }
        return intDate;
    }


    public static String getDateChinaStr1(String dateStr) {
        Calendar calendar = Calendar.getInstance();
        Date date = DateUtil.sToDate(dateStr);
        KLog.e("日期：" + date);
        calendar.setTime(date);
        // Calendar.MONTH starts at zero, hence the +1. There is no padding, so "2017-07-02" gives
        // "2017年7月2日".
        return calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + (calendar.get(Calendar.DATE)) + "日";


    }


    /**
     * 将日期格式化为 yyyy-MM-dd
     */
    public static String getTimeStr(Date date) {

        long choiceDate = date.getTime();
        KLog.d("getTime()", "choice date millis: " + choiceDate);
        // The millisecond value above is only logged. The result is the date formatted as
        // yyyy-MM-dd.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }


    /**
     * 获取手机当前的时间
     *
     * @return
     */
    public static String getPhoneDateStr() {

        Date date = new Date();
        // The pattern ends with a space, so the result looks like "2017-07-02 " with a trailing
        // space.
        return new SimpleDateFormat("yyyy-MM-dd ").format(date);
    }

    /**
     * 格式化时间为20110101
     *
     * @param date
     * @return
     */
    public static int getIntDate(String date) {

        // Like strToInt, but with no empty check, so "" throws NumberFormatException.
        int day = Integer.parseInt(date.replace("-", "").trim());

        return day;
    }


    /**
     * 获取当前时间的小时
     *
     * @return
     */
    public static String getPhoneTimeStr() {

        Calendar a = Calendar.getInstance();
        int hour = a.get(Calendar.HOUR_OF_DAY);

        // The hour is 0 to 23 with no padding, so 9 o'clock gives "9".
        return hour + "";
    }

    /**
     * 获取前面部分
     *
     * @return
     */
    public static String getSdayStr(String dateStr) {
        String day = "";
        if (dateStr.length() > 10) {
            // Drops the last eight characters, the "HH:mm:ss" part. For example, "2017-07-02
            // 10:20:30" gives "2017-07-02" after trimming. Ten or fewer characters give "".
            day = dateStr.substring(0, dateStr.length() - 8);
        }
        return day.trim();
    }

    public static String getMonthStr(String dateStr) {
        String day = "";
        if (dateStr.length() > 0) {
            // Cuts at the last dash, so "2017-07-02" gives "2017-07". Non-empty text with no dash
            // throws StringIndexOutOfBoundsException.
            day = dateStr.substring(0, dateStr.lastIndexOf("-"));
        }
        return day.trim();
    }

    /**
     * 获取两个时间相差的天数
     *
     * @param d1
     * @param d2
     * @return
     */
    public static int differentDays(Date d1, Date d2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(d1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(d2);
        // Time of day is ignored; only the day of year and the year are compared.
        int day1 = cal1.get(Calendar.DAY_OF_YEAR);
        int day2 = cal2.get(Calendar.DAY_OF_YEAR);
        int y1 = cal1.get(Calendar.YEAR);
        int y2 = cal2.get(Calendar.YEAR);
        if (y1 != y2) {
            int timeDistance = 0;
            // Adds the length of each year from y1 up to y2 - 1, using the Gregorian leap rule.
            // For example, from 2016-12-31 (day 366) to 2017-01-01 (day 1) it adds 366, giving 366
            // + (1 - 366) = 1.
            for (int i = y1; i < y2; i++) {
                if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0)    //闰年
                {
                    timeDistance += 366;
                } else    //不是闰年
                {
                    timeDistance += 365;
                }
            }
            return timeDistance + (day2 - day1);
        } else    //同一年
        {
            int dif = day2 - day1;
            KLog.e("相差多少天+++" + dif);
            return dif;

        }

    }

    /**
     * 获取某个时间之后pushDateStr天数的日期
     *
     * @return
     */
    public static String getPlusDate(String date, int days) {

        Date dat = new Date();

        SimpleDateFormat simp = new SimpleDateFormat("yyyy-MM-dd");

        Calendar calendar = Calendar.getInstance();

        // Parses with sToDate and lets Calendar roll over months and years. For example,
        // "2017-12-30" plus 3 gives "2018-01-02".
        calendar.setTime(sToDate(date));

        calendar.add(Calendar.DATE, days);//整数往后推,负数往前移动

        dat = calendar.getTime(); //这个时间就是日期推移后的结果

        String s = simp.format(dat);

        return s;
    }

    /**
     * 判断两个日期是否为同一天
     *
     * @param dateStr
     * @return
     */
    public static boolean isLastDay(String dateStr, String currentDate) {

        boolean isLastDay = true;

        // True only when differentDays gives 0, that is, both texts name the same calendar day.
        int outSize = differentDays(sToDate(dateStr), sToDate(currentDate));

        if (outSize == 0) {
            isLastDay = true;
        } else {
            isLastDay = false;
        }

        return isLastDay;
    }

    /**
     * 超过了有效时间
     *
     * @param effectiveTime 有效时间
     * @param currentDate   选择的时间
     * @return
     */
    public static boolean isOverMemberDay(String effectiveTime, String currentDate) {

        boolean isLastDay = true;
        // differentDays gives currentDate minus effectiveTime. So the result is true when
        // currentDate is earlier. For example, an effective time of "2017-07-10" and a current
        // date of "2017-07-05" give -5, which returns true.
        int outSize = differentDays(sToDate(effectiveTime), sToDate(currentDate));

        if (outSize < 0) {
            isLastDay = true;
        } else {
            isLastDay = false;
        }

        return isLastDay;
    }

    public static String getDate(String date, int hour)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar c = Calendar.getInstance();

        try {
            c.setTime(sdf.parse(date));
            // Adding hours rolls over days. For example, "2017-07-02 23:30" plus 2 gives
            // "2017-07-03 01:30".
            c.add(Calendar.HOUR_OF_DAY, hour);

        } catch (ParseException e) {
            e.printStackTrace();
            // An unparsable date gives "", not the current time shifted.
            return "";
        }
        KLog.e(sdf.format(c.getTime()).substring(10)+"时间的前几个小时"+sdf.format(c.getTime()));
        // substring(10) drops the date but keeps the separating space, so the result looks like "
        // 01:30".
        return  sdf.format(c.getTime()).substring(10);
    }
    public static String getBeforeByHourTime(int hour) {
        Calendar calendar = Calendar.getInstance();
        // The Calendar is lenient, so a negative hour rolls into the day before. For example, at
        // 01:00 with hour 3 it gives 22:00 the previous day.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - hour);
        String time = new SimpleDateFormat("yyyy-MM-dd HH").format(calendar.getTime());
        KLog.e("返回的时间点"+time);
        // From "yyyy-MM-dd HH" only the hour is kept, with a leading space, such as " 22".
        return time.substring(10);
    }

}
