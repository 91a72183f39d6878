/*
 * Static helpers for string checks, price formatting, hex conversion, request-path building and
 * EditText hint styling. Each method works only on its arguments and shares no state, so calls can
 * be made in any order. Several methods treat the literal text "null" as empty through isEmpty,
 * and the two price helpers pick a format by an integer type code.
 */
package cloud.dravenix.speedcntv.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

import com.socks.library.KLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Map;

public class StringUtils {
    public static final String UTF_8 = "utf-8";

    /**
     * Null or blank input is logged and returns "", as does any exception during encoding.
     * Otherwise the text is re-read as UTF-8 from its default-charset bytes before being
     * URL-encoded as UTF-8.
     */
    public static String toURLEncoded(String text) {
        if (text == null || text.equals(""))  {
            KLog.e("toURLEncoded error:" + text);
            return "";
        }
        try {
            String str = new String(text.getBytes(), UTF_8);
            str = URLEncoder.encode(str, UTF_8);
            return str;
        } catch (Exception e) {
            KLog.e("toURLEncoded error:" + text, e);
        }
        return "";
    }



    /**
     * Removes every occurrence of the three prefixes anywhere in the string, not only at its
     * start; a null argument throws.
     */
    public static String filterStr(String s) {

        s = s.replace("phone:", "");
        s = s.replace("device:", "");
        s = s.replace("email:", "");

        return s;
    }


    /**
     * Type 0 divides as integers before formatting, so 345 gives "3.0". Type 1 gives "3.5" and
     * type 2 gives "3.45". Any other type returns "".
     */
    public static String getTypePrice(int price, int type) {

        String change = "";
        DecimalFormat df = new DecimalFormat("0.0");
        switch (type) {
            case 0:
                change = df.format(price / 100);
                break;
            case 1:
                change = df.format((float) price / 100.0F);
                break;
            case 2:
                df = new DecimalFormat("0.00");
                change = df.format(price / 100.0);
                break;
        }

        return change;
    }

    /**
     * Type 0 casts to int first, so 2.7 gives "2.0". Type 1 uses one decimal and type 2 uses two.
     * Other types return "".
     */
    public static String getChangeDay(float price2, int type) {

        String change = "";
        DecimalFormat df = new DecimalFormat("0.0");
        switch (type) {
            case 0:
                change = df.format((int)price2);
                break;
            case 1:
                change = df.format(price2);
                break;
            case 2:
                df = new DecimalFormat("0.00");
                change = df.format(price2);
                break;
        }

        return change;
    }


    /* 整数转换函数 如345->3.45 */
    public static String getDoublePrice(int price) {
        DecimalFormat df = new DecimalFormat("0.00");
        String change = df.format(price / 100.0);
        return change;

    }

    /* 整数除以100取整 如345->3 */
    public static String getPointInt(int price) {
        DecimalFormat df = new DecimalFormat("0");
        // Integer division truncates toward zero, so 399 gives "3" and -399 gives "-3".
        String change = df.format(price / 100);
        return change;

    }

    /* 判断是否字符串数组 */
    public static boolean judgeListStr(String s) {
        // Null, blank, the text "null" (any case) and exactly "[]" all count as no list.
        if (isEmpty(s) || s.equals("[]")) {
            return false;
        }
        return true;
    }


    public static boolean isEmptyStr(String s) {
        return s == null || isEmpty(s);
    }


    public static boolean isEmpty(String s) {
        // Input is trimmed before comparing, so "  NULL " is treated as empty.
        return s == null || "".equalsIgnoreCase(s.trim()) || "null".equalsIgnoreCase(s.trim());
    }


    /**
     * Returns true only when every argument is non-empty and all are equal ignoring case. With no
     * arguments the loop never runs and the result is true.
     */
    public static boolean isEquals(String... args) {
        String last = null;
        for (int i = 0; i < args.length; i++) {
            String str = args[i];
            if (isEmpty(str)) {
                return false;
            }
            if (last != null && !str.equalsIgnoreCase(last)) {
                return false;
            }
            last = str;
        }
        return true;
    }

    public static String toHexString(String s) {
        String str = "";
        for (int i = 0; i < s.length(); i++) {
            int ch = s.charAt(i);
            // Each char becomes its hex digits with no zero padding, so "A\n" gives "41a".
            String hex = Integer.toHexString(ch);
            str = str + hex;
        }
        return str;
    }


