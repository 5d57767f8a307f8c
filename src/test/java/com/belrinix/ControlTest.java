/*
 * Drives the control screen against the rack that startRack runs, checking both the commands the
 * rack receives and what the screen shows from its answers. It then covers renaming and deleting
 * from the device list's long-press menu, with their cloud, local-table and offline-queue
 * outcomes, and ends with the Sniffer library's UDP reports. Commands are confirmed by polling the
 * rack's "/S00" reply for a "/Dnn:v" field. Cloud cases must first create an account, sign in and
 * bind the rack, in that order, before opening any screen.
 */
package com.belrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrinix.base.Devices;
import com.belrinix.main.ControllActivity;
import com.belrinix.main.MainActivity;
import com.belrinix.main.R;
import com.belrinix.main.RenameActivity;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.ShareMessage;
import com.pelrovia.api.Sniffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Controlling, renaming and deleting a rack; the Sniffer library. */
public class ControlTest extends AppTestBase {
	/**
	 * Every rack here shares this id, so each cloud bind, local row and started rack refer to the
	 * same device.
	 */
	private static final String MAC = "AC1122334455";

	/**
	 * Builds on the base rack(id, ssid, remoteId) helper and adds the name, model, state and a
	 * loopback address so the screen reaches the local rack; the tests use state 2 for LAN, 3 for
	 * cloud and 1 for a direct link.
	 */
	private static Devices rack(int state, long remoteId, int model) {
		Devices d = rack(MAC, "UMD_AC11", remoteId);
		d.setDeviceName("ZGL_AC11");
		d.setDeviceModel(model);
		d.setState(state);
		d.setIpAddress("127.0.0.1");
		return d;
	}

	private ControllActivity control(Devices d) {
		return open(ControllActivity.class, new Intent(app, ControllActivity.class).putExtra("device", d));
	}

	/**
	 * Matches the field only when a "/" or the end of the reply follows it, so "D04:1" does not
	 * match a reply holding "/D04:10/"; each poll asks the rack twice.
	 */
	private void waitForRack(final String field) throws Exception {
		waitFor("rack " + field, () -> rack.handle("/S00").contains("/" + field + "/")
				|| rack.handle("/S00").endsWith("/" + field));
	}

