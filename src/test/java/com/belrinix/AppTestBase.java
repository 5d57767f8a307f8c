/*
 * Base for the app's Robolectric tests. Before each test it resets SystemManager's login flag and
 * activity list; after each test it tears down every screen it opened and closes the rack started
 * by startRack. Each waiting helper goes through waitFor, which idles the main looper between
 * checks so that posted UI work runs while the test polls. Screens are opened through open() or
 * next(), which record their controllers for pauseAndResume and teardown. The cloud helpers call
 * the SDK directly and block until its callback has run.
 */
package com.belrinix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACMsg;
import com.accloud.service.ACUserDevice;
import com.accloud.service.ACUserInfo;
import com.belrinix.application.SystemManager;
import com.belrinix.base.Devices;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import device.RackDevice;

/** Shared steps of the app's tests: a phone's network, the main looper, screens and the rack. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	protected RackDevice rack;
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		// The SystemManager instance is shared, so each test resets it to start signed out with an
		// empty list of tracked screens.
		SystemManager.getInstance().setLogin(false);
		SystemManager.getInstance().setActivityList(new LinkedList<Activity>());
	}

	@After
	public void closeAll() throws Exception {
		for (ActivityController<?> c : controllers) {
			try {
				// A screen that already finished itself may refuse a lifecycle step; the exception
				// is swallowed so the remaining screens are still torn down and the rack closed.
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		if (rack != null) {
			rack.close();
		}
	}

	/** A rack as the app stores it: group 1, type 1, model 3. */
	protected static Devices rack(String mac, String ssid, long remoteId) {
		// deviceId and mac both hold the MAC, and the name is ZGL_ followed by it.
		Devices d = new Devices();
		d.setDeviceId(mac);
		d.setMac(mac);
		d.setDeviceName("ZGL_" + mac);
		d.setSsid(ssid);
		d.setGroupType(1);
		d.setDeviceType(1);
		d.setDeviceModel(3);
		d.setRemoteDeviceId(remoteId);
		return d;
	}

	protected void startRack(String mac) throws Exception {
		rack = new RackDevice(mac);
		rack.start(9616, 9618);
	}

	/** Runs the main looper until the condition holds, for at most 30 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idles before each check so that work posted to the main thread runs, while other
			// threads make progress during the 20 ms sleeps.
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so a condition that holds on the last
			// pass still succeeds.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	protected void waitForToast(final String text) throws Exception {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so an expected text that is already the latest
				// passes at once. A repeated message therefore needs another toast between, as
				// with failure, success, failure in registerRefusals.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static String toast() {
		// Idles first so that a toast shown by a click's posted work is counted.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** type: -1 none, else a ConnectivityManager.TYPE_*. */
	protected void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what NetworkChecker reports as type 0; otherwise the phone gets
		// a connected network of the given type.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The phone on the given Wi-Fi network. */
	protected void wifi(String ssid) {
		network(ConnectivityManager.TYPE_WIFI);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Uses a network id other than -1 so that WifiUtil.getSSID treats the phone as associated.
		shadowOf(info).setNetworkId(1);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		controllers.add(c);
		// setup() drives the screen through create, start and resume before returning it.
		return c.setup().get();
	}

	/** The screen goes to the background and comes back, as when another screen was on top. */
	protected void pauseAndResume(Activity activity) {
		for (ActivityController<?> c : controllers) {
			// Matches by identity, so it only finds screens opened through open() or next().
			if (c.get() == activity) {
				c.pause().resume();
			}
		}
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(app, type));
	}

	/** Opens the screen the app started last, waiting for it; fails if it is not of that type. */
	protected <T extends Activity> T next(final Class<T> type) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(app).getNextStartedActivity();
				// getNextStartedActivity consumes each intent it returns, so starts of other
				// screens seen while waiting are dropped.
				if (i != null && i.getComponent().getClassName().equals(type.getName())) {
					started[0] = i;
				}
				return started[0] != null;
			}
		});
		// Opens the screen with the intent the app built, so its extras reach the new screen.
		return open(type, started[0]);
	}

	/** The broadcasts of that action the app sends from now on. */
	protected List<Intent> broadcasts(String action) {
		final List<Intent> got = new ArrayList<Intent>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Receives only broadcasts sent after registration, delivered when the main looper
				// runs, so callers idle it before counting.
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Texts of all TextViews (buttons and fields included) under view. */
	public static void texts(View view, List<String> out) {
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			CharSequence h = ((TextView) view).getHint();
			// An empty text shows the hint in brackets: an empty field with hint Phone gives
			// [Phone], and a null hint gives [null].
			out.add(t != null && t.length() > 0 ? t.toString() : "[" + h + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The SMS code the cloud stand-in logged for phone. */
	protected static String smsCode(String phone) {
		String code = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ACAccountMgr")) {
			if (item.msg.startsWith("SMS to " + phone)) {
				// Keeps the last six characters of the latest matching log line, so a newer code
				// replaces an older one; returns null if no SMS was logged for that phone.
				code = item.msg.substring(item.msg.length() - 6);
			}
		}
		return code;
	}

	/** Binds a rack to the signed-in user in the cloud stand-in, as the app does; its cloud id. */
	protected static long bind(String mac, String name) throws Exception {
		ACMsg req = new ACMsg();
		req.setName("bindDevice");
		// The physical id is the MAC plus 0000, the form the tests find in the cloud list.
		req.put("physicalDeviceId", mac + "0000");
		req.put("deviceName", name);
		final Long[] id = new Long[1];
		AC.sendToService("zgl", "storge", 2, req, new PayloadCallback<ACMsg>() {
			public void success(ACMsg resp) {
				id[0] = (Long) resp.get("deviceId");
			}

			public void error(ACException e) {
				fail(e.getMessage());
			}
		});
		// Returns the id from the response once the callback has run.
		waitFor("bind", () -> id[0] != null);
		return id[0];
	}

	/** The racks the cloud stand-in has bound to the signed-in user. */
	protected static List<ACUserDevice> cloudDevices() throws Exception {
		final List<List<ACUserDevice>> got = new ArrayList<List<ACUserDevice>>();
		AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
			public void success(List<ACUserDevice> list) {
				got.add(list);
			}

			public void error(ACException e) {
				fail(e.getMessage());
			}
		});
		waitFor("device list", () -> !got.isEmpty());
		return got.get(0);
	}

	/** Signs in to the cloud stand-in directly. */
	protected static void login(String phone, String password) throws Exception {
		final boolean[] done = new boolean[1];
		AC.accountMgr().login(phone, password, new PayloadCallback<ACUserInfo>() {
			public void success(ACUserInfo user) {
				done[0] = true;
			}

			public void error(ACException e) {
				fail(e.getMessage());
			}
		});
		waitFor("login", () -> done[0]);
	}

	/** An account made in the cloud stand-in, as the register screen makes it. */
	protected void account(final String phone, final String password) throws Exception {
		final boolean[] done = new boolean[1];
		AC.accountMgr().sendVerifyCode(phone, 1, new VoidCallback() {
			public void success() {
				// Register runs inside the code callback, so smsCode reads the code the test cloud
				// has just logged.
				AC.accountMgr().register("", phone, password, "u", smsCode(phone), new PayloadCallback<ACUserInfo>() {
					public void success(ACUserInfo user) {
						done[0] = true;
					}

					public void error(ACException e) {
						fail(e.getMessage());
					}
				});
			}

			public void error(ACException e) {
				fail(e.getMessage());
			}
		});
		waitFor("account", new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}
}