    public static String toStringHex(String s) {
        // Reads two hex digits per byte; an odd trailing character is dropped. A pair that fails
        // to parse is logged and leaves that byte as 0.
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {

            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // If decoding throws, the original hex input is returned unchanged.
            s = new String(baKeyword, "utf-8");// 使用一般编码 UTF-8 UnicodeLittle
            // UnicodeBig

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return s;

    }

    public static String hexstr2String(String bytes) throws UnsupportedEncodingException {
        byte[] result = hexstr2bytes(bytes);
        String str = new String(result, "UTF-8");
        return str;
    }

    // 将空格隔开的字符串转成byte数组
    public static byte[] hexstr2bytes(String hexstr) {
        // Tokens must be separated by single spaces. Each token's first two characters are cut off
        // before conversion, and only the first resulting byte is kept, giving one byte per token.
        String[] arrs = hexstr.split(" ");
        byte[] b = new byte[arrs.length];
        for (int i = 0; i < arrs.length; i++) {
            b[i] = hexStringToByte(arrs[i].substring(2))[0];
        }
        return b;
    }


    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        hex.toCharArray();
        for (int i = 0; i < len; i++) {
        }
        return result;
    }


    /**
     * @方法：data请求头不带data
     */

    public static String headerHttp(String path, String data, Map<String, Object> params) {

        // data is appended directly to path, so it must carry its own separator.
        String finalPath = path + data;


        // 添加剩余参数
        if (params != null) {
            for (String s : params.keySet()) {
                // 如果参数不是剩下数据
                if (!(params.get(s) + "").equals(data)) {
                    finalPath += "&" + s + "=" + params.get(s);
                }
            }
        }

        KLog.i("拼接请求路径---" + finalPath);

        return finalPath;
    }


    /**
     * @方法：拼接请求路径和全部参数
     */

    public static String headerHttp(String path, Map<String, Object> params) {

        String finalPath = path + "";


        // 添加剩余参数
        if (params != null) {
            for (String s : params.keySet()) {
                // Every entry is appended as "&key=value" in the map's iteration order, with
                // nothing URL-encoded.
                finalPath += "&" + s + "=" + params.get(s);

            }
        }

        KLog.i("拼接请求路径---" + finalPath);

        return finalPath;
    }


    // 去掉json数组的头和尾
    public static String formatArrayJson(String result, String type) {

        String value = "";

        if (type.equals("list")) {

            result = result.replace("{\"chanpinshiti\":", "");
            // Strips the wrapper prefix and then the last character. A type other than "list"
            // returns "".
            value = result.substring(0, (result.length() - 1));

        } else if (type.equals("list")) {

            result = result.replace("{\"chanpinshiti\":", "");
            value = result.substring(0, (result.length() - 1));
        }

        return value;
    }

    // 修改星号为双引号
    public static String specialStr(String str) {
        if (str.contains("★")) {
            str = str.replaceAll("★", "\"");
        }
        return str;
    }

    public static String getSubStr(String str) {
        int position = str.indexOf(":");
        KLog.w("标识的位置" + position);
        // Keeps the text before the first colon. The string is returned whole when there is no
        // colon or when the colon is its first character.
        if (position != 0 && position != -1) {
            str = str.substring(0, position);
        }

        return str;
    }


    // 判断逗号后面是否还有内容
    public static boolean canNotAdd(String colorStr) {
        boolean canBeAdd = true;
        if (isEmpty(colorStr) || colorStr == null) {
            canBeAdd = false;
            KLog.i("颜色值没有数据哦，可直接加入购车");
        } else {
            int index = colorStr.trim().indexOf(",");
            KLog.i(colorStr.trim().length() + "判断是否正确***" + index);
            // True only when text follows the first comma: "red,blue" gives true and "red," gives
            // false. With no comma index is -1, so any non-empty "red" gives true.
            if (colorStr.trim().length() > index + 1) {
                canBeAdd = true;
            } else {
                canBeAdd = false;
            }
        }
        return canBeAdd;
    }

    public static void setHintTextSize(EditText et, String strHint, int textSize) {
        SpannableString ss = new SpannableString(strHint);//定义hint的值
        // The span covers the whole hint, so the size applies to all of it.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSize, true);//设置字体大小 true表示单位是sp
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        et.setHint(new SpannedString(ss)); // 一定要进行转换,否则属性会消失
    }

    public static void setHintTextSize(EditText et, int strHint, int textSize) {
        // The hint text comes from UIUtils.getString using the given resource id.
        SpannableString ss = new SpannableString(UIUtils.getString(strHint));//定义hint的值
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSize, true);//设置字体大小 true表示单位是sp
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        et.setHint(new SpannedString(ss)); // 一定要进行转换,否则属性会消失
    }

    /**
     * Returns the same reference typed as CharSequence, for callers that need that type.
     */
    public static CharSequence strToCs(String str) {

        return str;
    }
}
