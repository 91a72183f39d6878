/*
 * Runs an Android VPN tunnel whose interface is built and established inside the constructor
 * rather than in a start callback, then handed to SpeedDriver by its file descriptor. A static
 * field holds the live instance, and the static start, stop and query methods share it with the
 * instance teardown. startVpnService stores a one-shot listener and then starts the service. The
 * constructor consumes that listener and reports whether the tunnel came up. isVpnStarted also
 * tears down an instance whose native side has stopped.
 */
package cloud.dravenix.dravenix;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import cloud.dravenix.speedcntv.SpeedUtil;

public class DraveNixService extends VpnService {

    private static DraveNixService dravenixService = null;

    private Builder builder;
    private ParcelFileDescriptor tunfile;

    public DraveNixService() {
        super();

        // An older live instance is torn down before this one builds its own tunnel.
        if (dravenixService != null) {
            stopVpnService();
        }
        try {
            builder = new Builder();
            builder.addAddress("192.168.255.253", 32);
            builder.addDnsServer("8.8.8.8");
            if (SpeedDriver.getUserInfoLong("limitkbps") < 5120) {
                builder.addRoute("0.0.0.0", 0);
            }
            else {
                builder.addRoute("0.0.0.0", 1);
                builder.addRoute("128.0.0.0", 2);
                builder.addRoute("192.0.0.0", 3);
            }
            // A null descriptor (for example when the app is not prepared for VPN) leaves
            // dravenixService null, so the callback below reports false.
            tunfile = builder.establish();
            if (tunfile != null) {
                SpeedDriver.vpnstart(this, tunfile.getFd(), "192.168.255.253");
                dravenixService = this;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Releases a tunnel that was established before the failure.
            stopService();
        }

        // The listener is cleared before it is invoked, so it fires at most once and isVpnStarted
        // stops treating the start as pending.
        if (startVpnService_onComplete != null) {
            SpeedUtil.OnCompleteListener onComplete = startVpnService_onComplete;
            startVpnService_onComplete = null;
            onComplete.onComplete(dravenixService != null);
        }
    }

    @Override
    public void onRevoke() {
        dravenixService = null;
        if (SpeedDriver.isVpnStarted()) {
            SpeedDriver.vpnstop();
        }
        try {
            if (tunfile != null) {
                tunfile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder = null;
        tunfile = null;
        super.onRevoke();
    }

    /**
     * Once SpeedDriver reports the tunnel down, this releases the descriptor and stops the
     * service, so a stale instance is cleaned up the first time it is queried.
     */
    private boolean isStarted() {
        if (SpeedDriver.isVpnStarted()) {
            return true;
        }
        dravenixService = null;
        try {
            if (tunfile != null) {
                tunfile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder = null;
        tunfile = null;
        stopSelf();
        return false;
    }

    private void stopService() {
        dravenixService = null;
        if (SpeedDriver.isVpnStarted()) {
            SpeedDriver.vpnstop();
        }
        try {
            if (tunfile != null) {
                tunfile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder = null;
        tunfile = null;
        stopSelf();
    }

    public static boolean isVpnStarted() {
        if (dravenixService == null) {
            // A start that is requested but whose constructor has not yet run counts as started.
            return startVpnService_onComplete != null;
        }
        return dravenixService.isStarted();
    }

    private static SpeedUtil.OnCompleteListener startVpnService_onComplete = null;

    public static void startVpnService(Activity activity, SpeedUtil.OnCompleteListener onComplete) {
        // Any running instance is stopped first, so the new constructor finds the static field
        // null.
        if (dravenixService != null) {
            dravenixService.stopService();
            dravenixService = null;
        }
        startVpnService_onComplete = onComplete;
        activity.startService(new Intent(activity, DraveNixService.class));
    }

    public static void stopVpnService() {
        if (dravenixService == null) return;
        dravenixService.stopService();
    }
}
