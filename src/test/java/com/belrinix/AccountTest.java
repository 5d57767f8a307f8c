/*
 * Robolectric tests that drive the account screens end to end against the test cloud: registering,
 * logging in, resetting and changing a password, logging out, and the start screen's sync of local
 * racks with the cloud. Each test types into fields and clicks, then waits on toasts or started
 * screens through AppTestBase, which runs the main looper so that cloud callbacks land. Most tests
 * create the account and sign in directly first, so only the step under test goes through the UI.
 */
package com.belrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;

import com.accloud.service.ACUserDevice;
import com.belrinix.base.Devices;
import com.belrinix.main.AboutActivity;
import com.belrinix.main.ChangActivity;
import com.belrinix.main.ForgetActivity;
import com.belrinix.main.LoginActivity;
import com.belrinix.main.MainActivity;
import com.belrinix.main.MenuActivity;
import com.belrinix.main.R;
import com.belrinix.main.RegeditActivity;
import com.belrinix.main.StartActivity;
import com.belrinix.service.RemoteMessageService;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.ShareMessage;

import org.junit.Test;

import java.util.List;
import java.util.Set;

/** Accounts and the start, through the app's screens and the cloud stand-in. */
public class AccountTest extends AppTestBase {
	/**
	 * Eleven digits; loginRefusals drops one digit to get the invalid-number toast.
	 */
	private static final String PHONE = "13800000001";

	private void fillLogin(Activity login, String phone, String password) {
		type(login, R.id.edit_mobile, phone);
		type(login, R.id.edit_password, password);
		click(login, R.id.but_login);
	}

	@Test
	public void register() throws Exception {
		click(open(LoginActivity.class), R.id.but_regedit);
		RegeditActivity reg = next(RegeditActivity.class);
		final Button code = (Button) reg.findViewById(R.id.but_code);
		type(reg, R.id.edit_mobile, PHONE);
		click(reg, R.id.but_code);
		waitForToast("短信验证码已发送到您的手机");
		// The code button stays disabled while its countdown text, ending in " 秒", runs.
		assertFalse(code.isEnabled());
		waitFor("countdown", () -> code.getText().toString().endsWith(" 秒"));

		type(reg, R.id.edit_name, "Li");
		type(reg, R.id.edit_code, smsCode(PHONE));
		type(reg, R.id.edit_password, "pw1");
		click(reg, R.id.but_regedit);
		waitForToast("注册成功!");
	}

	@Test
	public void registerRefusals() throws Exception {
		RegeditActivity reg = open(RegeditActivity.class);
		type(reg, R.id.edit_mobile, PHONE);
		type(reg, R.id.edit_code, "123");
		type(reg, R.id.edit_password, "pw1");
		click(reg, R.id.but_regedit);
		// The name check comes before any network call, so the toast is read at once without
		// waiting.
		assertEquals("名字/昵称不能为空", toast());

		type(reg, R.id.edit_name, "Li");
		click(reg, R.id.but_code);
		waitForToast("短信验证码已发送到您的手机");
		String right = smsCode(PHONE);
		// Picks a six-digit code that is certain to differ from the real one.
		type(reg, R.id.edit_code, right.equals("000000") ? "111111" : "000000");
		click(reg, R.id.but_regedit);
		waitForToast("注册失败，请重试！");

		type(reg, R.id.edit_code, right);
		click(reg, R.id.but_regedit);
		waitForToast("注册成功!");
		// Registering the same number a second time must fail.
		click(reg, R.id.but_regedit);
		waitForToast("注册失败，请重试！");
	}

	@Test
	public void loginSyncsAndOpensDeviceList() throws Exception {
		account(PHONE, "pw1");
		login(PHONE, "pw1");
		// A rack bound only in the cloud, which the login sync must add locally under the name
		// before the first comma.
		bind("AA0000000003", "Bedroom,UMD_C,1,1,2");
		// A rack known only locally, with remote id 0 and also waiting in the temporary list for
		// binding.
		new DataService(app).insertDevice(rack("AC1122334455", "UMD_AC1122334455", 0));
		new DataService(app).insertTemporary(rack("AC1122334455", "UMD_AC1122334455", 0));
		LoginActivity login = open(LoginActivity.class);
		// Login is tried after the screen has been paused and resumed, as on return from another
		// screen.
		pauseAndResume(login);
		fillLogin(login, PHONE, "pw1");
		next(MainActivity.class);
		assertEquals(PHONE, ShareMessage.readShareMobile(app));
		assertEquals("pw1", ShareMessage.readSharePassword(app));
		List<ACUserDevice> cloud = cloudDevices();
		assertEquals(2, cloud.size());
		// The cloud's physical id is the MAC followed by 0000, the same form that bind() in
		// AppTestBase builds.
		assertEquals("AC11223344550000", cloud.get(1).getPhysicalDeviceId());
		DataService ds = new DataService(app);
		assertEquals(cloud.get(1).getDeviceId(), ds.getDeviceList().get(0).getRemoteDeviceId());
		assertEquals("Bedroom", ds.getDeviceList().get(1).getDeviceName());
		// Binding emptied the temporary list.
		assertTrue(ds.getTemporaryList().isEmpty());
	}

