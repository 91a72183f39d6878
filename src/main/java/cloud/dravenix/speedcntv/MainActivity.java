/*
 * Runs the main TV screen. In onCreate it binds a UPnP service, registers a media renderer once
 * connected, re-advertises it every 2 s and wires the focus and click handlers for the left menu
 * and the start button. From onResume to onPause a one-second loop refreshes account info every 30
 * s and redraws login, VPN and user state. When the examine parameter is not 1 and limitkbps is
 * below 5120, showLoginStatus runs a second one-second loop that fetches a login QR code and polls
 * the startup call, and menu clicks are ignored while it runs. Static hooks let other code post
 * VPN-stop and user-result events onto the current instance's handler.
 */
package cloud.dravenix.speedcntv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cloud.dravenix.dravenix.DraveNixService;
import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.dravenix.dlna.UTMediaRenderer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.socks.library.KLog;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;

public class MainActivity extends Activity {
    /**
     * Set in onCreate to the latest instance. The static hooks and getMainHandler reach the
     * activity through it, and they return early or return null while it is null.
     */
    public static MainActivity mainActivity = null;
    /**
     * Created in onCreate, so its runnables run on the thread that created the activity. Driver
     * callbacks post here before they touch views.
     */
    private Handler mainHandler;
    /**
     * Non-null only from onResume until onPause. The tick runnable checks it on each run, so
     * nulling it stops the loop.
     */
    private Handler timerHandler;

    private LinearLayout ll_qrcode;
    private ImageView iv_qrcode;
    private TextView tv_qrcode;

    private ImageView iv_open;
    private TextView tv_vpnStatus;
    private TextView tv_vpnLine;
    private TextView tv_userInfo;
    private TextView tv_version;

    private LinearLayout lineLayout;
    private ListView linelist;
    private LineAdapter lineAdapter;

    private LinearLayout left_start;
    private LinearLayout left_net;
    private LinearLayout left_feedback;
    private LinearLayout left_logout;

    /**
     * Non-null means a QR login cycle is active. Every click handler returns early while it is
     * set, and the focus listeners will not highlight a button.
     */
    private Handler qrcodeTimer;
    /**
     * Time in ms of the last successful QR fetch. A value of 0 means no fetch has succeeded yet,
     * which forces a fetch on the next tick and holds back startup polling.
     */
    private long qrcodeLastTime;
    /**
     * This flag and qrcodeStarting are in-flight guards. The loop ticks every second, so without
     * them a slow request would be sent again before its callback cleared the flag.
     */
    private boolean qrcodeGetting;
    private boolean qrcodeStarting;
    /**
     * The startupid from the last QR result. While it is empty the startup call is never made.
     */
    private String qrcodeStartupid = "";

