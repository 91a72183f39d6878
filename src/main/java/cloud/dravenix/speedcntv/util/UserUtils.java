/*
 * Static helpers for the signed-in user and for app state kept in CacheUtil. They read the cached
 * user record, clear it on logout, and derive VIP status, display names and tip messages from it.
 * They also check whether a saved route name is still in the route list. The user helpers share
 * the same cache keys ("userinfos", "userId", "memberid" and others), so the logout methods clear
 * each key these readers use. Other helpers mask phone numbers, upload crash logs, build a
 * device-info report, render a QR code into an ImageView and test for an installed package.
 */
package cloud.dravenix.speedcntv.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.speedcntv.MainActivity;
import cloud.dravenix.speedcntv.R;
import cloud.dravenix.speedcntv.jsonbean.LineInfo;
import cloud.dravenix.speedcntv.jsonbean.UserJson;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UserUtils {

    /**
     * Returns a blank UserBean when nothing is cached under "userinfos", so callers get an object
     * rather than null in that case. Otherwise the stored JSON string is parsed into a UserBean.
     */
    public static UserJson.OutBean.UserBean getInitUser(){
        UserJson.OutBean.UserBean userBean = new UserJson.OutBean.UserBean();
        String usersaves = CacheUtil.getStringData("userinfos","");
        if(!StringUtils.isEmpty(usersaves)){
                userBean = (UserJson.OutBean.UserBean) ParseJsonUtil.jsonToClass(usersaves,UserJson.OutBean.UserBean.class);
        }
        return userBean;
    }
    /**
     * Clears the five user cache keys, then starts MainActivity before finishing the calling
     * activity, so the user lands on the main screen with an emptied user cache.
     */
    public static void logout(Activity activity){
        CacheUtil.cacheStringData("userinfos","");
        CacheUtil.cacheStringData("loginStatus","");
        CacheUtil.cacheStringData("userId","");
        CacheUtil.cacheStringData("userName", "");
        CacheUtil.cacheStringData("memberid","");

        activity.startActivity(new Intent(activity,MainActivity.class));
        activity.finish();
    }
    /**
     * Clears the same cache keys without navigating anywhere. It also dismisses the shared
     * DialogUtil.speeddialog and sets it to null, so later null checks see no open dialog.
     */
    public static void logout(){
        CacheUtil.cacheStringData("userinfos","");
        CacheUtil.cacheStringData("loginStatus","");
        CacheUtil.cacheStringData("userId","");
        CacheUtil.cacheStringData("userName", "");
        CacheUtil.cacheStringData("memberid","");
        if(DialogUtil.speeddialog!=null) {
            DialogUtil.speeddialog.dismiss();
            DialogUtil.speeddialog=null;
        }
    }
    /**
     * Keeps every character outside indexes 6 to 9 and replaces those four with '*'. For example,
     * "13812345678" becomes "138123****8", and the 7-character "1234567" becomes "123456*". Null,
     * empty, or six-or-fewer-character input yields an empty string rather than the input.
     */
    public static String maskPhone(String paramPhone) {
        String phone = "";
        if (!TextUtils.isEmpty(paramPhone) && paramPhone.length() > 6) {
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < paramPhone.length(); i++) {
                char c = paramPhone.charAt(i);
                if (i >= 6 && i <= 9) {
                    buff.append('*');
                } else {
                    buff.append(c);
                }
            }
            phone = buff.toString();
        }
        return phone;
    }

    /**
     * Uploads the crash log under a name built from the version code, "_TV_", the cached user id
     * and the current time, for example 42_TV_1001_<yyyy_MM_dd_HH_mm>.txt. Only when the driver
     * reports "ok" does it clear the cached crash path and delete the crash directory under the
     * app's files dir. Any other result leaves the log in place.
     */
    public static void uploadCrashFile(String crashFilePath) {
        String userId = CacheUtil.getStringData("userId", "");
        SpeedDriver.uploadFile(crashFilePath, SystemUtils.getVersionCode(UIUtils.getContext()) + "_TV_" + userId + "_" +
                        CrashHandler.getAssignTime("yyyy_MM_dd_HH_mm") + ".txt",
                new SpeedDriver.ResultReceiver() {
                    @Override
                    public void onResult(final String resultStr) {
                        KLog.d("正在上传crash文件……………………" + resultStr);
                        if (resultStr.equals("ok")) {
                            CrashHandler.cacheCrashFile("");
                            FileUtils.deleteAllFile(new File(UIUtils.getContext()
                                    .getFilesDir() + File.separator + "crash" + File.separator));
                        }
                    }
                });

    }

    /**
     * Sized from the view's measured size: its fixed layout size, else the size of its content.
     */
    public static void createQRcodeImage(ImageView iv, String text) {
        // A fixed layout size is measured EXACTLY. Otherwise 0 is an UNSPECIFIED spec, giving the
        // size the view wants from its content.
        ViewGroup.LayoutParams params = iv.getLayoutParams();
        iv.measure(params != null && params.width > 0 ? View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY) : 0,
                params != null && params.height > 0 ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY) : 0);
        int height = iv.getMeasuredHeight();
        int width = iv.getMeasuredWidth();
        // Null or empty text returns before encoding and leaves the view's current image, although
        // the measure call above has already run.
        if ((text == null) || ("".equals(text)) || (text.length() < 1)) {
            return;
        }
        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
        // The UTF-8 hint makes non-ASCII text, such as Chinese, encode as UTF-8 bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bitMatrix;
        try {
            bitMatrix = new QRCodeWriter().encode(text,
                    BarcodeFormat.QR_CODE, width, height, hints);
            // Holds one opaque ARGB int per pixel in row-major order at index y*width+x. At width
            // 200, pixel (3,2) is index 403. Set modules become black and all others white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y))
                        pixels[y * width + x] = 0xff000000;
                    else
                        pixels[y * width + x] = 0xffffffff;
                }
            }
            // ARGB_8888 matches the int format of the array. The stride equals width because the
            // rows are packed with no padding.
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            iv.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the saved route name for the chosen mode is still available. The candidate
     * list is the built-in "自动线路" entry followed by the cached routes: "gamedatas" checked against
     * "gameline", or "linedatas" against "normalline". Matching is by name, not host. A saved name
     * equal to the built-in entry therefore always counts as found, while an empty saved name
     * matches only a route whose name is empty.
     */
    public static boolean getTypeLine(boolean isGameRoutes) {
        boolean urlFind = false;
        List<LineInfo.OutBean.NormalGatesBean> normalGatesBeen = new ArrayList<>();
        List<LineInfo.OutBean.GameGatesBean> gamesGatesBeen = new ArrayList<>();
        if(isGameRoutes){
            //游戏路线
            LineInfo.OutBean.GameGatesBean gameGatesBeanAppall = new LineInfo.OutBean.GameGatesBean();
            gameGatesBeanAppall.setName("自动线路");
            gameGatesBeanAppall.setHost("192.168.8.8");
            gamesGatesBeen.add(gameGatesBeanAppall);
            gamesGatesBeen.addAll(CacheUtil.getDataList("gamedatas", LineInfo.OutBean.GameGatesBean.class));

            String gameUrlCache = CacheUtil.getStringData("gameline", "");
            for (int j = 0; j < gamesGatesBeen.size(); j++) {
                if (gameUrlCache.equals(gamesGatesBeen.get(j).getName())) {
                    urlFind = true;
                }
            }
        }else {
            LineInfo.OutBean.NormalGatesBean normalGatesBeanAppall = new LineInfo.OutBean.NormalGatesBean();
            normalGatesBeanAppall.setName("自动线路");
            normalGatesBeanAppall.setHost("192.168.8.8");
            normalGatesBeen.add(normalGatesBeanAppall);
            normalGatesBeen.addAll(CacheUtil.getDataList("linedatas",LineInfo.OutBean.NormalGatesBean.class));
            String allUrlCache = CacheUtil.getStringData("normalline","");
            for (int i = 0; i < normalGatesBeen.size(); i++) {
                if (allUrlCache.equals(normalGatesBeen.get(i).getName())) {
                    urlFind = true;
                }
            }
        }

        return urlFind;
    }

    /**
     * Counts as VIP only when the user object is non-null and its memberid is non-empty. The blank
     * user that getInitUser returns for an empty cache is therefore not VIP.
     */
    public static boolean isVipMember(){
        UserJson.OutBean.UserBean userBean = UserUtils.getInitUser();
        boolean isVip = false;
        if(userBean!=null&&!StringUtils.isEmpty(userBean.getMemberid())){
            isVip = true;
        }
        return isVip;
    }

    /**
     * Picks one of three string resources: offline1 for a VIP whose memberid contains "ber1",
     * offline2 for other VIPs, and offline3 otherwise. MainActivity.mainActivity must already be
     * set, because the strings are read through it.
     */
    public static String otherLoginTips(){
        UserJson.OutBean.UserBean userBean = UserUtils.getInitUser();
        String msg = "";
        if(isVipMember()){
            if(userBean.getMemberid().contains("ber1")){
                msg = MainActivity.mainActivity.getString(R.string.offline1);
            }else{
                msg = MainActivity.mainActivity.getString(R.string.offline2);
            }
        }else{
            msg = MainActivity.mainActivity.getString(R.string.offline3);
        }
        return msg;
    }
    /**
     * Builds a multi-line report of the cached user id, version code and name, device brand and
     * model, Android version and device id. It logs the report before returning it.
     */
    public static String tvInfo(){
        String userId = CacheUtil.getStringData("userId","");
        String deviceInfo = "用户ID：" + userId + "\nTV发布版本：" + SystemUtils.getVersionCode(UIUtils.getContext()) + "-"
                + SystemUtils.getVerName(UIUtils.getContext())
                + "\ntv盒子品牌：" + SystemUtils.getDeviceBrand() + "-" + SystemUtils.getDeviceModel()
                + "\nAndroid版本：" + SystemUtils.getOSVersion()
                + "\n设备ID：" + DeviceIdUtil.getDeviceId(UIUtils.getContext());
        KLog.e("反馈内容"+deviceInfo);
        return  deviceInfo;
    }

    /**
     * A username containing "phone" shows the masked number after "phone:" is stripped. Otherwise
     * a non-empty nickname gets a prefix for its login kind ("qq"/"QQ" or "weixin"), and an empty
     * nickname falls back to "ID:" plus the cached user id.
     */
    public String getNickName(UserJson.OutBean.UserBean userBean){
        String nickName = "";
        if(userBean.getUsername().contains("phone")){
            nickName = maskPhone(userBean.getUsername().replace("phone:",""));
        }else{
            if(!StringUtils.isEmpty(userBean.getNickname())) {
                if(userBean.getUsername().contains("qq")||userBean.getUsername().contains("QQ")){
                    nickName = "QQ:"+userBean.getNickname();
                }else if (userBean.getUsername().contains("weixin")) {
                    nickName = "微信:" + userBean.getNickname();
                }else{
                    nickName = userBean.getNickname();
                }
            }else{
                nickName = "ID:"+CacheUtil.getStringData("userId","");
            }
        }
        return  nickName;
    }

    /**
     * Returns true when the package "com.android.vpndialogs" is installed. The lookup throws
     * NameNotFoundException when the package is absent, and that maps to false.
     */
    public static boolean isVPNtv(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo("com.android.vpndialogs", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

}
