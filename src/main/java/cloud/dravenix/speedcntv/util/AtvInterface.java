/*
 * Login works in two steps that share state through CacheUtil. getQRCode stores "startupid" and
 * "loginurl" and posts "showqrcode". qrcodeStartup sends the stored startupid, and once the code
 * has been used it stores "loginStatus", "userId" and "userinfos" and posts "gologin".
 * useridStartup then refreshes the user with the stored userId, so each step does nothing until
 * the one before it has cached its value. getServerSwitch stores the "testopen" flag and
 * getGateInfos stores the line lists for other code to read.
 */
package cloud.dravenix.speedcntv.util;

import android.content.Context;

import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.speedcntv.MainActivity;
import cloud.dravenix.speedcntv.R;
import cloud.dravenix.speedcntv.jsonbean.InParams;
import cloud.dravenix.speedcntv.jsonbean.LineInfo;
import cloud.dravenix.speedcntv.jsonbean.Qrcode;
import cloud.dravenix.speedcntv.jsonbean.RequestJson;
import cloud.dravenix.speedcntv.jsonbean.UserJson;
import cloud.dravenix.speedcntv.util.eventbus.Event;
import cloud.dravenix.speedcntv.util.eventbus.EventBusUtil;

import com.socks.library.KLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call builds a {tid, cmd, in} request with requestJsonStr and sends it only while the
 * network is connected. Results are handed on through CacheUtil keys and string EventBus events,
 * not return values.
 */
public class AtvInterface {


    /**
     * Returns without sending anything when getQRCode has not yet cached a startupid. Unlike
     * getQRCode, it shows no toast when offline.
     */
    public static void qrcodeStartup(final Context context) {

        Map<String, String> inParams = new HashMap<>();

        String device = DeviceIdUtil.getDeviceId(context);

        String startupidStr = CacheUtil.getStringData("startupid", "");

        if (!StringUtils.isEmpty(startupidStr)) {

            inParams.put("startupid", startupidStr);
            inParams.put("device", device);
            KLog.e("tv_" + device);
            String qrcodeMsg = requestJsonStr("1", "qrcodeStartup.SpeedEX.DraveNix", inParams);

            if (NetUtils.isNetworkConnected(context)) {

                SpeedDriver.jsonRequest(qrcodeMsg, new SpeedDriver.ResultReceiver() {
                    @Override
                    public void onResult(String json) {
                        KLog.e("创建用的信息***" + json);
                        if (!StringUtils.isEmpty(json)) {

                            // The reply is parsed as a user record. If the code has not been used
                            // yet, the reply carries an exception string instead of out.
                            UserJson userJson = ParseJsonUtil.jsonToClass(json, UserJson.class);

                            // Exception codes are matched by substring. "user-not-exist" and
                            // "agent-error" show a toast, and "wait-timeout" or any other code
                            // only reaches the loginStatus check below.
                            if (userJson.getException() != null && userJson.getException().length() > 0) {

                                if (userJson.getException().contains("user-not-exist")) {
                                    UIUtils.showToastStr(context.getString(R.string.user_not_exist));
                                } else if (userJson.getException().contains("agent-error")) {
                                    UIUtils.showToastStr(context.getString(R.string.proxy_error));
                                } else if (userJson.getException().contains("wait-timeout")) {
                                }
                                //初始化获取用户数据的时候，loginStatus没有值说明是初始化没有获取成功，而不是当前在登录页面
                                if (StringUtils.isEmpty(CacheUtil.getStringData("loginStatus", ""))) {
                                    EventBusUtil.sendEvent(new Event<>("loginerror"));
                                }
                                KLog.e("返回的数据***" + userJson.getException());

                            } else {
                                // The success path reads out.user without a null check, so a reply
                                // without an exception is expected to carry out.
                                UserJson.OutBean.UserBean users = userJson.getOut().getUser();

                                //保存登录状态
                                CacheUtil.cacheStringData("loginStatus", "login");
                                //保存用户id
                                CacheUtil.cacheStringData("userId", userJson.getOut().getUserid());
                                //保存用户信息
                                CacheUtil.cacheStringData("userinfos", ParseJsonUtil.getJson(users, UserJson.OutBean.UserBean.class));

                                EventBusUtil.sendEvent(new Event<>("gologin"));

                                // The event reaches only current subscribers. The stored "gologin"
                                // flag keeps the result for code that reads the cache later.
                                CacheUtil.cacheBooleanData("gologin", true);
                            }

                        }

                    }

                });

            }

        }

    }


