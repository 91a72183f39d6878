/*
 * Exercises the main screen through its views, dialogs and toasts while SpeedDriver sets up
 * accounts and server state. It covers QR login for paid and unpaid accounts, the examine switch,
 * picking a line, starting and stopping the VPN, the speed test, feedback and logout. It also
 * covers the ways a session is ended from outside. Helpers log in a gold member and start the VPN,
 * and each step runs the host's looper until the screen shows the expected state.
 */
package cloud.dravenix.speedcntv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cloud.dravenix.dravenix.SpeedDriver;
import cloud.dravenix.speedcntv.host.TvHost;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class MainScreenTest extends TvTestBase {

    /**
     * The decor view, so text lookups reach every view in the window.
     */
    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private String userInfo(MainActivity main) {
        return text(root(main), R.id.user_info);
    }

    /** Scans the QR code on screen with the phone app of the account. */
    private void scan(MainActivity main, String account) throws Exception {
        // The code is read only once its view is visible; the driver's scan returns true when it
        // accepts the decoded URL for the account.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.iv_qrcode).getVisibility() == View.VISIBLE));
        assertTrue(SpeedDriver.scan(TvHost.readQrCode(main.findViewById(R.id.iv_qrcode)), account));
    }

    /** A gold member logs in with the QR code; the overlay goes and stays away. */
    private MainActivity loginPaid() throws Exception {
        // The last two arguments are the expiry date and time, shown as 2027-12-31 23:59:59 in the
        // status line.
        SpeedDriver.setMembership("alice", 10240, "member1", 20271231, 235959);
        MainActivity main = launchMain().get();
        scan(main, "alice");
        // Both must hold: the membership label is shown and the QR overlay is gone.
        assertTrue(host.runUntil(() -> userInfo(main).contains("黄金会员")
                && main.findViewById(R.id.ll_qr_layout).getVisibility() == View.GONE));
        return main;
    }

    private void startVpn(MainActivity main) {
        // The same button turns the VPN on and, when clicked again, off.
        main.findViewById(R.id.iv_open).performClick();
        assertTrue(host.runUntil(() -> text(root(main), R.id.vpn_status).equals("已开启")));
        assertTrue(SpeedDriver.isVpnStarted());
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        // Toasts use a custom layout, so the text is read from its tv_toast view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void unpaidAccountMeetsTheQrOverlayWhoseClicksAreIgnored() throws Exception {
        MainActivity main = launchMain().get();
        scan(main, "bob");
        assertTrue(text(root(main), R.id.tv_qrcode).startsWith("用手机版"));
        // With the overlay up, the click on the line picker has no effect and the line list stays
        // hidden.
        main.findViewById(R.id.ll_left_start).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.line_layout).getVisibility());

        // A free user's status starts with the user id and the free-user label, each followed by a
        // separator.
        assertTrue(host.runUntil(() -> !SpeedDriver.getUserInfoString("userid").isEmpty()
                && userInfo(main).startsWith(SpeedDriver.getUserInfoString("userid") + " | 免费用户 | ")));
        assertEquals("bob", SpeedDriver.getUserInfoString("username"));
        // Two more seconds pass and the overlay is still shown, so it does not close by itself for
        // this account.
        host.run(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_qr_layout).getVisibility());
    }

    @Test
    public void emptyExamineSwitchTurnsExamineOff() {
        launchMain();
        // The default of 1 means the value 0 can only come from the app writing it after reading
        // the empty switch.
        assertTrue(host.runUntil(() -> SpeedDriver.getUserParamLong("examine", 1) == 0));
    }

    @Test
    public void withExamineOnTheDeviceLogsInByName() {
        SpeedDriver.setServerSwitch("examine", "1");
        MainActivity main = launchMain().get();
        assertTrue(host.runUntil(() -> !SpeedDriver.getUserInfoString("userid").isEmpty()
                && userInfo(main).startsWith(SpeedDriver.getUserInfoString("userid") + " | 免费用户")));
        // A name starting with device: shows that the login came from the device itself rather
        // than from a scan.
        assertTrue(SpeedDriver.getUserInfoString("username").startsWith("device:"));
        assertEquals(View.GONE, main.findViewById(R.id.ll_qr_layout).getVisibility());
    }

    @Test
    public void statusShowsVpnLineUserAndVersion() throws Exception {
        MainActivity main = loginPaid();
        // The full status line is the user id, the membership label and the expiry formatted from
        // the two numbers given to setMembership.
        assertEquals(SpeedDriver.getUserInfoString("userid") + " | 黄金会员 | 2027-12-31 23:59:59 到期", userInfo(main));
        assertEquals("自动线路", text(root(main), R.id.vpn_line));
        // The VPN status text is empty while the tunnel is off.
        assertEquals("", text(root(main), R.id.vpn_status));
        assertEquals("1.0", text(root(main), R.id.tv_version));
    }

    @Test
    public void paidUserPicksALine() throws Exception {
        MainActivity main = loginPaid();
        main.findViewById(R.id.ll_left_start).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.line_layout).getVisibility());
        ListView list = main.findViewById(R.id.line_list);
        // There are five rows, and the first is automatic selection.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("自动选择", ((LineAdapter.LineData) list.getAdapter().getItem(0)).lineDesc);

        // Clicking row 2 stores that line's gateway address and, once the screen updates, shows
        // its name in the status.
        list.performItemClick(null, 2, 2);
        assertEquals("203.0.113.20", SpeedDriver.getUserParamString("gateAddr", ""));
        View row = list.getAdapter().getView(2, null, list);
        // Drawables are compared by constant state, since each lookup returns a new instance.
        assertEquals(main.getDrawable(R.drawable.ic_dialog_yes).getConstantState(),
                row.findViewById(R.id.line_checked).getBackground().getConstantState());
        assertTrue(host.runUntil(() -> text(root(main), R.id.vpn_line).equals("日本线路")));
    }

    @Test
    public void freeUserHasOnlyTheAutoLine() {
        SpeedDriver.setServerSwitch("examine", "1");
        MainActivity main = launchMain().get();
        assertTrue(host.runUntil(() -> !SpeedDriver.getUserInfoString("userid").isEmpty()));
        main.findViewById(R.id.ll_left_start).performClick();
        ListView list = main.findViewById(R.id.line_list);
        TextView auto = list.getAdapter().getView(0, null, list).findViewById(R.id.line_name);
        TextView other = list.getAdapter().getView(1, null, list).findViewById(R.id.line_name);
        // A free user sees the automatic line in the normal color and the others in the hint
        // color.
        assertEquals(main.getColor(R.color.nomalcolor), auto.getCurrentTextColor());
        assertEquals(main.getColor(R.color.hintcolor), other.getCurrentTextColor());

        // Clicking a paid line does not select it: the gateway is the automatic one and the status
        // still names the automatic line.
        list.performItemClick(null, 1, 1);
        assertTrue(host.runUntil(() -> SpeedDriver.getUserParamString("gateAddr", "").equals("192.168.8.8")));
        assertEquals("自动线路", text(root(main), R.id.vpn_line));
    }

    @Test
    public void savedLineNoLongerOfferedIsReset() {
        // A gateway that is not among the offered lines is replaced with the automatic one when
        // the main screen starts.
        SpeedDriver.setUserParamString("gateAddr", "203.0.113.99");
        launchMain();
        assertEquals("192.168.8.8", SpeedDriver.getUserParamString("gateAddr", ""));
    }

    @Test
    public void vpnSwitchStartsAndStopsTheTunnel() throws Exception {
        MainActivity main = loginPaid();
        startVpn(main);
        // Once started, the driver also reports the connection as ready.
        assertTrue(SpeedDriver.isConnectReady());
        main.findViewById(R.id.iv_open).performClick();
        assertTrue(host.runUntil(() -> text(root(main), R.id.vpn_status).isEmpty()));
        assertFalse(SpeedDriver.isVpnStarted());
    }

    @Test
    public void refusedVpnPermissionIsTold() throws Exception {
        MainActivity main = loginPaid();
        // A non-null prepare result makes the app ask for consent with that intent.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        main.findViewById(R.id.iv_open).performClick();
        // Taking the request here means the host's deliver step, which agrees to consent screens,
        // never sees it; the test answers with a refusal instead.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("必须同意VPN授权才能开启加速", toast());
        assertFalse(SpeedDriver.isVpnStarted());
    }

    @Test
    public void speedTestNeedsTheVpnThenRunsToTheEnd() throws Exception {
        MainActivity main = loginPaid();
        main.findViewById(R.id.ll_left_net).performClick();
        // Without the VPN the speed test only shows a notice, which its OK button closes.
        assertEquals("未开启加速", text(dialog().getWindow().getDecorView(), R.id.info_title));
        dialog().findViewById(R.id.button_ok).performClick();

        startVpn(main);
        main.findViewById(R.id.ll_left_net).performClick();
        Dialog test = dialog();
        // The exit button appears when the test has run to the end, and the result lines are read
        // after that.
        assertTrue(host.runUntil(() -> test.findViewById(R.id.speed_exit).getVisibility() == View.VISIBLE));
        assertEquals("公网IP: 192.168.8.8 (100%)", text(test.getWindow().getDecorView(), R.id.speed_ip));
        assertTrue(text(test.getWindow().getDecorView(), R.id.speed_mbps).startsWith("网速: 10.00 Mbps"));
        test.findViewById(R.id.speed_exit).performClick();
        assertFalse(test.isShowing());
    }

    @Test
    public void feedbackIsSentAfterYes() throws Exception {
        MainActivity main = loginPaid();
        main.findViewById(R.id.ll_left_feedback).performClick();
        assertEquals("提交反馈", text(dialog().getWindow().getDecorView(), R.id.info_title));
        dialog().findViewById(R.id.button_yes).performClick();
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals("提交反馈成功", toast());
        File report = new File(main.getCacheDir(), "feedback.txt");
        // The report written to the cache directory starts with the user id.
        assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").startsWith(SpeedDriver.getUserInfoString("userid")));
    }

    @Test
    public void logoutAfterYesShowsTheLoginAgain() throws Exception {
        MainActivity main = loginPaid();
        main.findViewById(R.id.ll_left_logout).performClick();
        // Answering no keeps the user logged in; only yes logs out and brings back the QR overlay.
        dialog().findViewById(R.id.button_no).performClick();
        assertFalse(SpeedDriver.getUserInfoString("userid").isEmpty());

        main.findViewById(R.id.ll_left_logout).performClick();
        dialog().findViewById(R.id.button_yes).performClick();
        assertEquals("", SpeedDriver.getUserInfoString("userid"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_qr_layout).getVisibility());
    }

    @Test
    public void loginElsewhereStopsTheVpnAndLogsOutWithADialog() throws Exception {
        MainActivity main = loginPaid();
        startVpn(main);
        SpeedDriver.loginElsewhere("alice");
        // The VPN stops without any lifecycle change, but the logout and its dialog come only
        // after the screen is paused and resumed.
        assertTrue(host.runUntil(() -> !SpeedDriver.isVpnStarted()));

        ActivityController<?> controller = host.controller(main);
        controller.pause().resume();
        assertTrue(host.runUntil(() -> SpeedDriver.getUserInfoString("userid").isEmpty()));
        assertTrue(text(dialog().getWindow().getDecorView(), R.id.info_content).contains("您被挤下线了"));
    }

    @Test
    public void removedUserIsLoggedOut() throws Exception {
        MainActivity main = loginPaid();
        SpeedDriver.removeAccount("alice");
        // The removal is noticed on resume, after which the user id is cleared.
        host.controller(main).pause().resume();
        assertTrue(host.runUntil(() -> SpeedDriver.getUserInfoString("userid").isEmpty()));
    }

    @Test
    public void backgroundWithTheScreenOffStopsTheVpn() throws Exception {
        MainActivity main = loginPaid();
        startVpn(main);
        Display display = main.getSystemService(android.hardware.display.DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        ShadowDisplay shadowDisplay = shadowOf(display);
        // The test pairs a display that is off with the screen going to the background before it
        // expects the VPN to stop.
        shadowDisplay.setState(Display.STATE_OFF);
        host.controller(main).pause().stop();
        assertTrue(host.runUntil(() -> !SpeedDriver.isVpnStarted()));
        // The application also records that it stopped in the background.
        assertTrue(TVApplication.isBaseStop);
    }
}
