/*
 * Connects an Android TV screen to SpeedDriver and provides the UI and request helpers around it.
 * It starts the driver once and routes its callbacks to MainActivity. It builds full-screen
 * dialogs (info, yes/no, speed test) on MainActivity.mainActivity and shows custom toasts. It
 * sends JSON command strings whose replies are read by substring scanning. Results reach callers
 * through OnCompleteListener, which carries a success flag plus a string map; request replies are
 * posted to the main handler before the listener is touched. The device id sent in requests is an
 * uppercase SHA-1 hex digest of the Android ID, serial and a derived UUID.
 */
package cloud.dravenix.speedcntv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cloud.dravenix.dravenix.SpeedDriver;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SpeedUtil {
	/**
	 * Callers subclass this and read values after onComplete fires; the map is created on the
	 * first putResult, and getResult returns "" for a missing key or an empty map, so readers need
	 * no null checks.
	 */
	public static abstract class OnCompleteListener {
		private Map<String, String> results;
		public void putResult(String key, String val) {
			if (results == null) results = new HashMap<>();
			results.put(key, val);
		}

		public String getResult(String key) {
			if (results == null) return "";
			String ret = results.get(key);
			if (ret == null) ret = "";
			return ret;
		}

		public abstract void onComplete(boolean success);
	}

	/**
	 * Only the first call starts the driver; the flag is set before startup, so later calls return
	 * at once even if that startup threw or a different activity is passed.
	 */
	static void checkSpeedDriver(final Activity activity) {
		if (speedDriverStart) return;
		speedDriverStart = true;

		// Driver callbacks are forwarded to static MainActivity hooks, and isScreenOn always
		// reports true.
		SpeedDriver.startup(activity.getFilesDir().toString(), new SpeedDriver.SpeedCallback() {
			@Override
			public void needStopVpn(String reason) { MainActivity.__onStopVpn(reason); }

			@Override
			public void userChanged(String userid) { MainActivity.__onUserResult(userid); }

			@Override
			public boolean isScreenOn() { return true; }
		});
		SpeedDriver.setProxyMode(2);
	}

	/**
	 * OK and Back both report true; false is reported only when building the dialog throws, for
	 * example when MainActivity.mainActivity is null, and a null listener is allowed everywhere.
	 */
	public static void showInfoDialog(String title, String content, final OnCompleteListener onComplete) {
		try {
			final Dialog dialog = new Dialog(MainActivity.mainActivity, R.style.custom_dialog);
			dialog.setContentView(R.layout.dialog_info);

			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Filling the whole window in both directions leaves the layout to draw the visible
			// frame.
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialogWindow.setAttributes(lp);
			((TextView) dialog.findViewById(R.id.info_title)).setText(title);
			((TextView) dialog.findViewById(R.id.info_content)).setText(content);
			final View button_ok = dialog.findViewById(R.id.button_ok);
			// Swapping the background on focus makes the D-pad selection visible on a TV remote.
			button_ok.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) button_ok.setBackgroundResource(R.drawable.bg_check_btn);
					else button_ok.setBackgroundResource(R.drawable.bg_no_check_btn);
				}
			});
			// Focusing the button up front lets the remote's centre key activate it without
			// navigation.
			button_ok.requestFocus();
			button_ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					if (onComplete != null) onComplete.onComplete(true);
				}
			});
			// Back is consumed so the dialog's own cancel path does not also run; any other key
			// returns false and keeps default handling.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						if (onComplete != null) onComplete.onComplete(true);
						return true;
					}
					return false;
				}
			});
			// With outside touches ignored, completion is reported only through the button, Back,
			// or the error path.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			if (onComplete != null) onComplete.onComplete(false);
		}
	}

	/**
	 * Yes reports true, while No, Back and a construction failure all report false, so a caller
	 * cannot tell a refusal from an error.
	 */
	public static void showYesNoDialog(String title, String content, final OnCompleteListener onComplete) {
		try {
			final Dialog dialog = new Dialog(MainActivity.mainActivity, R.style.custom_dialog);
			dialog.setContentView(R.layout.dialog_yesno);

			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialogWindow.setAttributes(lp);
			((TextView) dialog.findViewById(R.id.info_title)).setText(title);
			((TextView) dialog.findViewById(R.id.info_content)).setText(content);
			final View button_yes = dialog.findViewById(R.id.button_yes);
			final View button_no = dialog.findViewById(R.id.button_no);
			button_yes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) button_yes.setBackgroundResource(R.drawable.bg_check_btn);
					else button_yes.setBackgroundResource(R.drawable.bg_no_check_btn);
				}
			});
			button_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) button_no.setBackgroundResource(R.drawable.bg_check_btn);
					else button_no.setBackgroundResource(R.drawable.bg_no_check_btn);
				}
			});
			button_yes.requestFocus();
			button_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					if (onComplete != null) onComplete.onComplete(true);
				}
			});
			button_no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					if (onComplete != null) onComplete.onComplete(false);
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						if (onComplete != null) onComplete.onComplete(false);
						return true;
					}
					return false;
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			if (onComplete != null) onComplete.onComplete(false);
		}
	}

	/**
	 * Shared by every speed-test dialog; true while a test runs, which makes Back a no-op until
	 * finish clears it.
	 */
	private static boolean testSpeeding;

	/**
	 * The exit button stays hidden until the test ends, either on a network error or when progress
	 * reaches 100; the listener always receives false.
	 */
	public static void startTestSpeed(final OnCompleteListener onComplete) {
		try {
			final Dialog dialog = new Dialog(MainActivity.mainActivity, R.style.custom_dialog);
			dialog.setContentView(R.layout.dialog_test_speed);

			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			dialogWindow.setAttributes(lp);

			final TextView speedIp = (TextView) dialog.findViewById(R.id.speed_ip);
			final TextView speedMbps = (TextView) dialog.findViewById(R.id.speed_mbps);
			final TextView speedExit = (TextView) dialog.findViewById(R.id.speed_exit);
			speedExit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) speedExit.setBackgroundResource(R.drawable.bg_check_btn);
					else speedExit.setBackgroundResource(R.drawable.bg_no_check_btn);
				}
			});
			speedIp.setText("正在连接,请耐心等待...");
			speedMbps.setText("");
			speedExit.setVisibility(View.GONE);

			testSpeeding = true;
			// Receiver callbacks may arrive off the UI thread, so each view update is posted to
			// the main handler; onHostInfo only stores fields, which the later posted runnables
			// read.
			SpeedDriver.testSpeed(new SpeedDriver.TestReceiver() {
				private String _hostinfo;
				private int _delayms = 0;

				@Override
				public void onNetworkError() {
					MainActivity.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// The error text depends on isConnectReady, so the wording separates a
							// dropped line from a device that never connected.
							if (SpeedDriver.isConnectReady())
								speedIp.setText("哎呀网断啦, 试试其它线路吧~");
							else speedIp.setText("哎呀网断啦, 检查一下网络配置吧~");
							finish();
						}
					});
				}

				@Override
				public void onHostInfo(String hostinfo, int delayms) {
					_hostinfo = hostinfo;
					_delayms = delayms;
				}

				@Override
				public void onSpeedInfo(final int progress, final float mbps) {
					MainActivity.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// With progress 45, mbps 12.345 and a 30 ms delay, the lines read
							// "(45%)" and "12.35 Mbps … 30ms", because %.2f rounds to two
							// decimals.
							speedIp.setText(String.format("公网IP: %s (%d%%)", _hostinfo, progress));
							speedMbps.setText(String.format("网速: %.2f Mbps, 时延: %dms", mbps, _delayms));
							// Updates below 100 only refresh the text; the first update at 100 or
							// more ends the test.
							if (progress < 100) return;
							finish();
						}
					});
				}

				// Reveals and focuses the exit button, binds its click to dismiss, and clears
				// testSpeeding so Back closes the dialog from then on.
				void finish() {
					speedExit.setVisibility(View.VISIBLE);
					speedExit.requestFocus();
					speedExit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							if (onComplete != null) onComplete.onComplete(false);
						}
					});
					testSpeeding = false;
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						// Back is swallowed while the test runs, so the dialog cannot be closed
						// mid-test.
						if (testSpeeding) return true;
						dialog.dismiss();
						if (onComplete != null) onComplete.onComplete(false);
						return true;
					}
					return false;
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			if (onComplete != null) onComplete.onComplete(false);
		}
	}

	/**
	 * A null or empty message, or no activity, is a silent no-op; layout or toast failures are
	 * printed and swallowed.
	 */
	public static void showTips(String msg) {
		if (msg == null || msg.isEmpty()) return;
		if (MainActivity.mainActivity == null) return;

		try {
			View v = LayoutInflater.from(MainActivity.mainActivity).inflate(R.layout.toast_customize_layout, null);
			TextView tv_toast = (TextView) v.findViewById(R.id.tv_toast);
			tv_toast.setText(msg);
			Toast toast = new Toast(MainActivity.mainActivity);
			toast.setView(v);
			// The 17-pixel x and y offsets move the toast slightly away from the exact centre.
			toast.setGravity(Gravity.CENTER, 17, 17);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is checked with plain contains calls rather than parsed; only a reply holding both
	 * "out" and an empty "value" string sets the examine user parameter to 0, and any other reply
	 * leaves it unchanged.
	 */
	public static void checkExamine() {
		SpeedDriver.jsonRequest(String.format("{\"tid\":1,\"cmd\":\"getServerSwitch.SpeedEX.SpeedCN\",\"in\":{\"client\":\"and-tv\",\"version\":%d,\"name\":\"examine\"}}", getVersionCode()), new SpeedDriver.ResultReceiver() {
			@Override
			public void onResult(String result) {
				if (result.contains("\"out\"") && result.contains("\"value\":\"\"")) {
					SpeedDriver.setUserParamLong("examine", 0L);
				}
			}
		});
	}

	public static void usernameStartup() {
		// Registers the device under the name "device:" plus its id, with the reply discarded;
		// getDeviceId is computed twice here, which gives the same value while its inputs stay
		// fixed.
		SpeedDriver.jsonRequest(String.format("{\"tid\":2,\"cmd\":\"usernameStartup.SpeedEX.SpeedCN\",\"in\":{\"username\":\"device:%s\",\"device\":\"%s\",\"client\":\"and-tv\",\"version\":%d}}", getDeviceId(), getDeviceId(), getVersionCode()), new SpeedDriver.ResultReceiver() {
			@Override
			public void onResult(String result) {
			}
		});
	}

	/**
	 * Success needs both url and startupid to be non-empty; they are stored under "loginurl" and
	 * "startupid" before onComplete(true), so callers can read them inside the callback.
	 */
	public static void getQrcode(final OnCompleteListener onComplete) {
		SpeedDriver.jsonRequest(String.format("{\"tid\":3,\"cmd\":\"getStartupQrcode.SpeedEX.SpeedCN\",\"in\":{\"device\":\"%s\",\"client\":\"and-tv\",\"version\":%d}}", getDeviceId(), getVersionCode()), new SpeedDriver.ResultReceiver() {
			@Override
			public void onResult(final String result) {
				MainActivity.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if (onComplete == null) return;

						String url = getJsonString(result, "url");
						String startupid = getJsonString(result, "startupid");
						if (!url.isEmpty() && !startupid.isEmpty()) {
							onComplete.putResult("loginurl", url);
							onComplete.putResult("startupid", startupid);
							onComplete.onComplete(true);
						} else onComplete.onComplete(false);
					}
				});
			}
		});
	}

	/**
	 * Succeeds when the reply yields a non-empty userid, which is stored under "userid"; an empty
	 * or missing userid reports false.
	 */
	public static void qrcodeStartup(String startupid, final OnCompleteListener onComplete) {
		SpeedDriver.jsonRequest(String.format("{\"tid\":4,\"cmd\":\"qrcodeStartup.SpeedEX.SpeedCN\",\"in\":{\"startupid\":\"%s\",\"device\":\"%s\"}}", startupid, getDeviceId()), new SpeedDriver.ResultReceiver() {
			@Override
			public void onResult(final String result) {
				MainActivity.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if (onComplete == null) return;

						String id = getJsonString(result, "userid");
						if (id.isEmpty()) onComplete.onComplete(false);
						else {
							onComplete.putResult("userid", id);
							onComplete.onComplete(true);
						}
					}
				});
			}
		});
	}

	/**
	 * Returns 0 when the package lookup or activity access fails, and that 0 is then sent as the
	 * version in requests.
	 */
	public static int getVersionCode() {
		try {
			PackageInfo packageInfo = MainActivity.mainActivity.getPackageManager().getPackageInfo(MainActivity.mainActivity.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns "" instead of null when the lookup fails.
	 */
	public static String getVersionName() {
		try {
			PackageInfo packageInfo = MainActivity.mainActivity.getPackageManager().getPackageInfo(MainActivity.mainActivity.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Joins the non-empty parts as androidId|serial|uuid, so a missing Android ID simply drops its
	 * segment; a 20-byte SHA-1 digest becomes 40 uppercase hex characters, and a hashing failure
	 * yields an empty array and so "".
	 */
	public static String getDeviceId() {
		StringBuilder deviceInfo = new StringBuilder();
		String androidId = getAndroidId();
		String serial = Build.SERIAL;
		String uuid = getDeviceUUID().replace("-", "");
		if (androidId != null && androidId.length() > 0) {
			deviceInfo.append(androidId);
			deviceInfo.append("|");
		}
		if (serial != null && serial.length() > 0) {
			deviceInfo.append(serial);
			deviceInfo.append("|");
		}
		if (uuid != null && uuid.length() > 0) {
			deviceInfo.append(uuid);
		}

		try {
			byte[] hash = getHashByString(deviceInfo.toString());
			String deviceId = bytesToHex(hash);
			if (deviceId != null && deviceId.length() > 0) return deviceId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Any exception, including a null activity, gives "", which getDeviceId then skips.
	 */
	private static String getAndroidId() {
		try {
			return Settings.Secure.getString(MainActivity.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Each Build field adds one digit, its length mod 10; a BOARD of 12 characters adds "2". The
	 * UUID's high half comes from the string's hashCode and its low half from the serial's
	 * hashCode, and any exception, such as a null field, gives "".
	 */
	private static String getDeviceUUID() {
		try {
			String dev = "3883756" +
					Build.BOARD.length() % 10 +
					Build.BRAND.length() % 10 +
					Build.DEVICE.length() % 10 +
					Build.HARDWARE.length() % 10 +
					Build.ID.length() % 10 +
					Build.MODEL.length() % 10 +
					Build.PRODUCT.length() % 10 +
					Build.SERIAL.length() % 10;
			return new UUID(dev.hashCode(), Build.SERIAL.hashCode()).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * SHA-1 runs over the UTF-8 bytes; any failure returns an empty array, so callers get an empty
	 * hex string instead of an exception.
	 */
	private static byte[] getHashByString(String info) {
		try {
			MessageDigest digester = MessageDigest.getInstance("SHA1");
			digester.reset();
			digester.update(info.getBytes("UTF-8"));
			return digester.digest();
		} catch (Exception e) {
			return "".getBytes();
		}
	}

	/**
	 * Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than "ffffffff", and
	 * a single digit is zero-padded, so 0x0a becomes "0a".
	 */
	private static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) sb.append('0');
			sb.append(hex);
		}
		// Hex digits and a–f upper-case the same way in every locale, so the fixed locale only
		// pins the result.
		return sb.toString().toUpperCase(Locale.CHINA);
	}

	/**
	 * Finds the quoted key, takes the next double quote after it as the opening of the value, and
	 * returns the text up to the following quote. For {"userid":"u1"} and key userid it returns
	 * u1. Only string values work, and a missing key or quote gives "".
	 */
	public static String getJsonString(String json, String key) {
		int key_start;
		int start;
		int pos;

		String key_str = "\"" + key + "\"";
		key_start = json.indexOf(key_str, 0);
		if (key_start < 0) return "";
		start = json.indexOf('\"', key_start + key_str.length());
		if (start < 0) return "";
		start += 1;
		pos = json.indexOf('\"', start);
		if (pos < 0) return "";
		return json.substring(start, pos);
	}

	/**
	 * Set once by checkSpeedDriver and never reset by any code here, so the driver starts at most
	 * once per process.
	 */
	private static boolean speedDriverStart;
}