    //获取二维码
    public static void getQRCode(final Context context) {

        String tid = "1";
        String method = "getStartupQrcode.SpeedEX.DraveNix";
        Map<String, String> inParams = new HashMap<>();

        String device = DeviceIdUtil.getDeviceId(context);

        inParams.put("device", device);
        inParams.put("client", "and-tv");
        // The version code is sent as a decimal string. getServerSwitch sends it the same way.
        inParams.put("version", SystemUtils.getVersionCode(context) + "");
        String qrcodeMsg = requestJsonStr(tid, method, inParams);

        if (NetUtils.isNetworkConnected(context)) {

            SpeedDriver.jsonRequest(qrcodeMsg, new SpeedDriver.ResultReceiver() {

                @Override
                public void onResult(String json) {
                    KLog.e("获取二维码的信息***" + json);
                    if (!StringUtils.isEmpty(json)) {
                        Qrcode qrcode = ParseJsonUtil.jsonToClass(json, Qrcode.class);

                        // A failed reply is only logged. No event is posted, so the screen keeps
                        // whatever it showed before.
                        if (qrcode.getException() != null && qrcode.getException().length() > 0) {

                            KLog.d("获取二维码数据错误：" + qrcode);


                        } else {
                            String qrcodeUrl = qrcode.getOut().getUrl();
                            String startupid = qrcode.getOut().getStartupid();

                            //设置登录时的地址
                            CacheUtil.cacheStringData("loginurl", qrcodeUrl);

                            //保存startupid
                            CacheUtil.cacheStringData("startupid", startupid);

                            EventBusUtil.sendEvent(new Event<>("showqrcode"));

                        }

                    }
                }
            });

        } else {
            // This is the only request here that tells the user it is offline. It gets the text
            // through the static MainActivity.mainActivity, not the context passed in.
            UIUtils.showToastStr(MainActivity.mainActivity.getString(R.string.ts_check_net));

        }
    }


    /**
     * Uses the userId cached by a successful qrcodeStartup, and does nothing if none is cached. It
     * takes its context from UIUtils instead of a parameter.
     */
    public static void useridStartup() {

        String userId = CacheUtil.getStringData("userId", "");
        KLog.a("用户id" + userId);
        if (!StringUtils.isEmpty(userId)) {

            String tid = "2";
            String method = "useridStartup.SpeedEX.DraveNix";
            Map<String, String> inParams = new HashMap<>();

            inParams.put("userid", userId);
            inParams.put("device", DeviceIdUtil.getDeviceId(UIUtils.getContext()));
            inParams.put("client", "and-tv");
            inParams.put("version", SystemUtils.getVersionCode(UIUtils.getContext()) + "");
            String qrcodeMsg = requestJsonStr(tid, method, inParams);
            if (NetUtils.isNetworkConnected(UIUtils.getContext())) {

                SpeedDriver.jsonRequest(qrcodeMsg, new SpeedDriver.ResultReceiver() {
                    @Override
                    public void onResult(String json) {
                        if (!StringUtils.isEmpty(json)) {

                            UserJson userJson = ParseJsonUtil.jsonToClass(json, UserJson.class);

                            // "other-login" posts "otherlogin" and "user-not-exist" posts
                            // "usernotexist". "agent-error" and any other code post nothing.
                            if (userJson.getException() != null && userJson.getException().length() > 0) {

                                if (userJson.getException().contains("other-login")) {

                                    EventBusUtil.sendEvent(new Event<>("otherlogin"));

                                } else if (userJson.getException().contains("user-not-exist")) {

                                    EventBusUtil.sendEvent(new Event<>("usernotexist"));

                                } else if (userJson.getException().contains("agent-error")) {

                                }

                            } else {
                                // A success refreshes loginStatus and userinfos but leaves the
                                // cached userId as it is.
                                UserJson.OutBean.UserBean users = userJson.getOut().getUser();

                                //保存登录状态
                                CacheUtil.cacheStringData("loginStatus", "login");
                                //保存用户信息
                                CacheUtil.cacheStringData("userinfos", ParseJsonUtil.getJson(users, UserJson.OutBean.UserBean.class));

                                EventBusUtil.sendEvent(new Event<>("updateUser"));
                            }

                        }
                    }
                });

            }

        }

    }

