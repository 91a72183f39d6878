/*
 * Stand-in for the maker's native acceleration engine and its account server, neither of which
 * can be had. It keeps the engine's user params in a file of its data folder, answers the
 * account server's commands from accounts it holds in memory, and marks the tunnel it is handed
 * started without running one. Memberships are purchases: every account is unpaid, the server's
 * "examine" switch is off, and only a test's own call (setMembership, setServerSwitch,
 * loginElsewhere, removeAccount, scan, reset) changes that.
 */
package cloud.dravenix.dravenix;

import android.net.VpnService;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SpeedDriver {

    public interface SpeedCallback {
        boolean isScreenOn();

        void needStopVpn(String msg);

        void userChanged(String userString);
    }

    public interface ResultReceiver {
        void onResult(String result);
    }

    public interface TestReceiver {
        void onNetworkError();

        void onHostInfo(String hostinfo, int delayms);

        void onSpeedInfo(int progress, float mbps);
    }

    private static final long FREE_LIMIT_KBPS = 1024;
    private static final String LOGIN_URL = "http://login.dravenix.example/qrcode?startupid=";

    // The account server's side.
    private static final class Account {
        String userid;
        String username;
        String memberid = "";
        long limitkbps = FREE_LIMIT_KBPS;
        long memberdate;
        long membertime;
        String device = "";
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static long lastUserid = 100000;
    private static final Map<String, String> switches = new HashMap<>();
    private static final Map<String, String> startupDevices = new HashMap<>();
    private static final Map<String, Account> scanned = new HashMap<>();

    // The engine's side.
    private static final List<SpeedCallback> callbacks = new CopyOnWriteArrayList<>();
    private static final ExecutorService server = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SpeedDriver");
        thread.setDaemon(true);
        return thread;
    });
    private static final Properties params = new Properties();
    private static Map<String, String> gates;
    private static File paramsFile;
    private static Account user;
    private static String device = "";
    private static String gateAddr = "";
    private static boolean vpnStarted;

    private SpeedDriver() {
    }

    /**
     * The first call sets the data folder and loads the saved params; every call adds its
     * callback.
     */
    public static synchronized void startup(String dir, SpeedCallback callback) {
        if (paramsFile == null) {
            paramsFile = new File(dir, "speeddriver.properties");
            if (paramsFile.isFile()) {
                try (FileReader reader = new FileReader(paramsFile)) {
                    params.load(reader);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        callbacks.add(callback);
    }

    public static synchronized String getUserParamString(String key, String def) {
        return params.getProperty(key, def);
    }

    public static synchronized void setUserParamString(String key, String value) {
        params.setProperty(key, value);
        saveParams();
    }

    public static synchronized long getUserParamLong(String key, long def) {
        try {
            return Long.parseLong(params.getProperty(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static synchronized void setUserParamLong(String key, long value) {
        setUserParamString(key, String.valueOf(value));
    }

    private static void saveParams() {
        if (paramsFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(paramsFile)) {
            params.store(writer, "SpeedDriver user params");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized String getUserInfoString(String key) {
        if (user == null) {
            return "";
        }
        switch (key) {
            case "userid":
                return user.userid;
            case "username":
                return user.username;
            case "memberid":
                return user.memberid;
            default:
                return "";
        }
    }

    public static synchronized long getUserInfoLong(String key) {
        if (user == null) {
            return 0;
        }
        switch (key) {
            case "limitkbps":
                return user.limitkbps;
            case "memberdate":
                return user.memberdate;
            case "membertime":
                return user.membertime;
            default:
                return 0;
        }
    }

    /**
     * Sends one command to the account server; the reply comes on the server's thread.
     */
    public static void jsonRequest(final String json, final ResultReceiver receiver) {
        server.execute(() -> receiver.onResult(answer(json)));
    }

    private static synchronized String answer(String json) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(json);
            JSONObject in = request.optJSONObject("in");
            if (in == null) {
                in = new JSONObject();
            }
            String cmd = request.optString("cmd");
            reply.put("tid", request.optInt("tid"));
            JSONObject out = new JSONObject();
            String exception = "";
            switch (cmd) {
                case "getServerSwitch.SpeedEX.SpeedCN": {
                    String name = in.optString("name");
                    out.put("name", name);
                    out.put("value", switches.getOrDefault(name, ""));
                    break;
                }
                case "usernameStartup.SpeedEX.SpeedCN": {
                    String username = in.optString("username");
                    if (username.isEmpty()) {
                        exception = "username-empty";
                        break;
                    }
                    login(account(username), in.optString("device"), out);
                    break;
                }
                case "getStartupQrcode.SpeedEX.SpeedCN": {
                    String startupid = UUID.randomUUID().toString().replace("-", "");
                    startupDevices.put(startupid, in.optString("device"));
                    out.put("startupid", startupid);
                    out.put("url", LOGIN_URL + startupid);
                    break;
                }
                case "qrcodeStartup.SpeedEX.SpeedCN": {
                    String startupid = in.optString("startupid");
                    if (!startupDevices.containsKey(startupid)) {
                        exception = "startupid-not-exist";
                    } else if (!scanned.containsKey(startupid)) {
                        exception = "wait-timeout";
                    } else {
                        startupDevices.remove(startupid);
                        login(scanned.remove(startupid), in.optString("device"), out);
                    }
                    break;
                }
                default:
                    exception = "unknown-command: " + cmd;
            }
            reply.put("ret", exception.isEmpty());
            reply.put("exception", exception);
            if (exception.isEmpty()) {
                reply.put("out", out);
            }
        } catch (JSONException e) {
            return "{\"ret\":false,\"exception\":\"bad-request\"}";
        }
        return reply.toString();
    }

    private static Account account(String username) {
        Account account = accounts.get(username);
        if (account == null) {
            account = new Account();
            account.userid = String.valueOf(++lastUserid);
            account.username = username;
            accounts.put(username, account);
        }
        return account;
    }

    private static void login(Account account, String loginDevice, JSONObject out) throws JSONException {
        account.device = loginDevice;
        user = account;
        device = loginDevice;
        putUser(out, account);
    }

    /** The reply's "out" for an account: its userid and user. */
    private static void putUser(JSONObject out, Account account) throws JSONException {
        out.put("userid", account.userid);
        out.put("user", userJson(account));
    }

    private static JSONObject userJson(Account account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userid", account.userid);
        json.put("username", account.username);
        json.put("nickname", account.username);
        json.put("memberid", account.memberid);
        json.put("limitkbps", account.limitkbps);
        json.put("memberdate", account.memberdate);
        json.put("membertime", account.membertime);
        return json;
    }

    /**
     * Asks the server for the logged-in account and tells every callback its reply.
     */
    public static void startUpdateUserInfo() {
        server.execute(() -> {
            String reply;
            synchronized (SpeedDriver.class) {
                if (user == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    Account account = accounts.get(user.username);
                    if (account == null) {
                        json.put("exception", "user-not-exist");
                    } else if (!account.device.equals(device)) {
                        json.put("exception", "other-login");
                    } else {
                        JSONObject out = new JSONObject();
                        putUser(out, account);
                        json.put("exception", "");
                        json.put("out", out);
                    }
                } catch (JSONException e) {
                    return;
                }
                reply = json.toString();
            }
            for (SpeedCallback callback : callbacks) {
                callback.userChanged(reply);
            }
        });
    }

    public static synchronized void logout() {
        user = null;
    }

    public static synchronized String[] getSupportGates() {
        return gates().keySet().toArray(new String[0]);
    }

    public static synchronized String getGateDesc(String addr, String lang) {
        String desc = gates().get(addr);
        return desc == null || !"CN".equals(lang) ? "" : desc;
    }

    private static Map<String, String> gates() {
        if (gates == null) {
            gates = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    SpeedDriver.class.getResourceAsStream("gates.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] fields = line.trim().split("\\s+", 2);
                    if (fields.length == 2 && !line.startsWith("#")) {
                        gates.put(fields[0], fields[1]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return gates;
    }

    public static synchronized void setGateAddr(String addr) {
        gateAddr = addr;
    }

    public static void setProxyMode(int mode) {
    }

    public static void setForeground() {
    }

    /**
     * Going to the background with the tunnel up while the screen is off disconnects.
     */
    public static void setBackground() {
        if (!isVpnStarted()) {
            return;
        }
        for (SpeedCallback callback : callbacks) {
            if (!callback.isScreenOn()) {
                needStopVpn("auto-disconnect");
                return;
            }
        }
    }

    private static void needStopVpn(String msg) {
        for (SpeedCallback callback : callbacks) {
            callback.needStopVpn(msg);
        }
    }

    /**
     * The engine would run the tunnel on the descriptor; here it is only marked started.
     */
    public static synchronized void vpnstart(VpnService service, int fd, String address) {
        vpnStarted = true;
    }

    public static synchronized void vpnstop() {
        vpnStarted = false;
    }

    public static synchronized boolean isVpnStarted() {
        return vpnStarted;
    }

    public static synchronized boolean isConnectReady() {
        return vpnStarted && !gateAddr.isEmpty();
    }

    /**
     * Reports the gate and a delay, then the speed in steps up to 100%, capped by the account's
     * limit; the network error when the tunnel is down.
     */
    public static void testSpeed(final TestReceiver receiver) {
        new Thread(() -> {
            String gate;
            float mbps;
            synchronized (SpeedDriver.class) {
                gate = gateAddr;
                mbps = getUserInfoLong("limitkbps") / 1024f;
            }
            if (!isVpnStarted()) {
                receiver.onNetworkError();
                return;
            }
            receiver.onHostInfo(gate, 10 + Math.abs(gate.hashCode() % 90));
            for (int progress = 10; progress <= 100; progress += 10) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                receiver.onSpeedInfo(progress, mbps * progress / 100);
            }
        }, "SpeedDriver-test").start();
    }

    /**
     * Records the report in the data folder.
     */
    public static void feedback(final String userid, final String title, final String content,
                                final ResultReceiver receiver) {
        server.execute(() -> {
            if (userid == null || userid.isEmpty()) {
                receiver.onResult("no-user");
                return;
            }
            String result = "ok";
            synchronized (SpeedDriver.class) {
                File file = new File(paramsFile.getParentFile(), "feedback.txt");
                try (FileWriter writer = new FileWriter(file, true)) {
                    writer.write(userid + "\t" + title + "\t" + content + "\n");
                } catch (IOException e) {
                    result = "io-error";
                }
            }
            receiver.onResult(result);
        });
    }

    // ---- Test-only calls: the phone app and the server's operators.

    /**
     * The phone app of the given account scans the login QR code showing this url.
     */
    public static synchronized boolean scan(String url, String username) {
        int at = url.indexOf("startupid=");
        String startupid = at < 0 ? "" : url.substring(at + "startupid=".length());
        if (!startupDevices.containsKey(startupid)) {
            return false;
        }
        scanned.put(startupid, account(username));
        return true;
    }

    public static synchronized void setMembership(String username, long limitkbps, String memberid,
                                                  long memberdate, long membertime) {
        Account account = account(username);
        account.limitkbps = limitkbps;
        account.memberid = memberid;
        account.memberdate = memberdate;
        account.membertime = membertime;
    }

    public static synchronized void setServerSwitch(String name, String value) {
        switches.put(name, value);
    }

    /**
     * The account logs in on another device; a tunnel of this device's login of it stops.
     */
    public static void loginElsewhere(String username) {
        boolean here;
        synchronized (SpeedDriver.class) {
            Account account = account(username);
            account.device = "elsewhere:" + UUID.randomUUID();
            here = account == user && vpnStarted;
        }
        if (here) {
            needStopVpn("other-login");
        }
    }

    public static synchronized void removeAccount(String username) {
        accounts.remove(username);
    }

    /**
     * A new process: the tests run one after another in one.
     */
    public static synchronized void reset() {
        accounts.clear();
        lastUserid = 100000;
        switches.clear();
        startupDevices.clear();
        scanned.clear();
        callbacks.clear();
        params.clear();
        paramsFile = null;
        user = null;
        device = "";
        gateAddr = "";
        vpnstop();
    }
}