	/**
	 * Gives the resource id Robolectric recorded when the background was inflated, so drawables
	 * can be compared by id.
	 */
	private static int background(Activity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Switches the lamp on and checks that the screen follows the rack's answer. */
	private void lampOn(final ControllActivity c) throws Exception {
		// The first status answer carries temperature and humidity together, so once 23 shows, 55
		// can be asserted without another wait.
		waitFor("status", () -> "23".equals(text(c, R.id.txt_temp)));
		assertEquals("55", text(c, R.id.txt_humidit));
		click(c, R.id.but_lamp);
		// The screen changes only after the rack answers, so the test waits for the rack's field
		// first and the button background second.
		waitForRack("D04:1");
		waitFor("lamp on", () -> background(c, R.id.but_lamp) == R.drawable.button_lampon);
		assertEquals(R.drawable.img_lamp_on, background(c, R.id.img_lamp));
		assertEquals("120", text(c, R.id.txt_lamp));
	}

	@Test
	public void controlOverLan() throws Exception {
		startRack(MAC);
		ControllActivity c = control(rack(2, 0, 3));
		waitForToast("连接成功！");
		lampOn(c);
		// Each pair is a button and the field it must set to 1; for example but_wind must reach
		// the rack as "D06:1". The loop waits after every click so commands never overlap.
		int[][] switches = { { R.id.but_sterilize, 5 }, { R.id.but_wind, 6 }, { R.id.but_dry, 7 },
				{ R.id.but_aut_wind, 8 }, { R.id.but_aut_dry, 9 }, { R.id.but_up, 11 } };
		for (int[] s : switches) {
			click(c, s[0]);
			waitForRack(String.format("D%02d:1", s[1]));
		}
		// Down writes the same field as up, with value 2 instead of 1.
		click(c, R.id.but_down);
		waitForRack("D11:2");

		click(c, R.id.but_setting);
		assertEquals(View.VISIBLE, c.findViewById(R.id.layout_setting).getVisibility());
		SeekBar wind = (SeekBar) c.findViewById(R.id.bar_wind);
		wind.setProgress(44);
		// setProgress does not fire onStopTrackingTouch, so the test calls it by hand; the
		// activity then moves 44 to 30, which is saved as "D14:2".
		shadowOf(wind).getOnSeekBarChangeListener().onStopTrackingTouch(wind);
		assertEquals(30, wind.getProgress());
		click(c, R.id.but_save2);
		waitForRack("D14:2");
		// Each row is a bar, its progress, its save button, the field number and the value the
		// rack must get; for example bar_dry at 120 saved with but_save3 must arrive as "D15:5".
		// These bars skip the stop-tracking callback, so their progress is not adjusted before
		// saving.
		int[][] saves = { { R.id.bar_sterilize, 20, R.id.but_save1, 13, 3 }, { R.id.bar_dry, 120, R.id.but_save3, 15, 5 },
				{ R.id.bar_voice, 30, R.id.but_save4, 10, 3 }, { R.id.bar_lamp, 150, R.id.but_save5, 12, 5 } };
		for (int[] s : saves) {
			((SeekBar) c.findViewById(s[0])).setProgress(s[1]);
			click(c, s[2]);
			waitForRack(String.format("D%02d:%d", s[3], s[4]));
		}

		// Imitates a status line pushed by the rack; the spaces around 99, 33 and 21 check that
		// the screen trims values before showing them.
		c.sendBroadcast(new Intent("TCP_MESSAGE").putExtra("message", "/D04:1/D06:1/D12:5/D17: 99 /D18: 33 /D19: 21 /D20:50"));
		// Runs the broadcast receiver on the main looper before the asserts read the views.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("99", text(c, R.id.txt_lamp));
		assertEquals("33", text(c, R.id.txt_wind));
		assertEquals("21", text(c, R.id.txt_temp));
		assertEquals("50", text(c, R.id.txt_humidit));
	}

	@Test
	public void modelWithoutSensorsShowsDashes() throws Exception {
		startRack(MAC);
		final ControllActivity c = control(rack(2, 0, 1));
		waitForToast("连接成功！");
		// A lamp background shows that the status answer was applied, so the dashes checked next
		// come from model 1 and not from the empty start screen.
		waitFor("status", () -> c.findViewById(R.id.but_lamp).getBackground() != null);
		assertEquals("--", text(c, R.id.txt_temp));
		assertEquals("--", text(c, R.id.txt_humidit));
		assertFalse(c.findViewById(R.id.but_dry).isEnabled());
	}

	@Test
	public void controlThroughCloud() throws Exception {
		// The bound name holds comma-separated fields, and renameBoundRack shows that a rename
		// replaces only the first field.
		account("13800000001", "pw");
		login("13800000001", "pw");
		long remote = bind(MAC, "ZGL_AC11,UMD_AC11,1,1,3");
		startRack(MAC);
		// Same lamp checks as on the LAN, with state 3 and the device id the cloud gave at bind
		// time.
		lampOn(control(rack(3, remote, 3)));
	}

	@Test
	public void directLinkAndNetworkLoss() throws Exception {
		startRack(MAC);
		ControllActivity c = control(rack(1, 0, 3));
		waitForToast("连接成功！");
		// A net_state of 0 must turn the controls off even while the direct link is up.
		c.sendBroadcast(new Intent("NET-STATE-CHANGED").putExtra("net_state", 0));
		waitForToast("网络已断开，没有可用的网络");
		assertFalse(c.findViewById(R.id.but_lamp).isEnabled());
		assertFalse(c.findViewById(R.id.but_setting).isEnabled());
	}

	/** The device list with the rack, and its long-press menu's button pressed. */
	private MainActivity longPress(Devices d, int button) throws Exception {
		// The list adapter counts a banner header at position 0, so one stored rack gives a count
		// of 2, and the rack is at position 1.
		new DataService(app).insertDevice(d);
		final MainActivity main = open(MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.listView);
		waitFor("list", () -> list.getAdapter().getCount() == 2);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		// The long-press menu is a PopupWindow, so its buttons are reached through the latest
		// popup Robolectric recorded.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(button).performClick();
		return main;
	}

	private RenameActivity rename(long remoteId, String name) throws Exception {
		longPress(rack(0, remoteId, 3), R.id.but_rename);
		RenameActivity r = next(RenameActivity.class);
		type(r, R.id.edit_name, name);
		click(r, R.id.but_save);
		return r;
	}

	@Test
	public void renameBoundRack() throws Exception {
		account("13800000001", "pw");
		login("13800000001", "pw");
		long remote = bind(MAC, "ZGL_AC11,UMD_AC11,1,1,3");
		RenameActivity r = rename(remote, "Balcony");
		waitForToast("设备名已经更改");
		// The cloud keeps the other comma fields and only the first one changes.
		assertEquals("Balcony,UMD_AC11,1,1,3", cloudDevices().get(0).getName());
		assertEquals("Balcony", new DataService(app).getDeviceList().get(0).getDeviceName());
		assertEquals(1, shadowOf(r).getResultCode());

		MainActivity main = open(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.listView);
		waitFor("list", () -> list.getAdapter().getCount() == 2);
		// Sends the rename result to a fresh list under request code 1 and checks that the row
		// picks up the new name.
		shadowOf(main).receiveResult(new Intent(main, RenameActivity.class), 1, shadowOf(r).getResultIntent());
		assertEquals("Balcony", ((Devices) list.getAdapter().getItem(1)).getDeviceName());
	}

	@Test
	public void renameRefusalsAndQueue() throws Exception {
		// Id 5 was never bound and nobody is signed in, so every save that reaches the cloud here
		// is refused.
		RenameActivity r = rename(5, "");
		assertEquals("请填写设备名", toast());
		// A 13-letter name is refused for length.
		type(r, R.id.edit_name, "ABCDEFGHIJKLM");
		click(r, R.id.but_save);
		assertEquals("设备名太长", toast());
		// Colon and comma also separate entries and fields in the local rename queue
		// ("5,Offline:5,Failed"), and a comma separates fields in the cloud name.
		for (String bad : new String[] { "a:b", "a,b", "a.b" }) {
			type(r, R.id.edit_name, bad);
			click(r, R.id.but_save);
			assertEquals("设备名不许含标点符号", toast());
		}
		network(-1);
		type(r, R.id.edit_name, "Offline");
		click(r, R.id.but_save);
		// With no network the rename is queued locally as "remoteId,name".
		assertEquals("5,Offline", ShareMessage.readLocalRename(app));

		network(android.net.ConnectivityManager.TYPE_MOBILE);
		type(r, R.id.edit_name, "Failed");
		click(r, R.id.but_save);
		// The cloud's refusal arrives later through a callback, after which the entry is added to
		// the queue after a colon.
		waitFor("queued after the cloud refused", () -> "5,Offline:5,Failed".equals(ShareMessage.readLocalRename(app)));
	}

	private void confirmDelete() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the delete run on the main looper before the test reads its results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deleteBoundRack() throws Exception {
		account("13800000001", "pw");
		login("13800000001", "pw");
		long remote = bind(MAC, "ZGL_AC11,UMD_AC11,1,1,3");
		// A temporary row with the same ids checks that the delete clears both tables.
		new DataService(app).insertTemporary(rack(0, remote, 3));
		MainActivity main = longPress(rack(0, remote, 3), R.id.but_delete);
		confirmDelete();
		waitForToast("设备已经删除");
		assertTrue(cloudDevices().isEmpty());
		DataService ds = new DataService(app);
		assertTrue(ds.getDeviceList().isEmpty());
		assertTrue(ds.getTemporaryList().isEmpty());
		// Only the banner header is left.
		assertEquals(1, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
		// The cloud accepted the delete, so nothing is queued.
		assertEquals("", ShareMessage.readLocalDelete(app));
	}

	@Test
	public void deleteQueuesWhenOfflineOrRefused() throws Exception {
		network(-1);
		longPress(rack(0, 5, 3), R.id.but_delete);
		confirmDelete();
		// An offline delete queues just the cloud id.
		assertEquals("5", ShareMessage.readLocalDelete(app));

		network(android.net.ConnectivityManager.TYPE_MOBILE);
		Devices other = rack(0, 6, 3);
		// A different device id lets insertDevice accept the row whether or not the first one is
		// still stored, since a duplicate id returns -1.
		other.setDeviceId("AB1122334455");
		longPress(other, R.id.but_delete);
		confirmDelete();
		// A refused delete adds its id after a comma.
		waitFor("queued after the cloud refused", () -> "5,6".equals(ShareMessage.readLocalDelete(app)));
	}

	private static void reply(DatagramSocket device, String uid) throws Exception {
		// Fifty filler bytes come before the uid; the reports below show the uid read from the
		// bytes after them.
		byte[] b = (new String(new char[50]).replace('\0', 'x') + uid).getBytes();
		device.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 6001));
	}

