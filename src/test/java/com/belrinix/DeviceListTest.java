/*
 * Tests the add-rack path: WifiManager scan results fill the hotspot list, picking a rack and
 * joining its hotspot opens the add screen, and the Wi-Fi password finishes the add, which writes
 * the local table and the cloud bind. Other tests check the refusals along that path, the device
 * list's per-rack state as it follows the LAN, nearby hotspots, the cloud and network loss, and
 * the banner carousel. Helpers set the phone's Wi-Fi and scan results before the screens are
 * opened, because the screens read them when they start.
 */
package com.belrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinix.application.SystemManager;
import com.belrinix.base.Devices;
import com.belrinix.main.AddDeviceActivity;
import com.belrinix.main.MainActivity;
import com.belrinix.main.R;
import com.belrinix.main.WifiListActivity;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.MyImgScroll;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Adding a rack through its hotspot, and the device list following each rack's state. */
public class DeviceListTest extends AppTestBase {
	private static final String MAC = "AC1122334455";

	/**
	 * ScanResult exposes its fields directly; level is the signal strength in dBm.
	 */
	private static ScanResult hotspot(String ssid, String bssid, int level) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.level = level;
		return r;
	}

	/**
	 * Replaces what Robolectric's WifiManager reports as the latest scan.
	 */
	private void scan(ScanResult... results) {
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
	}

	/** The racks the list shows, in order. */
	private static List<Devices> shown(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.listView);
		List<Devices> out = new ArrayList<Devices>();
		// Starts at 1 to skip the banner header at adapter position 0.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			out.add((Devices) list.getAdapter().getItem(i));
		}
		return out;
	}

	private WifiListActivity hotspotList(String bssid) throws Exception {
		wifi("Home");
		// Only the rack's hotspot is listed, and its row shows ZGL_AC11 for the SSID UMD_AC11.
		// Callers pass a BSSID whose first byte differs from the rack id (ae for AC, 0e for 0C).
		scan(hotspot("Home", "00:11:22:33:44:55", -40), hotspot("UMD_AC11", bssid, -50));
		click(open(MainActivity.class), R.id.but_add);
		final WifiListActivity list = next(WifiListActivity.class);
		final ListView view = (ListView) list.findViewById(R.id.listView);
		waitFor("hotspot list", () -> view.getAdapter().getCount() == 1);
		assertEquals("ZGL_AC11", ((TextView) view.getAdapter().getView(0, null, view)).getText().toString());
		return list;
	}

	@Test
	public void addRack() throws Exception {
		account("13800000001", "pw");
		login("13800000001", "pw");
		SystemManager.getInstance().setLogin(true);
		startRack(MAC);
		WifiListActivity list = hotspotList("ae:11:22:33:44:55");
		ListView view = (ListView) list.findViewById(R.id.listView);
		view.performItemClick(null, 0, 0);
		Thread.sleep(1500); // the first check still finds the phone on the home Wi-Fi
		// Joining the rack's hotspot is what lets the add screen open.
		wifi("UMD_AC11");
		final AddDeviceActivity add = next(AddDeviceActivity.class);
		waitForToast("连接成功！");
		// The screen keeps the home network's name, not the rack's hotspot.
		assertEquals("Home", ((TextView) add.findViewById(R.id.txt_wifi)).getText().toString());
		type(add, R.id.edit_password, "secret");
		click(add, R.id.but_add);
		MainActivity main = next(MainActivity.class);

		DataService ds = new DataService(app);
		assertTrue(ds.isDeviceExist(MAC));
		// A successful add leaves nothing in the temporary table.
		assertTrue(ds.getTemporaryList().isEmpty());
		// The cloud's physical id is the MAC followed by "0000".
		assertEquals(MAC + "0000", cloudDevices().get(0).getPhysicalDeviceId());
		waitFor("the list", () -> shown(main).size() == 1);
		assertEquals("ZGL_AC11", shown(main).get(0).getDeviceName());
	}

	@Test
	public void addRackRefusals() throws Exception {
		// On mobile data the add button is refused before any scan.
		network(ConnectivityManager.TYPE_MOBILE);
		click(open(MainActivity.class), R.id.but_add);
		assertEquals("手机需要先连接到您的WiFi网络", toast());

		// A stored rack with id 0C1122334455 matches the hotspot BSSID 0e:11:22:33:44:55 given
		// next, so picking it is refused.
		new DataService(app).insertDevice(rack("0C1122334455", "UMD_AC11", 0));
		WifiListActivity list = hotspotList("0e:11:22:33:44:55");
		((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		assertEquals("设备已存在，删除后才可添加！", toast());

		startRack(MAC);
		// Opened with extras directly, so no hotspot switching is needed.
		AddDeviceActivity add = open(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class)
				.putExtra("wifi_ssid", "Home").putExtra("device_ssid", "UMD_AC11").putExtra("device_mac", MAC));
		waitForToast("连接成功！");
		// A two-character password is refused.
		type(add, R.id.edit_password, "12");
		click(add, R.id.but_add);
		assertEquals("请输入您的wifi密码", toast());

		// Without extras the device field stays empty.
		add = open(AddDeviceActivity.class);
		assertEquals("", ((TextView) add.findViewById(R.id.txt_device)).getText().toString());
	}

	@Test
	public void listFollowsRackStates() throws Exception {
		account("13800000001", "pw");
		login("13800000001", "pw");
		long remote = bind("AA0000111103", "C,UMD_C,1,1,3");
		DataService ds = new DataService(app);
		// Four racks, one per state: AC11 answers on the LAN (2), B is in the scan (1), C is bound
		// in the cloud (3) and D has none of these (0).
		ds.insertDevice(rack(MAC, "UMD_AC11", 0));
		ds.insertDevice(rack("AA1111111102", "UMD_B", 0));
		ds.insertDevice(rack("AA0000111103", "UMD_C", remote));
		ds.insertDevice(rack("AA1111111104", "UMD_D", 0));
		scan(hotspot("UMD_B", "aa:11:11:11:11:02", -60));
		// Captures the LAN probes; the first must be "RACK" plus the MAC.
		List<Intent> lan = broadcasts("UDP_MESSAGE");
		startRack(MAC);
		final MainActivity main = open(MainActivity.class);

		waitFor("LAN, near and cloud states", () -> shown(main).size() == 4 && shown(main).get(0).getState() == 2
				&& shown(main).get(1).getState() == 1 && shown(main).get(2).getState() == 3);
		assertEquals("127.0.0.1", shown(main).get(0).getIpAddress());
		assertEquals("RACK" + MAC, lan.get(0).getStringExtra("message"));
		assertEquals(0, shown(main).get(3).getState());
		ListView list = (ListView) main.findViewById(R.id.listView);
		// Adapter position 1 is the first rack, whose state 2 picks img_state2 and whose model 3
		// picks m03.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.img_state2, shadowOf(row.findViewById(R.id.img_state).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.m03, shadowOf(row.findViewById(R.id.img_device).getBackground()).getCreatedFromResId());

		// Position 4 is rack D, which is offline.
		list.performItemClick(null, 4, 0);
		assertEquals("设备离线不能操作", toast());
		// Clicking the header does nothing, and long-pressing it returns false, so no menu opens.
		list.performItemClick(null, 0, 0); // the banner header
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));

		// Losing the network sets every rack to state 0 at once.
		main.sendBroadcast(new Intent("NET-STATE-CHANGED").putExtra("net_state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		for (Devices d : shown(main)) {
			assertEquals(0, d.getState());
		}

		// The LAN state comes back while the network is up; after the rack is closed, the label's
		// 9 s pass before it shows offline.
		waitFor("LAN state again", () -> shown(main).get(0).getState() == 2);
		rack.close();
		rack = null;
		waitFor("offline after 9 s", () -> shown(main).get(0).getState() == 0);

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only warns and does not leave.
		assertEquals("再按一次退出程序", toast());
	}

	@Test
	public void carouselTurns() {
		MainActivity main = open(MainActivity.class);
		MyImgScroll scroll = (MyImgScroll) main.findViewById(R.id.viewpager);
		LinearLayout dots = (LinearLayout) main.findViewById(R.id.vb);
		// Three pages and three dots.
		assertEquals(3, scroll.getChildCount());
		assertEquals(3, dots.getChildCount());
		for (int turn = 1; turn <= 3; turn++) {
			// Each 3000 ms of main-looper time turns one page, and turn % 3 wraps: after the third
			// turn page 0 shows again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			assertEquals(turn % 3, scroll.getDisplayedChild());
			for (int i = 0; i < 3; i++) {
				// Each getDrawable call gives a new object, so the drawables are compared by
				// constant state; only the dot of the shown page is focused.
				assertEquals(main.getDrawable(i == turn % 3 ? R.drawable.dot_focused : R.drawable.dot_normal).getConstantState(),
						dots.getChildAt(i).findViewById(R.id.ad_item_v).getBackground().getConstantState());
			}
		}
	}
}