	@Test
	public void loginRefusals() throws Exception {
		account(PHONE, "pw1");
		LoginActivity login = open(LoginActivity.class);
		fillLogin(login, "1380000000", "pw1");
		assertEquals("请填写正确的手机号码", toast());
		fillLogin(login, PHONE, "");
		assertEquals("请填写登录密码", toast());
		network(-1);
		fillLogin(login, PHONE, "pw1");
		assertEquals("没有可用网络，请检查！", toast());
		network(ConnectivityManager.TYPE_MOBILE);
		fillLogin(login, PHONE, "wrong");
		waitForToast("登录失败，请重试！");
		// A failed login leaves no saved mobile number.
		assertEquals("", ShareMessage.readShareMobile(app));

		// the progress dialog cancelled and login tapped again before the first answer
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Clicks without running the looper, so the second attempt starts before the first one is
		// answered.
		login.findViewById(R.id.but_login).performClick();
		fillLogin(login, PHONE, "wrong");
		// Every thread started since the snapshot whose name begins with Timer-, the
		// java.util.Timer default, must end, so neither overlapping attempt leaves a timer behind.
		waitFor("no login timer left", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("Timer-")));
	}

	@Test
	public void cloudQueuesReportOnceEachCall() throws Exception {
		account(PHONE, "pw1");
		login(PHONE, "pw1");
		List<Intent> got = broadcasts("QUEUE");
		RemoteMessageService service = new RemoteMessageService(app, "QUEUE");
		DataService ds = new DataService(app);
		for (int call = 1; call <= 2; call++) {
			// Uses new MACs each round (AA0000000001 and AB0000000001, then ...02), so the cloud
			// binds fresh racks.
			ds.insertTemporary(rack("AA000000000" + call, "UMD_A", 0));
			ds.insertTemporary(rack("AB000000000" + call, "UMD_B", 0));
			service.addRemoteDeviceAll();
			waitFor("binds", () -> ds.getTemporaryList().isEmpty());
			List<ACUserDevice> cloud = cloudDevices();
			ShareMessage.saveLocalDelete(app, String.valueOf(cloud.get(0).getDeviceId()));
			ShareMessage.saveLocalRename(app, cloud.get(1).getDeviceId() + ",R");
			service.deleteRemoteDevice();
			service.renameRemoteDevice();
			waitFor("queues sent", () -> ShareMessage.readLocalDelete(app).isEmpty() && ShareMessage.readLocalRename(app).isEmpty());
			// Delivers the queued broadcasts before they are counted.
			shadowOf(Looper.getMainLooper()).idle();
			// Each round makes three service calls and yields three broadcasts: 3 after the first
			// round, 6 after the second.
			assertEquals(3 * call, got.size());
		}
		// The earliest broadcast reports success as 1.
		assertEquals(1, got.get(0).getIntExtra("success", 0));
	}

	@Test
	public void forgottenPassword() throws Exception {
		account(PHONE, "old");
		click(open(LoginActivity.class), R.id.but_forget);
		ForgetActivity forget = next(ForgetActivity.class);
		type(forget, R.id.edit_mobile, PHONE);
		click(forget, R.id.but_code);
		waitForToast("短信验证码已发送到您的手机");
		type(forget, R.id.edit_code, smsCode(PHONE));
		type(forget, R.id.edit_password, "new");
		click(forget, R.id.but_save);
		waitForToast("密码重设成功！");

		LoginActivity login = open(LoginActivity.class);
		// The old password no longer works after the reset.
		fillLogin(login, PHONE, "old");
		waitForToast("登录失败，请重试！");
		fillLogin(login, PHONE, "new");
		next(MainActivity.class);
	}

	@Test
	public void changePassword() throws Exception {
		account(PHONE, "old");
		login(PHONE, "old");
		click(open(MenuActivity.class), R.id.layout_password);
		ChangActivity chang = next(ChangActivity.class);
		type(chang, R.id.edit_mobile, PHONE);
		type(chang, R.id.edit_old, "bad");
		type(chang, R.id.edit_new, "new");
		click(chang, R.id.but_save);
		waitForToast("密码更改失败，请重试！");
		type(chang, R.id.edit_old, "old");
		click(chang, R.id.but_save);
		waitForToast("密码更改成功！");
		// Signing in directly with the new password shows the change reached the cloud; login()
		// fails the test otherwise.
		login(PHONE, "new");
	}

	@Test
	public void changePasswordChecksFields() {
		// The checks run phone, then old password, then new password, and each stops at the first
		// empty or wrong field.
		ChangActivity chang = open(ChangActivity.class);
		type(chang, R.id.edit_mobile, "138");
		click(chang, R.id.but_save);
		assertEquals("手机号码不正确", toast());
		type(chang, R.id.edit_mobile, PHONE);
		click(chang, R.id.but_save);
		assertEquals("原密码不能为空", toast());
		type(chang, R.id.edit_old, "old");
		click(chang, R.id.but_save);
		assertEquals("新密码不能为空", toast());
	}

	@Test
	public void menuLogoutAndAbout() throws Exception {
		// Opened first so that logout has another open screen besides the menu to finish.
		ChangActivity tracked = open(ChangActivity.class);
		MenuActivity menu = open(MenuActivity.class);
		click(menu, R.id.layout_about);
		AboutActivity about = next(AboutActivity.class);
		click(about, R.id.but_back);
		assertTrue(about.isFinishing());

		click(menu, R.id.but_logout);
		assertTrue(tracked.isFinishing());
		// Logout finishes every tracked screen and then starts the login screen.
		assertTrue(menu.isFinishing());
		next(LoginActivity.class);
	}

	@Test
	public void returningUserStartSyncs() throws Exception {
		account(PHONE, "pw1");
		login(PHONE, "pw1");
		long queuedDelete = bind("AA0000000001", "A,UMD_A,1,1,3");
		long queuedRename = bind("AA0000000002", "B,UMD_B,1,1,3");
		long cloudOnly = bind("AA0000000003", "Bedroom,UMD_C,1,1,2");
		DataService ds = new DataService(app);
		ds.insertDevice(rack("AA0000000001", "UMD_AA0000000001", queuedDelete));
		// Bound locally under a cloud id (99) that the cloud never issued, so the sync must drop
		// it.
		ds.insertDevice(rack("AA0000000009", "UMD_AA0000000009", 99));
		ds.insertDevice(rack("BB0000000001", "UMD_BB0000000001", 0));
		// An unbound local rack, also queued in the temporary list, to be bound during start.
		ds.insertTemporary(rack("BB0000000001", "UMD_BB0000000001", 0));
		ShareMessage.saveLocalDelete(app, String.valueOf(queuedDelete));
		ShareMessage.saveLocalRename(app, queuedRename + ",Renamed");
		ShareMessage.saveMemberMessage(app, PHONE, "pw1");

		open(StartActivity.class);
		next(MainActivity.class);
		assertEquals("", ShareMessage.readLocalDelete(app));
		assertEquals("", ShareMessage.readLocalRename(app));
		List<ACUserDevice> cloud = cloudDevices();
		assertEquals(3, cloud.size());
		assertEquals("Renamed", cloud.get(0).getName());
		// AA0000000001 is deleted, which leaves the renamed AA0000000002, AA0000000003 and the
		// newly bound BB0000000001.
		assertEquals("BB00000000010000", cloud.get(2).getPhysicalDeviceId());
		assertFalse(ds.isDeviceExist("AA0000000001"));
		assertFalse(ds.isDeviceExist("AA0000000009"));
		Devices merged = ds.getDeviceList().get(1);
		assertEquals("AA0000000003", merged.getDeviceId());
		assertEquals("Bedroom", merged.getDeviceName());
		// Name and model come from the first and last comma fields of the cloud name
		// "Bedroom,UMD_C,1,1,2".
		assertEquals(2, merged.getDeviceModel());
		assertEquals(cloudOnly, merged.getRemoteDeviceId());
		// BB0000000001, first in the local list, now carries a cloud id.
		assertTrue(ds.getDeviceList().get(0).getRemoteDeviceId() > 0);
	}

	@Test
	public void offlineStartOpensDeviceList() throws Exception {
		ShareMessage.saveMemberMessage(app, PHONE, "pw1");
		network(-1);
		open(StartActivity.class);
		next(MainActivity.class);
		// Offline, the start screen opens the device list and starts nothing after it.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