    public static void getServerSwitch() {

        //获取服务端开关
        String tid = "5";
        String method = "getServerSwitch.SpeedEX.DraveNix";
        Map<String, String> inParams = new HashMap<>();
        inParams.put("client", "and-tv");
        inParams.put("version", SystemUtils.getVersionCode(UIUtils.getContext()) + "");
        // Asks for the switch named "examine" for this client and version.
        inParams.put("name", "examine");
        String msg = requestJsonStr(tid, method, inParams);
        KLog.e("获取测试数据666666………………" + msg);

        if (NetUtils.isNetworkConnected(UIUtils.getContext())) {

            SpeedDriver.jsonRequest(msg, new SpeedDriver.ResultReceiver() {

                @Override
                public void onResult(String json) {

                    KLog.e("返回的开关问题" + json);

                    // The reply is checked by raw substring, not parsed. Any occurrence of "out"
                    // in quotes counts as an answer.
                    if (json.contains("\"out\"")) {

                        // The key is the version code plus "code", for example "12code" for
                        // version 12. A value of 1 marks that this version has had an answer or a
                        // default.
                        CacheUtil.cacheIntData(SystemUtils.getVersionCode(UIUtils.getContext()) + "code", 1);

                        // Needs the exact text "value":"1" with no spaces. Anything else,
                        // including a value of "0", stores testopen false and posts "shownormal".
                        if (json.contains("\"value\":\"1\"")) {
                            CacheUtil.cacheBooleanData("testopen", true);
                            KLog.e("测试打开为true");
                            EventBusUtil.sendEvent(new Event<>("testui"));
                        } else {
                            KLog.e("测试打开为false");
                            CacheUtil.cacheBooleanData("testopen", false);
                            //展示正常的
                            EventBusUtil.sendEvent(new Event<>("shownormal"));
                        }

                        //code为0标识还没有获取到服务器传递的数据
                    } else if (CacheUtil.getIntData(SystemUtils.getVersionCode(UIUtils.getContext()) + "code", 0) == 0) {

                        CacheUtil.cacheIntData(SystemUtils.getVersionCode(UIUtils.getContext()) + "code", 1);
                        CacheUtil.cacheBooleanData("testopen", true);
                        KLog.e("加载错误测试打开为true");
                        //加载错误的默认展示测试的
                        EventBusUtil.sendEvent(new Event<>("testui"));
                    }
                }
            });

        }


    }

    /**
     * 获取线路和游戏线路
     */
    public static void getGateInfos() {

        String tid = "22";
        String method = "getGateInfos.SpeedEX.DraveNix";
        Map<String, String> inParams = new HashMap<>();
        String msg = requestJsonStr(tid, method, inParams);
        if (NetUtils.isNetworkConnected(UIUtils.getContext())) {

            SpeedDriver.jsonRequest(msg, new SpeedDriver.ResultReceiver() {

                @Override
                public void onResult(String json) {

                    KLog.e("获取路线信息" + json);
                    LineInfo lineInfo = ParseJsonUtil.jsonToClass(json, LineInfo.class);

                    // An empty or failed reply parses to null or has no out, and leaves the cache as it
                    // is.
                    if (lineInfo != null && lineInfo.getOut() != null
                            && (lineInfo.getException() == null || lineInfo.getException().length() <= 0)) {

                        List<LineInfo.OutBean.NormalGatesBean> commonGates = lineInfo.getOut().getNormalGates();

                        // An empty or missing list leaves the cached one in place. Each list is
                        // saved on its own, so "linedatas" can update while "gamedatas" keeps an
                        // older value. CacheUtil.getDataList reads them back.
                        if (commonGates != null && commonGates.size() > 0) {

                            CacheUtil.setDataList("linedatas", commonGates);
                        }

                        List<LineInfo.OutBean.GameGatesBean> gameGates = lineInfo.getOut().getGameGates();

                        if (gameGates != null && gameGates.size() > 0) {

                            CacheUtil.setDataList("gamedatas", gameGates);
                        }


                    }
                }
            });

        }

    }


    /*
生成网络请求的json字符串
 */
    public static String requestJsonStr(String tid, String cmd, Map<String, String> inMap) {

        // The same envelope is used by every request in this class. Only tid, cmd and the in map
        // change.
        RequestJson requestJson = new RequestJson();
        requestJson.setTid(tid);
        requestJson.setCmd(cmd);
        requestJson.setIn(inMap);

        String msg = ParseJsonUtil.getJson(requestJson, RequestJson.class);

        return msg;
    }


    /*
 生成网络请求的json字符串
  */
    public static String requestJsonObject(String tid, String cmd, Map<String, Object> inMap) {

        // Same envelope as requestJsonStr, but the in values may be objects instead of strings.
        InParams requestJson = new InParams();
        requestJson.setTid(tid);
        requestJson.setCmd(cmd);
        requestJson.setIn(inMap);

        String msg = ParseJsonUtil.getJson(requestJson, InParams.class);

        return msg;
    }

}
