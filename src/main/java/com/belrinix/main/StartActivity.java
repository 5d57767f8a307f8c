/*
 * Splash screen that decides where the app goes after start-up and, for a saved account with
 * network, syncs devices first. In that case it logs in, starts the pending delete, rename and add
 * requests through RemoteMessageService, and waits for a broadcast from each. The add broadcast
 * triggers a download of the remote device list, which is merged into the local database.
 * Callbacks and receivers set flags that a Handler reads, fed by a 3-second sleep thread and a
 * 1-second timer. The app opens LoginActivity when there are no saved credentials. Otherwise it
 * opens MainActivity when offline, once all steps finish, or when the timer runs out.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;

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
import com.belrinix.service.NetStateService;
import com.belrinix.service.RemoteMessageService;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.NetworkChecker;
import com.belrinix.utils.ShareMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends Activity {

	/**
	 * Handler codes: SLEEP_TIMEOUT ends the minimum splash time, CHECK_FINISH marks each timer
	 * tick, and TIMEOUT_BACK marks the last tick.
	 */
	private static final int SLEEP_TIMEOUT = 100;
	private static final int CHECK_FINISH = 200;
	private static final int TIMEOUT_BACK = 300;

	/**
	 * Each RemoteMessageService is given one of these actions, and the matching receiver below
	 * marks that step done.
	 */
	private static final String REMOTE_UPDATE_ACTION = "UPDATE-ACTION";
	private static final String REMOTE_DELETE_ACTION = "DELETE-ACTION";
	private static final String REMOTE_RENAME_ACTION = "RENAME-ACTION";

	/**
	 * Minimum splash time in milliseconds before SLEEP_TIMEOUT is posted.
	 */
	private int someTime = 3000;
	/**
	 * Ticks left on the timer; the first tick runs at once, so the count reaches 0 and posts
	 * TIMEOUT_BACK about 14 seconds after start.
	 */
	private int timeOut = 15;
	/**
	 * Stays true unless a saved mobile number and password are both non-null and non-empty.
	 */
	private boolean noMember = true;
	/**
	 * Each flag is set by one step's callback or receiver; CHECK_FINISH needs all six of
	 * isTimeout, isLogin, isUpdate, isDownload, isRename and isDelete.
	 */
	private boolean isLogin = false;
	private boolean isTimeout = false;
	private boolean isUpdate = false;
	private boolean isDownload = false;
	private boolean isDelete = false;
	private boolean isRename = false;
	private boolean isNetworkOk = false;

	private Timer timer = null;
	private BroadcastReceiver remoteUpdateBroadcastReceiver = null;
	private BroadcastReceiver remoteDeleteBroadcastReceiver = null;
	private BroadcastReceiver remoteRenameBroadcastReceiver = null;

	private ACBindMgr bindMgr;
	private ACAccountMgr accountMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		bindMgr = AC.bindMgr();
		accountMgr = AC.accountMgr();
		String mobile = ShareMessage.readShareMobile(StartActivity.this);
		String password = ShareMessage.readSharePassword(StartActivity.this);
		isNetworkOk = NetworkChecker.isNetworkConnected(StartActivity.this);
		
		if ((mobile != null) && (password != null) 
				&& (mobile.equals("") == false) && (password.equals("") == false)){
			noMember = false;
			SystemManager.getInstance().setLogin(true);
		}

		// Receivers are registered before the requests start, so a completion broadcast sent early
		// is still caught.
		if ((noMember == false) && (isNetworkOk == true)) {
			remoteLogin(mobile, password);
			registerUpdateBroadcastReceiver();
			registerDeleteBroadcastReceiver();
			registerRenameBroadcastReceiver();
			deleteRemoteDevice();
			renameRemoteDevice();
			addRemoteDevice();
			deleteLocalDevice();
		}
		// start the net detect server
		Intent intent = new Intent(this, NetStateService.class);
		// The network-state service and both timers start in every branch.
		startService(intent);
		sleepSomeTime();
		checkTimeout();
	}

	private void deleteLocalDevice() {
		// The pending delete list is a comma-separated string of ids, and each id is passed to
		// deleteDeviceRemote.
		String deleteIds = ShareMessage.readLocalDelete(StartActivity.this);
		String[] arr = deleteIds.split(",");
		DataService dataService = new DataService(StartActivity.this);
		for(int i = 0; i < arr.length; i ++){
			dataService.deleteDeviceRemote(arr[i]);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.start, menu);
		return true;
	}

	private void sleepSomeTime() {

		// The sleep runs off the main thread, and the decision is posted to the handler so it runs
		// on the main thread.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(someTime);
					Message msg = new Message();
					msg.what = SLEEP_TIMEOUT;
					handler.sendMessage(msg);
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void checkTimeout() {
		timer = new Timer();
		// Runs on the timer's thread, so it only counts down and posts a message to the handler.
		timer.schedule(new TimerTask() {
			public void run() {
				timeOut--;
				if (timeOut == 0) {
					Message msg = new Message();
					msg.what = TIMEOUT_BACK;
					handler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = CHECK_FINISH;
					handler.sendMessage(msg);
				}
			}
		}, 0, 1000);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case SLEEP_TIMEOUT:
				isTimeout = true;
				// The offline case goes straight to the main window without waiting for any sync
				// flag.
				if (noMember){ // 第一次使用软件时，显示登录界面
					showLogin();
				}else{
					if (isNetworkOk == false){ // 网络没有连通，显示主界面
						showMainWindow();
					}else{
						// This requires login, update and download but not rename or delete; if
						// they are not all done yet, the later CHECK_FINISH ticks decide.
						if ((isLogin == true) && (isUpdate == true)
								&& (isDownload == true)){
							showMainWindow();
						}
					}
				}
				break;
			case TIMEOUT_BACK:
				// Opens the main window whatever the flags say, so a sync that never answers
				// cannot hold the splash forever.
				showMainWindow();
				break;
			case CHECK_FINISH:
				// showMainWindow cancels the timer, so ticks stop once this succeeds.
				if ((isTimeout == true) && (isLogin == true)
						&& (isUpdate == true) && (isDownload == true)
						&& (isRename == true) && (isDelete == true)) {
					showMainWindow();
				}
				break;
			}
		}
	};

	private void remoteLogin(String mobile, String password) {
		// On success, the user id is stored in preferences; the error path also sets isLogin, so a
		// failed login does not keep the splash waiting.
		accountMgr.login(mobile, password, new PayloadCallback<ACUserInfo>() {
			public void success(ACUserInfo user) {
				PreferencesUtils.putLong(StartActivity.this, "userId", user.getUserId());
				isLogin = true;
				SystemManager.getInstance().setLogin(true);
			}
			public void error(ACException e) {
				isLogin = true;
			}
		});
	}

	private void addRemoteDevice() {
		RemoteMessageService messageService = new RemoteMessageService(StartActivity.this, REMOTE_UPDATE_ACTION);
		messageService.addRemoteDeviceAll();
	}

	private void deleteRemoteDevice() {
		RemoteMessageService messageService = new RemoteMessageService(StartActivity.this, REMOTE_DELETE_ACTION);
		messageService.deleteRemoteDevice();
	}

	private void renameRemoteDevice() {
		RemoteMessageService messageService = new RemoteMessageService(StartActivity.this, REMOTE_RENAME_ACTION);
		messageService.renameRemoteDevice();
	}

	private void registerUpdateBroadcastReceiver() {
		// The update broadcast both marks the add step done and starts the download, so the
		// download always follows the add requests.
		remoteUpdateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				isUpdate = true;
				downloadRemoteDevices();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(REMOTE_UPDATE_ACTION);
		registerReceiver(remoteUpdateBroadcastReceiver, intentFilter);
	}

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

	private void downloadRemoteDevices() {
		// Both outcomes set isDownload, so the splash never waits on this call.
		bindMgr.listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>(){
			
			@Override
			public void success(List<ACUserDevice> remoteList) {
				isDownload = true;
				Log.e("dddddd", "========11111======" + remoteList.size());
				writeLocalDevice(remoteList);
			}
			@Override
			public void error(ACException exception) {
				isDownload = true;
				Log.e("44444", "error-----------------");
			}
		});
		
	}
	
	/**
	 * Merges the remote list into the local database, then removes local devices that came from
	 * the cloud but are no longer listed.
	 */
	private void writeLocalDevice(List<ACUserDevice> remoteList) {
		DataService dataService = new DataService(StartActivity.this);
		String macStr = "";
		try{
			for(int i = 0; i < remoteList.size(); i ++){
				Log.e("DDDDDDD", "========2222222==========" + 
						remoteList.get(i).getPhysicalDeviceId() + "," + remoteList.get(i).getName());
				String mac = null;
				// The first 12 characters of the physical id form the local id, so
				// "0123456789ABCDEF" becomes "0123456789AB"; shorter ids are skipped and left out
				// of macStr.
				if ((remoteList.get(i).getPhysicalDeviceId().length() >= 12)){
					mac = remoteList.get(i).getPhysicalDeviceId().substring(0, 12);
					macStr = macStr + "," + mac;
				}
				
				String[] tempArr = null;
				if (remoteList.get(i).getName() != null){
					tempArr = remoteList.get(i).getName().split(",");
				}
				
				// Only names packed with at least five comma fields (name, ssid, group, device
				// type, model) are merged; others are skipped.
				if ((mac != null) && (tempArr != null) 
						&& (tempArr.length > 4)){
					if (dataService.isDeviceExist(mac)){
						// A blank model field becomes "1" before the existing row is updated.
						if ((tempArr[4] == null) || (tempArr[4].trim().length() < 1)){
							tempArr[4] = "1";
						}
						dataService.updateDevice(mac,  tempArr[0],  tempArr[4]);	
					}else{
						Devices device = new Devices();
						device.setDeviceId(mac);
						device.setMac(mac);
						device.setRemoteDeviceId(remoteList.get(i).getDeviceId());
						// A non-numeric group, type or model makes parseInt throw, which skips
						// only this device and lets the loop go on.
						try{
							device.setDeviceName(tempArr[0]);
							if ((tempArr.length > 1) && (tempArr[1] != null)){
								device.setSsid(tempArr[1]);
							}else{
								device.setSsid("");
							}
							if ((tempArr.length > 2) && (tempArr[2] != null)){
								device.setGroupType(Integer.parseInt(tempArr[2]));
							}else{
								device.setGroupType(1);
							}
							if ((tempArr.length > 3) && (tempArr[3] != null)){
								device.setDeviceType(Integer.parseInt(tempArr[3]));
							}else{
								device.setDeviceType(1);
							}
							if ((tempArr.length > 4) && (tempArr[4] != null)){
								device.setDeviceModel(Integer.parseInt(tempArr[4]));
							}else{
								device.setDeviceModel(1);
							}
							dataService.insertDevice(device);
						}catch(Exception ex){
							Log.e("---", "add error:" + ex.getMessage());
						}
					}
				}
			}

			// Local devices with a positive remote id whose id does not appear in the collected
			// list of ids are deleted; devices with no remote id are kept.
			List<Devices> localDevice = dataService.getDeviceList();
			for(int j = 0; j < localDevice.size(); j ++){
				if ((macStr.indexOf(localDevice.get(j).getDeviceId()) < 0)
						&& (localDevice.get(j).getRemoteDeviceId() > 0) ){
					dataService.deleteDevice(localDevice.get(j).getDeviceId());
				}
			}
		}catch(Exception e){
			// Any other failure stops the merge and the pruning, but the finally block still sets
			// isDownload.
			Log.e("---", "add2 error:" + e.getMessage());
		}finally{
			isDownload = true;
		}
	}

	private void showMainWindow() {
		// The timer is cancelled first so no further ticks post messages after the splash closes.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Intent intent = new Intent();
		intent.setClass(StartActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void showLogin() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		Intent intent = new Intent();
		intent.setClass(StartActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	// onPause unregisters the update receiver, so it is registered again while the sync runs.
	@Override
	protected void onResume() {
		super.onResume();
		if ((noMember == false) && (isNetworkOk == true) && (remoteUpdateBroadcastReceiver == null)) {
			registerUpdateBroadcastReceiver();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the update receiver is dropped here; the delete and rename receivers stay
		// registered until onDestroy.
		if (remoteUpdateBroadcastReceiver != null) {
			unregisterReceiver(remoteUpdateBroadcastReceiver);
			remoteUpdateBroadcastReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null field means that receiver is not registered, so only receivers that are still
		// registered are unregistered.
		if (remoteUpdateBroadcastReceiver != null) {
			unregisterReceiver(remoteUpdateBroadcastReceiver);
			remoteUpdateBroadcastReceiver = null;
		}
		if (remoteRenameBroadcastReceiver != null) {
			unregisterReceiver(remoteRenameBroadcastReceiver);
			remoteRenameBroadcastReceiver = null;
		}
		if (remoteDeleteBroadcastReceiver != null) {
			unregisterReceiver(remoteDeleteBroadcastReceiver);
			remoteDeleteBroadcastReceiver = null;
		}
	}

}