	@Test
	public void snifferReportsDevice() throws Exception {
		final List<String> found = new ArrayList<String>();
		Sniffer sniffer = Sniffer.getInstance();
		sniffer.setListener(json -> found.add(json));
		// a name over 32 characters stops the sender, which would send to multicast addresses
		String name = "a-device-name-of-more-than-32-chars";
		sniffer.startSniffer(name, "t");
		sniffer.stopSniffer();
		sniffer.startSniffer(name, "t"); // started again while the old receiver still waits
		try (DatagramSocket device = new DatagramSocket()) {
			// Replies are sent again on every poll because the receiver may not be listening when
			// the first ones arrive.
			waitFor("reports", () -> {
				reply(device, "UID42");
				reply(device, "UID7"); // arrives before the main thread takes the first
				Thread.sleep(200);
				return found.size() >= 2;
			});
		} finally {
			// Stops the sniffer even on failure so its receiver doesn't keep waiting for datagrams
			// after the test.
			sniffer.stopSniffer();
		}
		// The addr comes from the datagram's source address and the uid from its payload, in
		// arrival order.
		assertEquals("{\"addr\":\"127.0.0.1\",\"uid\":\"UID42\"}", found.get(0));
		assertEquals("{\"addr\":\"127.0.0.1\",\"uid\":\"UID7\"}", found.get(1));
	}
}
