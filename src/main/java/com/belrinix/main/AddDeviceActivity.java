/*
 * Pairs a newly found device with a chosen Wi-Fi network over a TCP link to the device's access
 * point, then stores it locally and, when logged in, in the cloud. onCreate opens the TCP client
 * on a background thread, and the Add button stays disabled until the handler reports a successful
 * connection. The Add click sends a /C08 or /C09 command. The device's reply arrives as a
 * TCP_MESSAGE broadcast and is routed through the handler into addDevice. A 20-second timer,
 * restarted on each send, posts a timeout. processResult is the shared exit: it dismisses the
 * dialog, stops the timer and returns to MainActivity.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrinix.application.Config;
import com.belrinix.application.SystemManager;
import com.belrinix.base.Devices;
import com.belrinix.service.RemoteMessageService;
import com.belrinix.service.TCPMessageService;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.MyToast;
import com.belrinix.utils.WifiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddDeviceActivity extends Activity {

	private final static String TCP_BROADCAST_ACTION = "TCP_MESSAGE";
	private final static String REMOTE_UPDATE_ACTION = "UPDATE-ACTION";

	private LinearLayout lay_wifi;
	private TextView txt_device, txt_wifi;
	private Spinner spinner;
	private Button but_back, but_add;
	private EditText edit_password;

	private String deviceSsid = null;
	private String deviceMac = null;
	private String wifi = null;

	private String apAddress = Config.apAddress;
	private int apPort = Config.apPort;
	private TCPMessageService messageClient;
	private ProgressDialog progressDialog = null;
	private WifiUtil wifiUtil;
	/**
	 * Count of failed connection attempts; the retry loop stops when it reaches 10.
	 */
	private int link = 0;
	private boolean isConnect = false;
	/**
	 * Set once the device row has been inserted locally, so a later timeout still leaves through
	 * processResult instead of only reporting failure.
	 */
	private boolean isLocalAdd = false;
	private BroadcastReceiver remoteUpdateBroadcastReceiver = null;
	private BroadcastReceiver tcpBroadcastReceiver = null;
	private RemoteMessageService messageService = null;
	/**
	 * Number of cloud add replies received; it is reset before each cloud add.
	 */
	private int rewrite = 0;
	private Timer timer = null;
	private List<String> spinnerData = null;
	private int reudate = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);

		but_back = (Button) findViewById(R.id.but_back);
		but_add = (Button) findViewById(R.id.but_add);
		but_back.setOnClickListener(button_back_click);
		but_add.setOnClickListener(button_add_click);
		but_add.setEnabled(false);

		txt_device = (TextView) findViewById(R.id.txt_device);
		txt_wifi = (TextView) findViewById(R.id.txt_wifi);
		edit_password = (EditText) findViewById(R.id.edit_password);
		lay_wifi = (LinearLayout) findViewById(R.id.lay_wifi);
		spinner = (Spinner) findViewById(R.id.spinner);

		txt_device.getPaint().setFakeBoldText(true);
		txt_wifi.getPaint().setFakeBoldText(true);

		Intent it = getIntent();
		deviceSsid = it.getStringExtra("device_ssid");
		deviceMac = it.getStringExtra("device_mac");
		if (it.getStringExtra("wifi_ssid") != null) {
			wifi = it.getStringExtra("wifi_ssid");
		}
		// Defaults to an empty string so the replace here and the equals checks in initSpinner and
		// recoveryNetwork never run on null.
		if (deviceSsid == null) {
			deviceSsid = "";
		}
		txt_device.setText(deviceSsid.replace("UMD", "ZGL"));
		wifiUtil = new WifiUtil(AddDeviceActivity.this);
		showProgressDialog();
		startTcpMessageService();

		txt_wifi.setText(wifi);
		lay_wifi.setVisibility(View.VISIBLE);
		// Normalised after setText, so an absent extra shows an empty label and the later length
		// checks treat it as "no network".
		if (wifi == null || wifi.length() < 1) {
			wifi = "";
		}

		initSpinner();
	}

	/**
	 * Builds the network list with the preselected network first, then scan results with quotes
	 * stripped. Blank names, the preselected network (to avoid a duplicate) and the device's own
	 * access point are skipped.
	 */
	private void initSpinner() {
		spinnerData = new ArrayList<String>();
		List<ScanResult> wifiList = wifiUtil.getWifiSort();
		if (wifi != null && wifi.length() > 0) {
			spinnerData.add(wifi);
		}
		for (int i = 0; i < wifiList.size(); i++) {
			String w = wifiList.get(i).SSID.replace("\"", "").trim();
			if (w.equals("") || w.equals(wifi) || w.equals(deviceSsid)) {

			} else {
				spinnerData.add(w);
			}

		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, spinnerData);

		// 为适配器设置下拉列表下拉时的菜单样式。
		adapter.setDropDownViewResource(R.layout.items);

		// 将适配器添加到下拉列表上
		spinner.setAdapter(adapter);

		// 为下拉列表设置各种事件的响应，这个事响应菜单被选中
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {

				// The selection replaces wifi, which decides between /C08 and /C09 in the Add
				// click.
				wifi = spinnerData.get(position);
				if (wifi.equals("添加直连设备")) {
					wifi = "";
					edit_password.setVisibility(View.GONE);
				} else {
					edit_password.setVisibility(View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(AddDeviceActivity.this, null,
				"处理中...", true, true);
	}

	/**
	 * Each failed attempt sleeps 2 s and starts a fresh thread, so a device that never answers
	 * gives 10 attempts over roughly 18 s before the failure message is posted. On success,
	 * isConnect is set before the message is posted so the handler can enable Add.
	 */
	private void startTcpMessageService() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 1000;
				try {
					messageClient = new TCPMessageService(apAddress, apPort,
							TCP_BROADCAST_ACTION);
					messageClient.start();
					isConnect = true;
					msg.obj = "连接成功！";
					handler.sendMessage(msg);
				} catch (Exception ex) {
					Log.e("@@@@@@@@@", "start messege service false!!!!!!!!"
							+ ex.getMessage());
					link = link + 1;
					if (link == 10) {
						msg.obj = "连接失败，请重试！";
						handler.sendMessage(msg);
					} else {
						try {
							this.sleep(2000);

						} catch (Exception es) {

						}
						startTcpMessageService();
					}
				}
			};
		}.start();
	}

	/**
	 * Runs on its own thread because socket writes are not allowed on the UI thread. The timeout
	 * is only armed after the write returns; if the write throws, no timeout is armed and the
	 * dialog stays open.
	 */
	private void sendTcpMessage(final String value) {
		new Thread() {
			public void run() {
				try {
					Log.e("@@@@@@@@@@@", "sendMessage------------------------------------");
					messageClient.sendMessage(value);
					checkTimeout();
				} catch (Exception ex) {
					Log.e("@@@@@@@@@", "send messege service false!!!!!!!!");
				}
			}
		}.start();
	}

	/**
	 * Cancels any earlier timer first, so only the latest send can time out. The TimerTask runs
	 * off the UI thread, which is why it posts code 3000 to the handler instead of touching views.
	 */
	private void checkTimeout() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 3000;
				handler.sendMessage(msg);
			}
		}, 20000);
	}

	private OnClickListener button_back_click = new OnClickListener() {
		public void onClick(View v) {
			AddDeviceActivity.this.finish();
		}
	};

	/**
	 * When wifi is null or has fewer than 2 characters, /C08 is sent. Otherwise the password must
	 * have at least 3 characters. For example, network Home with password abc123 sends
	 * "/C09/Home,abc123\n".
	 */
	private OnClickListener button_add_click = new OnClickListener() {
		public void onClick(View v) {
			// 设置设备wifi
			String msg = "/C08\n";
			if (wifi != null && wifi.length() > 1) {
				String password = edit_password.getText().toString();
				if (password == null || password.length() < 3) {
					MyToast.popToast(AddDeviceActivity.this, "请输入您的wifi密码");
					return;
				}
				msg = "/C09/" + wifi + "," + password + "\n";
			}

			showProgressDialog();
			sendTcpMessage(msg);
		}
	};

	/**
	 * Replies shorter than 3 characters are dropped before reaching addDevice.
	 */
	private void registerTcpBroadcastReceiver() {
		tcpBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent it) {
				String message = it.getStringExtra("message");
				Log.e("TTTT", "收到返回数据----收到返回数据---收到返回数据---：" + message);
				if (message == null || message.length() < 3) {
					return;
				}
				Log.e("TTTT", "收到返回数据----2222222---：" + message);
				Message msg = new Message();
				msg.what = 2000;
				msg.obj = message;
				handler.sendMessage(msg);
			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(TCP_BROADCAST_ACTION);
		registerReceiver(tcpBroadcastReceiver, mFilter);
	}

	/**
	 * A reply with success 1 finishes the flow; otherwise the same device is resubmitted. Example:
	 * failures on replies 1 and 2 cause two resubmits, and reply 3 ends the flow whatever its
	 * result, because rewrite reaches 3.
	 */
	private void registerUpdateBroadcastReceiver() {
		remoteUpdateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent it) {
				int success = it.getIntExtra("success", 0);
				Devices d = (Devices) it.getSerializableExtra("device");
				Log.e("read---2:", "11----------------------remote back------------------:"
						+ rewrite + "," + success);
				rewrite = rewrite + 1;
				if (success == 1 || rewrite >= 3) {
					processResult();
					return;
				} else {
					rewriteRemoteDevice(d);
				}

			}
		};
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(REMOTE_UPDATE_ACTION);
		registerReceiver(remoteUpdateBroadcastReceiver, mFilter);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				Log.e("222222","back!!!!!!!!!!!!!!!!!!!!!!!");

				if (progressDialog != null)
					progressDialog.dismiss();
				String m = msg.obj.toString();
				but_add.setEnabled(isConnect);
				MyToast.popToast(AddDeviceActivity.this, m);

				Log.e("222222", m+"!!!!!!!!!!!!!!!!!!!!!!!");
				break;
			case 2000:
				addDevice(msg.obj.toString());
				break;
			case 3000:
				if (progressDialog != null)
					progressDialog.dismiss();
				but_add.setEnabled(isConnect);
				String m3 = "处理超时，请重试！";
				if (isLocalAdd) {
					m3 = "设备未能添加到云端";
					processResult();
				}
				MyToast.popToast(AddDeviceActivity.this, m3);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The reply is split on "/" and field 2 on ",". For example, "/X/1,2,3,AA" gives msg = ["",
	 * "X", "1,2,3,AA"] and vars = ["1","2","3","AA"]. A reply whose fourth value differs from
	 * deviceMac is ignored silently and leaves the timeout pending.
	 */
	private void addDevice(String data) {
		if (data == null || data.length() < 5) {
			MyToast.popToast(this, "设备参数异常，请重试！");
			if (progressDialog != null)
				progressDialog.dismiss();
			return;
		}
		String[] msg = data.split("/");

		if (msg == null || msg.length < 3) {
			MyToast.popToast(this, "设备参数异常，请重试！");
			if (progressDialog != null)
				progressDialog.dismiss();
			return;
		}
		String[] vars = msg[2].split(",");
		if (deviceMac == null || vars == null || vars.length < 4
				|| vars[3] == null || !deviceMac.equals(vars[3]))
			return;

		// 删除本地广播
		if (tcpBroadcastReceiver != null) {
			// Unregistered once the reply matches, so later replies are not processed again.
			// Nulling the field stops onPause from unregistering twice, which would throw.
			unregisterReceiver(tcpBroadcastReceiver);
			tcpBroadcastReceiver = null;
		}
		try {
			// vars: group,type,model,mac
			if (vars.length >= 4 && vars[1] != null
					&& !vars[1].trim().equals("")
					&& Integer.parseInt(vars[1]) >= 1) {
				// 插入本地
				recoveryNetwork();
				DataService ds = new DataService(this);
				Devices d = new Devices();
				d.setDeviceId(vars[3]);
				d.setGroupType(Integer.parseInt(vars[0]));
				d.setDeviceType(Integer.parseInt(vars[1]));
				d.setDeviceModel(Integer.parseInt(vars[2]));
				d.setDeviceName(deviceSsid.replace("UMD", "ZGL"));
				d.setSsid(deviceSsid);
				d.setMac(vars[3]);
				d.setRemoteDeviceId(0L);
				// Only a result of 1 counts as success. In that case the device is also written
				// with insertTemporary, and then either sent to the cloud or, when not logged in,
				// finished directly.
				int result = ds.insertDevice(d);
				if (result == 1) {
					Log.e("AAAAAA",
							"AddDeviceActivity-----local add success---1");
					isLocalAdd = true;
					ds.insertTemporary(d);
					if (SystemManager.getInstance().isLogin()) {
						Log.e("AAAAAA", "AddDeviceActivity-----add---2");
						rewrite = 0;
						registerUpdateBroadcastReceiver();
						messageService = new RemoteMessageService(this,
								REMOTE_UPDATE_ACTION);
						messageService.addRemoteDevice(d);

					} else {
						Log.e("AAAAAA", "AddDeviceActivity-----add---3");
						processResult();
					}
				} else {
					Log.e("AAAAAA", "AddDeviceActivity-----add  false---");
					if (progressDialog != null)
						progressDialog.dismiss();
					// Stops the pending timeout so it cannot show a second message, and re-enables
					// Add for another try.
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					MyToast.popToast(this, "设备添加失败，请重试！");
					but_add.setEnabled(true);
					return;
				}

			} else {
				MyToast.popToast(this, "设备参数异常，请重试！");
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		} catch (Exception e) {
			MyToast.popToast(this, "设备添加失败，请重试！");
		}

	}

	/**
	 * Also used from the timeout and cloud receiver paths. The timer is cancelled here so that a
	 * late timeout cannot run processResult a second time after the activity is gone.
	 */
	private void processResult() {
		if (progressDialog != null)
			progressDialog.dismiss();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		Log.e("read---2:", "22----------------------------------------");
		SystemManager su = SystemManager.getInstance();
		su.finish("WifiListActivity");
		su.finish("NewDeviceActivity");
		su.finish("MainActivity");
		Intent it = new Intent();
		it.setClass(this, MainActivity.class);
		startActivity(it);
		this.finish();
		return;
	}

	/**
	 * 恢复网络，就是从设备连接的wifi切换到本来的wifi
	 */
	private void recoveryNetwork() {
		// Runs on its own thread and ignores any exception. It disconnects only when the phone is
		// still on the device's access point, and reconnects to the chosen network only when its
		// name has at least 2 characters. When the current SSID is null, it connects directly.
		new Thread() {
			public void run() {
				try {
					Log.e("bbbb", "recoveryNetwork wifi:" + wifi + ","
							+ wifiUtil.getSSID());
					if (wifiUtil.getSSID() != null) {
						if (wifiUtil.getSSID().replace("\"", "")
								.equals(deviceSsid)) {
							Log.e("bbbb", "recoveryNetwork-------------------------1");
							wifiUtil.disconnectWifi();
							if (wifi != null && wifi.length() > 1) {
								Log.e("bbbb", "recoveryNetwork----------33---------------2");
								wifiUtil.connectExistingWifi(wifi);
							}
						}
					} else {
						Log.e("bbbb", "recoveryNetwork---3333-------22---------------1");
						if (wifi != null && wifi.length() > 1) {
							Log.e("bbbb", "recoveryNetwork-------------------------3");
							wifiUtil.connectExistingWifi(wifi);
						}
					}

				} catch (Exception ex) {

				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and removed in onPause, so device replies are only handled
		// while the screen is in front.
		registerTcpBroadcastReceiver();
		Log.i("yyyyy", "onResume called.");
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (tcpBroadcastReceiver != null) {
			unregisterReceiver(tcpBroadcastReceiver);
			tcpBroadcastReceiver = null;
		}
		if (remoteUpdateBroadcastReceiver != null) {
			unregisterReceiver(remoteUpdateBroadcastReceiver);
			remoteUpdateBroadcastReceiver = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the TCP connection and any pending timeout, so neither outlives the screen.
		if (messageClient != null)
			messageClient.closeClient();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Waits 1 s before resubmitting the device to the cloud; an exception simply skips the
	 * resubmit.
	 */
	private void rewriteRemoteDevice(Devices d) {

		try {
			Thread.sleep(1000);
			if (messageService != null)
				messageService.addRemoteDevice(d);
		} catch (Exception ex) {

		}
	}

}
