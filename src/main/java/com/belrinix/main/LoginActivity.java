/*
 * Signs a user in with phone and password, then syncs the device list between the cloud and the
 * local database before opening the main screen. On login success the credentials and user id are
 * saved, and three RemoteMessageService instances are started, each given the action string that
 * its matching receiver listens for. The update receiver then downloads the cloud device list, and
 * writeLocalDevice merges it into local storage. A timer started on the login click posts
 * CHECK_FINISH every second, so handler can open MainActivity once all five flags are set, or it
 * posts TIMEOUT_BACK after fifteen ticks.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACAccountMgr;
import com.accloud.service.ACBindMgr;
import com.accloud.service.ACException;
import com.accloud.service.ACUserDevice;
import com.accloud.service.ACUserInfo;
import com.accloud.utils.PreferencesUtils;
import com.belrinix.application.SystemManager;
import com.belrinix.base.Devices;
import com.belrinix.service.RemoteMessageService;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.MyToast;
import com.belrinix.utils.NetworkChecker;
import com.belrinix.utils.ShareMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity {

	/**
	 * Message codes posted to handler by the checkTimeout task.
	 */
	private static final int CHECK_FINISH = 200;
	private static final int TIMEOUT_BACK = 300;
	
	/**
	 * Each action string is passed to RemoteMessageService and matched by the IntentFilter of one
	 * receiver, so both sides must use the same value.
	 */
	private static final String REMOTE_UPDATE_ACTION = "UPDATE-ACTION";	
	private static final String REMOTE_DELETE_ACTION = "DELETE-ACTION";	
	private static final String REMOTE_RENAME_ACTION = "RENAME-ACTION";
	
	private Button but_login;
	private Button but_regedit;
	private Button but_forget;
	private EditText edit_mobile;
	private EditText edit_password;

	private String mobile = "";
	private String password = "";

	private ProgressDialog progressDialog = null;

	private ACAccountMgr accountMgr;
	private ACBindMgr bindMgr;
	private BroadcastReceiver remoteUpdateBroadcastReceiver = null;
	private BroadcastReceiver remoteDeleteBroadcastReceiver = null;
	private BroadcastReceiver remoteRenameBroadcastReceiver = null;
	
	// 手机号一登录就上云
	private boolean isLogin = false;

	/**
	 * Set by the matching broadcast receivers; together with isLogin and isDownload they gate
	 * CHECK_FINISH. Nothing in this class sets them back to false.
	 */
	private boolean isUpdate = false;
	private boolean isDelete = false;
	private boolean isRename = false;
	
	/**
	 * Set when the device list download ends, whether it succeeds or fails, so a failed download
	 * does not block entry to the main screen.
	 */
	private boolean isDownload = false;

	private Timer timer = null;
	/**
	 * Ticks left before TIMEOUT_BACK; set back to 15 on each login click.
	 */
	private int timeOut = 15;

	private OnClickListener button_login_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile = edit_mobile.getText().toString();
			String password = edit_password.getText().toString();
			if (mobile.length() != 11) {// 11位手机号
				MyToast.popToast(LoginActivity.this, "请填写正确的手机号码");
			} else if (password.length() < 1) {
				MyToast.popToast(LoginActivity.this, "请填写登录密码");
			} else if (! NetworkChecker.isNetworkConnected(LoginActivity.this)) {
				MyToast.popToast(LoginActivity.this, "没有可用网络，请检查！");
			} else {
				// The timeout timer starts before login, so a login call that never returns still
				// ends with TIMEOUT_BACK.
				checkTimeout();
				login(mobile, password);
			}
		}
	};

	private OnClickListener button_regedit_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, RegeditActivity.class);
			startActivity(intent);
		}
	};

	private OnClickListener button_forget_click = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, ForgetActivity.class);
			startActivity(intent);
		}
	};

	// 异步处理返回消息
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) { // 判断标志位
			case CHECK_FINISH:
				// All five flags are needed; otherwise the screen waits for the next tick or for
				// the timeout.
				if (isLogin && isUpdate && isDownload && isRename && isDelete) {
					showMain();
				}
				break;
			case TIMEOUT_BACK:
				// On timeout a signed-in user still enters the main screen even if the device sync
				// has not finished; otherwise the dialog is closed and a failure toast is shown.
				if(isLogin) {
					showMain();
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					MyToast.popToast(LoginActivity.this, "登录失败，请重试！");
				}
				if(timer != null) {
					timer.cancel();
					timer = null;
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		but_login = (Button) findViewById(R.id.but_login);
		but_regedit = (Button) findViewById(R.id.but_regedit);
		but_forget = (Button) findViewById(R.id.but_forget);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		edit_password = (EditText) findViewById(R.id.edit_password);

		but_login.setOnClickListener(button_login_click);
		but_regedit.setOnClickListener(button_regedit_click);
		but_forget.setOnClickListener(button_forget_click);
		// 显示保存的登录信息
		mobile = ShareMessage.readShareMobile(this);
		password = ShareMessage.readSharePassword(this);
		// Saved values fill the fields only when they are non-empty, so a first launch leaves the
		// fields blank.
		if (mobile != null && mobile.length() > 0) {
			edit_mobile.setText(mobile);
		}
		if (password != null && password.length() > 0) {
			edit_password.setText(password);
		}
		// 获取设置对象
		bindMgr = AC.bindMgr();
		accountMgr = AC.accountMgr();
	}

	// onPause unregisters them, so they are registered again each time the screen comes back
	@Override
	protected void onResume() {
		super.onResume();
		//注册更新设备广播
		registerUpdateBroadcastReceiver();
		registerRenameBroadcastReceiver();
		registerDeleteBroadcastReceiver();
	}

	// 登录超时控制
	private void checkTimeout() {
		// Any earlier timer is cancelled so repeated clicks do not run two countdowns. Example:
		// the first run, at 0 ms, makes timeOut 14 and posts CHECK_FINISH; the fifteenth run, at
		// about 14000 ms, makes it 0 and posts TIMEOUT_BACK.
		timeOut = 15;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeOut--;
				if (timeOut == 0) {
					Message message = new Message();
					message.what = TIMEOUT_BACK; // 标志位
					handler.sendMessage(message);
				} else{
					Message message = new Message();
					message.what = CHECK_FINISH; // 标志位
					handler.sendMessage(message);
				}
			}
		}, 0, 1000);
	}

	//添加设备广播
	private void registerUpdateBroadcastReceiver() {
		remoteUpdateBroadcastReceiver = new BroadcastReceiver() { 
            @Override
            public void onReceive(Context context, Intent intent) { 
            	// Besides marking the update step done, this receiver is what starts the download
            	// of the cloud device list.
            	isUpdate = true;
            	downloadRemoteDevices();
			} 
        }; 
          
        IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction(REMOTE_UPDATE_ACTION);         
        registerReceiver(remoteUpdateBroadcastReceiver, intentFilter); 
	}
	
	//删除设备广播
	private void registerDeleteBroadcastReceiver() {
		remoteDeleteBroadcastReceiver = new BroadcastReceiver() { 
            @Override
            public void onReceive(Context context, Intent intent) { 
            	isDelete = true;
            	Log.e("rrrrrr", "isDelete------------------------>");
			} 
        }; 
          
        IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction(REMOTE_DELETE_ACTION);         
        registerReceiver(remoteDeleteBroadcastReceiver, intentFilter); 
	}

	private void registerRenameBroadcastReceiver() {
		remoteRenameBroadcastReceiver = new BroadcastReceiver() { 
            @Override
            public void onReceive(Context context, Intent intent) { 
            	isRename = true;
            	Log.e("rrrrrr", "isRename------------------------>");
			} 
        }; 
          
        IntentFilter intentFilter = new IntentFilter(); 
        intentFilter.addAction(REMOTE_RENAME_ACTION);         
        registerReceiver(remoteRenameBroadcastReceiver, intentFilter); 
	}
	
	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(this, null, "处理中...", true, true);
	}

	// 登录
	private void login(final String mobile, final String password) {
		showProgressDialog();
		accountMgr.login(mobile, password, new PayloadCallback<ACUserInfo>() {
			// 成功
			@Override
			public void success(ACUserInfo userInfo) {
				// 保存登录状态及登录信息
				ShareMessage.saveMemberMessage(LoginActivity.this, mobile, password);
				// userid放到preferences里缓存起来
				PreferencesUtils.putLong(LoginActivity.this, "userId", userInfo.getUserId());
				// isLogin is set before the device calls, so a timeout after this point still
				// opens the main screen.
				SystemManager.getInstance().setLogin(true);
				isLogin = true;
				deleteRemoteDevice();
				renameRemoteDevice();
				addRemoteDevice();
			}

			// 失败
			@Override
			public void error(ACException e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				MyToast.popToast(LoginActivity.this, "登录失败，请重试！");
				// Cancelling here stops the timer from later posting TIMEOUT_BACK and showing a
				// second failure toast.
				if(timer != null) {
					timer.cancel();
					timer = null;
				}				
			}
		});
	}

	//上送设备
	private void addRemoteDevice() {
		RemoteMessageService messageService = new RemoteMessageService(this, REMOTE_UPDATE_ACTION);
		messageService.addRemoteDeviceAll();
	}
	
	private void deleteRemoteDevice() {
		RemoteMessageService messageService = new RemoteMessageService(this, REMOTE_DELETE_ACTION);
		messageService.deleteRemoteDevice();
	}

	private void renameRemoteDevice() {
		RemoteMessageService messageService = new RemoteMessageService(this, REMOTE_RENAME_ACTION);
		messageService.renameRemoteDevice();
	}
	
	// 读入设置列表
	private void downloadRemoteDevices() {
		// Both callbacks set isDownload so the check in handler can pass either way; on success
		// writeLocalDevice also sets it in its finally block.
		bindMgr.listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
			// 成功
			@Override
			public void success(List<ACUserDevice> payload) {
				isDownload = true;
				
				writeLocalDevice(payload);
			}

			// 失败
			@Override
			public void error(ACException e) {
				isDownload = true;
			}
		});
	}
	
	//处理云端返回信息
	private void writeLocalDevice(List<ACUserDevice> payload) {
		// macStr collects every accepted MAC as a comma-prefixed list, used afterwards to find
		// local devices that the cloud no longer lists.
		String macId = "";
		String macStr = "";
		String[] tmpStr = null;
		Devices devices = null;
		DataService dataService = new DataService(this);
		try {
			//逐个处理云端设备信息
			for (int i = 0; i < payload.size(); i++) {
				// The first 12 characters of the physical id are taken as the MAC; a shorter id
				// gives a null macId and the entry is skipped.
				if(payload.get(i).getPhysicalDeviceId().length() >= 12) {
					macId = payload.get(i).getPhysicalDeviceId().substring(0, 12);
					macStr += "," + macId;
				} else {
					macId = null;
				}
				// 名称格式: 名称,SSID,分组,类型,型号
				if(payload.get(i).getName() != null) {
					tmpStr = payload.get(i).getName().split(",");
				} else {
					tmpStr = null;
				}
				// An entry needs at least five comma-separated name parts; for example
				// "Lamp,Home,1,2,3" splits into five and passes, while "Lamp,Home" is skipped.
				if (macId == null || tmpStr == null || tmpStr.length <= 4) {
					continue;
				}
				if(dataService.isDeviceExist(macId)) {
					// A known device keeps its other fields; only the name and the model are
					// updated, and a blank model becomes "1".
					if(tmpStr[4] == null || tmpStr[4].trim().length() < 1) {
						tmpStr[4] = "1";
					}
					dataService.updateDevice(macId, tmpStr[0], tmpStr[4]);
					continue;
				}
				//插入本地
				devices = new Devices();
				devices.setDeviceId(macId);
				devices.setMac(macId);
				devices.setRemoteDeviceId(payload.get(i).getDeviceId());
				// 字段解析出错时跳过该设备
				try {
					// If the group, type or model part is not a whole number, parseInt throws, the
					// empty catch swallows it, and this device is not inserted.
					devices.setDeviceName(tmpStr[0]);
					//Wi-Fi
					if(tmpStr.length > 1 && tmpStr[1] != null) {
						devices.setSsid(tmpStr[1]);
					} else {
						devices.setSsid("");
					}
					//Group
					if(tmpStr.length > 2 && tmpStr[2] != null) {
						devices.setGroupType(Integer.parseInt(tmpStr[2]));
					} else {
						devices.setGroupType(1);
					}
					//Type
					if(tmpStr.length > 3 && tmpStr[3] != null) {
						devices.setDeviceType(Integer.parseInt(tmpStr[3]));
					} else {
						devices.setDeviceType(1);
					}
					//Model
					if(tmpStr.length > 4 && tmpStr[4] != null) {
						devices.setDeviceModel(Integer.parseInt(tmpStr[4]));
					} else {
						devices.setDeviceModel(1);
					}
					dataService.insertDevice(devices);
				} catch (Exception ee) {
				}
			}
			// 删除云端已不存在的本地设备
			List<Devices> deviceList = dataService.getDeviceList();
			for(int j = 0; j < deviceList.size(); j++) {
				// The match is a substring search in macStr, and only devices with a remote id
				// above zero are removed, so devices whose remote id is zero or below stay. If the
				// cloud list is empty, macStr stays empty and every local device with a positive
				// remote id is deleted.
				if(macStr.indexOf(deviceList.get(j).getDeviceId()) < 0 && deviceList.get(j).getRemoteDeviceId() > 0) {
					dataService.deleteDevice(deviceList.get(j).getDeviceId());
				}
			}
		} catch (Exception e) {
		} finally {
			// The finally block marks the download as done even if the merge throws part way
			// through.
			isDownload = true;
		}
	}
	
	// 进入主界面
	private void showMain() {
		// Closes the dialog and stops the timer before leaving, so no further ticks reach this
		// finishing screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
		LoginActivity.this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each receiver is unregistered and set to null so onResume can register a fresh one and
		// the null check in onDestroy finds nothing left to unregister.
		if(remoteUpdateBroadcastReceiver != null) {
			unregisterReceiver(remoteUpdateBroadcastReceiver);
			remoteUpdateBroadcastReceiver = null;
		}
		if(remoteRenameBroadcastReceiver != null) {
			unregisterReceiver(remoteRenameBroadcastReceiver);
			remoteRenameBroadcastReceiver = null;
		}
		if(remoteDeleteBroadcastReceiver != null) {
			unregisterReceiver(remoteDeleteBroadcastReceiver);
			remoteDeleteBroadcastReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(remoteUpdateBroadcastReceiver != null) {
			unregisterReceiver(remoteUpdateBroadcastReceiver);
			remoteUpdateBroadcastReceiver = null;
		}
	}
}