    private AndroidUpnpService mUpnpService = null;
    private UTMediaRenderer mMediaRenderer = null;
    private Timer mTimer = new Timer();
    /**
     * Runs on the Timer's own thread once initDlna schedules it. Ticks before the service connects
     * do nothing because mUpnpService is still null.
     */
    private TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (mUpnpService != null)
                mUpnpService.getRegistry().advertiseLocalDevices();
        }
    };

    /**
     * Binding is asynchronous, so mUpnpService and the renderer exist only after
     * onServiceConnected. They are advertised at once rather than waiting for the first timer
     * tick.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            KLog.i("onServiceConnected()");
            mUpnpService = (AndroidUpnpService) service;
            KLog.i("Connected to UPnP Service");

            mMediaRenderer = new UTMediaRenderer("DraveNix TV", true, getApplicationContext());
            mUpnpService.getRegistry().addDevice(mMediaRenderer.getDevice());
            mUpnpService.getRegistry().advertiseLocalDevices();
        }

        public void onServiceDisconnected(ComponentName className) {
            KLog.i("onServiceDisconnected()");
            mUpnpService = null;
        }
    };

    /**
     * Time of the last user-info refresh start. The tick loop compares against it to refresh every
     * 30 s.
     */
    long updateUserInfoTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainActivity = this;
        mainHandler = new Handler();
        SpeedUtil.checkSpeedDriver(this);

        // A DLNA setup failure is only printed, so the views below are still bound and the screen
        // works without the renderer.
        try {
            initDlna();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        ll_qrcode = (LinearLayout) findViewById(R.id.ll_qr_layout);
        iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);
        tv_qrcode = (TextView) findViewById(R.id.tv_qrcode);

        iv_open = (ImageView) findViewById(R.id.iv_open);
        tv_vpnStatus = (TextView) findViewById(R.id.vpn_status);
        tv_vpnLine = (TextView) findViewById(R.id.vpn_line);
        tv_userInfo = (TextView) findViewById(R.id.user_info);
        tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText(SpeedUtil.getVersionName());

        lineLayout = (LinearLayout) findViewById(R.id.line_layout);
        linelist = (ListView) findViewById(R.id.line_list);

        left_start = (LinearLayout) findViewById(R.id.ll_left_start);
        left_net = (LinearLayout) findViewById(R.id.ll_left_net);
        left_feedback = (LinearLayout) findViewById(R.id.ll_left_feedback);
        left_logout = (LinearLayout) findViewById(R.id.ll_left_logout);

        // Each focus listener below follows the same rule. A focused button is highlighted and
        // hides the line list only when no QR cycle is running, and in every other case it shows
        // the unchecked background.
        left_start.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && qrcodeTimer==null) {
                    left_start.setBackgroundResource(R.drawable.bg_check_btn);
                    lineLayout.setVisibility(View.GONE);
                } else {
                    left_start.setBackgroundResource(R.drawable.bg_no_check_btn);
                }
            }
        });

        left_net.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && qrcodeTimer==null) {
                    left_net.setBackgroundResource(R.drawable.bg_check_btn);
                    lineLayout.setVisibility(View.GONE);
                } else {
                    left_net.setBackgroundResource(R.drawable.bg_no_check_btn);
                }
            }
        });

        left_feedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && qrcodeTimer==null) {
                    left_feedback.setBackgroundResource(R.drawable.bg_check_btn);
                    lineLayout.setVisibility(View.GONE);
                } else {
                    left_feedback.setBackgroundResource(R.drawable.bg_no_check_btn);
                }
            }
        });

        left_logout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && qrcodeTimer==null) {
                    left_logout.setBackgroundResource(R.drawable.bg_check_btn);
                    lineLayout.setVisibility(View.GONE);
                } else {
                    left_logout.setBackgroundResource(R.drawable.bg_no_check_btn);
                }
            }
        });

        iv_open.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && qrcodeTimer==null) {
                    iv_open.setBackgroundResource(R.drawable.bg_check_btn);
                    lineLayout.setVisibility(View.GONE);
                } else {
                    iv_open.setBackgroundResource(R.drawable.bg_no_check_btn);
                }
            }
        });

        // Builds a fresh line list on each click, with the automatic entry first. Then comes each
        // supported gate whose CN description is non-null and non-empty. For example, if
        // getSupportGates returns three addresses and one has an empty description, the list shows
        // three rows. A null gate array leaves only the automatic row.
        left_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (qrcodeTimer!=null) {
                    return;
                }

                lineAdapter = new LineAdapter(MainActivity.this);
                lineAdapter.addData("192.168.8.8", "自动选择");

                String[] supportGates = SpeedDriver.getSupportGates();
                if (supportGates != null) {
                    for (String addr : supportGates) {
                        String desc = SpeedDriver.getGateDesc(addr, "CN");
                        if (desc!=null && !desc.isEmpty()) {
                            lineAdapter.addData(addr, desc);
                        }
                    }
                }

                lineLayout.setVisibility(View.VISIBLE);
                linelist.setAdapter(lineAdapter);
                linelist.requestFocus();

                // A picked line is saved as the gateAddr user param and applied to the driver at
                // once. onResume reads this same param back, and showUserInfo may reset it.
                linelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        LineAdapter.LineData data = (LineAdapter.LineData) lineAdapter.getItem(i);
                        // Guards against getItem returning null for the clicked position.
                        if (data==null) {
                            return ;
                        }

                        SpeedDriver.setUserParamString("gateAddr", data.lineAddr);
                        SpeedDriver.setGateAddr(data.lineAddr);
                        lineAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        left_net.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (qrcodeTimer!=null) {
                    return;
                }

                // A speed test is only offered while the VPN runs. Otherwise an info dialog
                // explains why and nothing starts.
                if (!DraveNixService.isVpnStarted()) {
                    SpeedUtil.showInfoDialog("未开启加速", "需要开启加速后才能测速", null);
                    return;
                }

                SpeedUtil.startTestSpeed(null);
            }
        });
        left_feedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (qrcodeTimer!=null) {
                    return;
                }

                SpeedUtil.showYesNoDialog("提交反馈", "确认提交反馈吗？",
                        new SpeedUtil.OnCompleteListener() {
                            public void onComplete(boolean ok) {
                                if (!ok) {
                                    return;
                                }

                                SpeedDriver.ResultReceiver receiver = new SpeedDriver.ResultReceiver() {
                                    @Override
                                    public void onResult(String result) {
                                        // The receiver's result is handled through mainHandler, so
                                        // the tip is shown from the activity's thread. Only the
                                        // exact result "ok" shows a tip, and any other result is
                                        // dropped silently.
                                        mainHandler.post(new Runnable() {
                                            public void run() {
                                                if (result.equals("ok")) {
                                                    SpeedUtil.showTips("提交反馈成功");
                                                }
                                            }
                                        });
                                    }
                                };

                                String userid = SpeedDriver.getUserInfoString("userid");
                                SpeedDriver.feedback(userid, "android-tv", "android-tv", receiver);
                            }
                        });
            }
        });
        left_logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (qrcodeTimer!=null) {
                    return;
                }
                SpeedUtil.showYesNoDialog("退出登录", "确认退出登录吗？",
                        new SpeedUtil.OnCompleteListener() {
                            public void onComplete(boolean ok) {
                                if (!ok) {
                                    return;
                                }

                                // After logout, showLoginStatus re-evaluates the account. With a
                                // low limit and examine off, it starts the QR cycle.
                                SpeedDriver.logout();
                                showLoginStatus();
                           }
                        });
            }
        });

        iv_open.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (qrcodeTimer!=null) {
                    return;
                }

                // The button toggles, so one click stops a running VPN and the next starts it
                // again.
                if (DraveNixService.isVpnStarted()) {
                    stopVpn();
                }
                else {
                    startVpn();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing examine param counts as 1.
        boolean examine = SpeedDriver.getUserParamLong("examine", 1) == 1;
        if (examine) {
            SpeedUtil.checkExamine();
        }

        // The saved gate survives only if it is the default value or still appears in
        // getSupportGates. For example, a saved gate that is no longer listed is replaced by the
        // default and persisted. In every case the result is then applied to the driver.
        String gateAddr = SpeedDriver.getUserParamString("gateAddr", "192.168.8.8");
        if (gateAddr.equals("192.168.8.8") || isGateAddrExist(gateAddr)) {
            ;
        }
        else {
            gateAddr = "192.168.8.8";
            SpeedDriver.setUserParamString("gateAddr", gateAddr);
        }
        SpeedDriver.setGateAddr(gateAddr);

        // The info refresh is skipped while a QR cycle is active, both here and in the tick loop.
        if (qrcodeTimer==null) {
            SpeedDriver.startUpdateUserInfo();
        }

        updateUserInfoTime = System.currentTimeMillis();

        // Only one tick loop is started per resume. It reposts itself before doing its work,
        // keeping a 1 s cadence, and it stops when onPause removes it and nulls timerHandler.
        if (timerHandler==null) {
            timerHandler = new Handler();
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (timerHandler==null) {
                        return;
                    }
                    timerHandler.postDelayed(this, 1000);

                    long nowTime = System.currentTimeMillis();
                    // With ticks 1000 ms apart and a 30000 ms threshold, a refresh starts about
                    // every 30th tick. The timestamp advances even when the QR cycle suppresses
                    // the refresh.
                    if ((nowTime - updateUserInfoTime) >= 30000) {
                        if (qrcodeTimer==null) {
                            SpeedDriver.startUpdateUserInfo();
                        }
                        updateUserInfoTime = nowTime;
                    }

                    // Calling showLoginStatus every second does not restart a running QR cycle,
                    // because that method returns early while qrcodeTimer is set.
                    showLoginStatus();
                    showVpnStatus();
                    showUserInfo();
                }
            }, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both self-rescheduling loops stop here: their queued runnables are removed, so a quick
        // resume cannot leave an old one running beside the new. With qrcodeTimer null, the next
        // showLoginStatus starts a fresh QR cycle with qrcodeLastTime back at 0.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (qrcodeTimer != null) {
            qrcodeTimer.removeCallbacksAndMessages(null);
        }
        timerHandler = null;
        qrcodeTimer = null;
    }

    @Override
    protected void onDestroy() {
        // DLNA is torn down before super.onDestroy, while the activity can still unbind its
        // service connection.
        teardownDlna();
        super.onDestroy();
    }

    /**
     * Picks between the QR login cycle and the normal state. For example, with examine 0 and
     * limitkbps 1024 the QR cycle starts, while limitkbps 5120 or examine 1 takes the else branch.
     * Nulling qrcodeTimer in the else branch ends a running QR loop at its next tick.
     */
    void showLoginStatus() {
        boolean examine = SpeedDriver.getUserParamLong("examine", 1)==1;
        long limitKbps = SpeedDriver.getUserInfoLong("limitkbps");

        if (!examine && limitKbps<5*1024) {
            if (qrcodeTimer!=null) {
                return;
            }

            ll_qrcode.setVisibility(View.VISIBLE);
            // All QR state is reset when a cycle starts, so the first tick, posted with 0 delay,
            // always fetches a code.
            qrcodeTimer = new Handler();
            qrcodeLastTime = 0;
            qrcodeGetting = false;
            qrcodeStarting = false;

            qrcodeTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (qrcodeTimer==null) {
                        return;
                    }
                    qrcodeTimer.postDelayed(this, 1000);

                    long nowTime = System.currentTimeMillis();
                    if (!qrcodeGetting) {
                        // A fetch happens when none has succeeded yet or when 15*60*1000 = 900000
                        // ms have passed since the last success. A failed fetch leaves
                        // qrcodeLastTime unchanged, so while it is still 0 the next tick retries.
                        if (qrcodeLastTime==0 || nowTime-qrcodeLastTime>=15*60*1000) {
                            qrcodeGetting = true;
                            iv_qrcode.setVisibility(View.GONE);
                            tv_qrcode.setText("正在加载登录二维码，请耐心等候...");

                            SpeedUtil.getQrcode(new SpeedUtil.OnCompleteListener() {
                                public void onComplete(boolean ok) {
                                    // The guard is cleared first, so the failure path below still
                                    // lets the next tick retry.
                                    qrcodeGetting = false;

                                    qrcodeStartupid = getResult("startupid");
                                    String qrcodeUrl = getResult("loginurl");

                                    // Both values must be non-empty. Otherwise the image stays
                                    // hidden and only the failure text shows.
                                    if (qrcodeStartupid.isEmpty() || qrcodeUrl.isEmpty()) {
                                        tv_qrcode.setText("加载登录二维码失败，请检查网络");
                                        return ;
                                    }

                                    qrcodeLastTime = System.currentTimeMillis();
                                    iv_qrcode.setVisibility(View.VISIBLE);
                                    tv_qrcode.setText("用手机版 DraveNix App 扫码\n（我的 -> 右上角扫码按钮");

                                    // Escaped slashes in the URL are unescaped before encoding.
                                    // For example, "a\/b" becomes "a/b".
                                    qrcodeUrl = qrcodeUrl.replace("\\/", "/");
                                    showQRcodeImage(qrcodeUrl);
                                }
                            });
                        }
                    }

                    // Startup polling begins only after a successful fetch, with one request in
                    // flight. Failure just clears the guard so the next tick polls again. Success
                    // hides the QR panel and nulls qrcodeTimer, which ends the loop and re-enables
                    // the menu clicks.
                    if (!qrcodeStarting) {
                        if (qrcodeLastTime!=0 && !qrcodeStartupid.isEmpty()) {
                            qrcodeStarting = true;
                            SpeedUtil.qrcodeStartup(qrcodeStartupid, new SpeedUtil.OnCompleteListener() {
                                public void onComplete(boolean ok) {
                                    qrcodeStarting = false;

                                    if (!ok) {
                                        return ;
                                    }

                                    ll_qrcode.setVisibility(View.GONE);
                                    qrcodeTimer = null;
                                }
                            });
                        }
                    }
                }
            }, 0);
        }
        else {
            // The username startup runs only when no userid is stored.
            if (SpeedDriver.getUserInfoString("userid").isEmpty()) {
                SpeedUtil.usernameStartup();
            }

            // Hides the panel and drops qrcodeTimer without removing its callbacks. The posted
            // runnable sees null on its next run and stops there.
            ll_qrcode.setVisibility(View.GONE);
            qrcodeTimer = null;
        }
    }
    /**
     * Measures the ImageView with unspecified specs, encodes the URL at that size with a UTF-8
     * hint, and paints each matrix cell as opaque black or opaque white into an ARGB_8888 bitmap.
     */
    public void showQRcodeImage(String qrcodeUrl) {
        iv_qrcode.measure(0, 0);
        int imgWidth = iv_qrcode.getMeasuredWidth();
        int imgHeight = iv_qrcode.getMeasuredHeight();
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(qrcodeUrl, BarcodeFormat.QR_CODE, imgWidth, imgHeight, hints);

            // Pixels are stored row by row. For example, with a width of 200, pixel x=3, y=2 lands
            // at index 2*200+3 = 403, which matches the stride passed to setPixels.
            int[] rawdata = new int[imgWidth * imgHeight];
            for (int y=0; y<imgHeight; y++) {
                for (int x=0; x<imgWidth; x++) {
                    if (matrix.get(x, y)) {
                        rawdata[y * imgWidth + x] = 0xFF000000;
                    }
                    else {
                        rawdata[y * imgWidth + x] = 0xFFFFFFFF;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(rawdata, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            iv_qrcode.setImageBitmap(bitmap);
        }
        catch (WriterException ex) {
            iv_qrcode.setVisibility(View.GONE);
        }
    }

    /**
     * Redrawn every tick from the service's started flag. The status text is cleared while the VPN
     * is off.
     */
    void showVpnStatus() {
        if (DraveNixService.isVpnStarted()) {
            iv_open.setImageResource(R.drawable.ic_main_open);
            tv_vpnStatus.setText("已开启");
        }
        else {
            iv_open.setImageResource(R.drawable.ic_main_close);
            tv_vpnStatus.setText("");
        }
    }

    /**
     * Accounts with limitkbps below 5120 may only use the default gate. For example, with
     * limitkbps 2048 and a chosen gate saved, the gate is reset, persisted and applied here on the
     * next tick.
     */
    void showUserInfo() {
        String gateAddr = SpeedDriver.getUserParamString("gateAddr", "192.168.8.8");
        long limitKbps = SpeedDriver.getUserInfoLong("limitkbps");
        if (limitKbps<5*1024 && !gateAddr.equals("192.168.8.8")) {
            gateAddr = "192.168.8.8";
            SpeedDriver.setUserParamString("gateAddr", gateAddr);
            SpeedDriver.setGateAddr(gateAddr);
        }

        if (gateAddr.equals("192.168.8.8")) {
            tv_vpnLine.setText("自动线路");
        }
        else {
            tv_vpnLine.setText(SpeedDriver.getGateDesc(gateAddr, "CN"));
        }

        // The tier comes from a substring match, with member1 checked before member2. Anything
        // else shows as the free tier.
        String member = SpeedDriver.getUserInfoString("memberid");
        if (member.contains("member1")) {
            member = " | 黄金会员 | ";
        }
        else if (member.contains("member2")) {
            member = " | 钻石会员 | ";
        }
        else {
            member = " | 免费用户 | ";
        }
        // Both values are packed decimal. Date splits as /10000, (/100)%100 and %100, and time
        // splits the same way as hours, minutes and seconds. For example, time 93005 prints 9:30:5
        // because %d adds no zero padding.
        long date = SpeedDriver.getUserInfoLong("memberdate");
        long time = SpeedDriver.getUserInfoLong("membertime");
        tv_userInfo.setText(String.format("%s%s%d-%d-%d %d:%d:%d 到期",
                SpeedDriver.getUserInfoString("userid"), member,
                date/10000, (date/100)%100, date%100,
                time/10000, (time/100)%100,time%100));
    }

    /**
     * A running VPN is stopped first. When prepare returns an Intent it is launched for result.
     * Otherwise onActivityResult is called directly with RESULT_OK, so both paths share one start
     * routine.
     */
    private void startVpn() {
        if (DraveNixService.isVpnStarted()) {
            stopVpn();
        }

        Intent intent = DraveNixService.prepare(mainActivity);
        if (intent != null) {
            startActivityForResult(intent, 0);
        }
        else {
            onActivityResult(0, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == RESULT_CANCELED) {
            SpeedUtil.showTips("必须同意VPN授权才能开启加速");
            return;
        }

        DraveNixService.startVpnService(mainActivity, new SpeedUtil.OnCompleteListener() {
            public void onComplete(boolean ok) {
                if (!ok) SpeedUtil.showTips("启动VPN失败");
            }
        });
    }

    public void stopVpn() {
        DraveNixService.stopVpnService();
    }

    /**
     * A linear search by string equality. A null gate array counts as not found.
     */
    private boolean isGateAddrExist(String gateAddr) {
        String[] supportGates = SpeedDriver.getSupportGates();
        if (supportGates == null) {
            return false;
        }

        for (String addr : supportGates) {
            if (addr.equals(gateAddr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stop is posted onto the activity's handler and re-checks mainActivity when it runs.
     */
    public static void __onStopVpn(final String param) {
        MainActivity.getMainHandler().post(new Runnable() {
            public void run() {
                if (mainActivity==null) {
                    return;
                }
                mainActivity.stopVpn();
            }
        });
    }
    /**
     * Because contains is checked in order, "other-login" wins if both markers appear. It logs
     * out, refreshes the login state and shows a dialog. "user-not-exist" logs out and refreshes
     * without a dialog, and other results are ignored.
     */
    public static void __onUserResult(final String result) {
        MainActivity.getMainHandler().post(new Runnable() {
            public void run() {
                if (mainActivity == null || result == null) {
                    return;
                }

                if (result.contains("other-login")) {
                    SpeedDriver.logout();
                    mainActivity.showLoginStatus();
                    SpeedUtil.showInfoDialog("退出登录",
                            "因为登录设备太多，您被挤下线了。\n请重新登录", null);
                } else if (result.contains("user-not-exist")) {
                    SpeedDriver.logout();
                    mainActivity.showLoginStatus();
                }
            }
        });
    }
    public static Handler getMainHandler() {
        if (mainActivity==null) {
            return null;
        }
        return mainActivity.mainHandler;
    }

    /**
     * Returns if a service is already connected. Binding only starts the connection, and
     * mUpnpService is set later in onServiceConnected. A failed bind is only logged.
     */
    protected void initDlna() {
        if (mUpnpService != null) {
            return;
        }
        KLog.i("dlnaInit()");

        Intent intent = new Intent(this, AndroidUpnpServiceImpl.class);
        boolean ok = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (ok) {
            KLog.i("bindService() OK");
        } else {
            KLog.e("bindService() FAILed");
        }

        // Re-advertise the local UPnP device periodically.
        try {
            // The first run is after 2000 ms and then every 2000 ms. Timer.schedule throws
            // IllegalStateException for a task already scheduled or a cancelled timer, and that
            // case is only logged.
            mTimer.schedule(mTimerTask, 2000, 2000);
        } catch (IllegalStateException ex) {
            KLog.w("mTimer.schedule dlna task (advertiseLocalDevices) exception:" + ex);
        }
    }

    /**
     * Does nothing unless the service connected. Advertising is stopped by cancelling the task and
     * its Timer thread before the connection is unbound and the references are dropped.
     */
    protected void teardownDlna() {
        if (mUpnpService == null) {
            return;
        }
        KLog.i("dlnaTeardown()");

        mTimerTask.cancel();
        mTimerTask = null;

        mTimer.cancel();
        mTimer = null;

        unbindService(serviceConnection);
        KLog.i("unbindService() :");

        mMediaRenderer = null;
        mUpnpService = null;
    }
}
