/*
 * Lets the user edit a device's name, checks it, and saves it to the local database. It also
 * returns the name to the calling screen as the activity result. For devices with a positive
 * remote id, it then sends the name to the cloud service as a comma-packed string of name, ssid,
 * group type, device type and model. When there is no network, or the remote call fails, the plain
 * name is added to a pending rename list in shared storage instead. The device comes from the
 * launching intent's "device" extra.
 */
package com.belrinix.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.service.ACException;
import com.accloud.service.ACMsg;
import com.accloud.utils.PreferencesUtils;
import com.belrinix.application.Config;
import com.belrinix.application.SystemManager;
import com.belrinix.base.Devices;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.MyToast;
import com.belrinix.utils.NetworkChecker;
import com.belrinix.utils.ShareMessage;

public class RenameActivity extends Activity {

	private Button but_back = null;
	private Button but_save = null;
	private EditText edit_name = null;
	/**
	 * The device being renamed, taken from the intent; the save handler reads it directly, so the
	 * activity expects to be started with that extra.
	 */
	private Devices device = null;
	/**
	 * Kept in a field so both remote callbacks can dismiss it.
	 */
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rename);

		//save the class to the system manager
		SystemManager.getInstance().add(this);
				
		but_back = (Button)findViewById(R.id.but_back);
		but_save = (Button)findViewById(R.id.but_save);
		edit_name = (EditText)findViewById(R.id.edit_name);
		
		but_back.setOnClickListener(button_back_click);
		but_save.setOnClickListener(button_save_click);
		
		// If the extra is missing, the field stays null and the edit box stays empty.
		device = (Devices)getIntent().getSerializableExtra("device");
		if (device != null){
			edit_name.setText(device.getDeviceName());
		}
	}
	
	
	
	private void showProgressDialog(){
        // Indeterminate and cancelable, so the user can dismiss it before the remote call answers.
        progressDialog = ProgressDialog.show(this, null, "处理中...", true, true);
	}
	
	
	/*
	 * 处理遥控器离线重命名，中心更新后的显示问题。同时更新网络中心上的命名
	 */
	
	private View.OnClickListener button_back_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener button_save_click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String name = edit_name.getText().toString();
			// The checks run in order (empty, then more than 12 characters, then punctuation), and
			// only the first failing one is shown; a 13-character name fails the second check.
			if ((name == null) || (name.length() < 1)){
				MyToast.popToast(RenameActivity.this, "请填写设备名");
			}
			else if ((name == null) || (name.length() > 12)){
				MyToast.popToast(RenameActivity.this, "设备名太长");
			}
			else if ((name.indexOf(":") >= 0) || (name.indexOf(",") >= 0) || (name.indexOf(".") >= 0)){
				MyToast.popToast(RenameActivity.this, "设备名不许含标点符号");
			}else{
				
				DataService dataService = new DataService(RenameActivity.this);
				dataService.updateDevice(device.getDeviceId(), name, device.getDeviceModel() + "");
				dataService.updateTemporaryDevice(device.getDeviceId(), name);
				
				Intent intent = new Intent();
				intent.putExtra("deviceId", device.getDeviceId());
				intent.putExtra("newName", name);
				// Result code 1 carries the id and the new name, and it is set before any remote
				// work, so the caller gets the name whatever the network outcome.
				setResult(1,intent);
				
				// Only devices with a positive remote id are sent to the cloud service; the others
				// change locally only.
				if (device.getRemoteDeviceId() > 0){
					if (NetworkChecker.isNetworkConnected(RenameActivity.this)){
						// For name "Lamp", ssid "home", group 1, type 2 and model 3, the packed
						// value is "Lamp,home,1,2,3", which StartActivity.writeLocalDevice splits
						// back into those five fields.
						name = name + "," + device.getSsid() + "," + device.getGroupType() + "," + device.getDeviceType() + "," + device.getDeviceModel();
						updateRemoteDevice(name);
					}else{
						// The name is queued unpacked here, because packing happens only in the
						// connected branch.
						saveLocalRename(name);
					}
				}else{
					dataService.updateTemporaryDevice(device.getDeviceId(), name);
					MyToast.popToast(RenameActivity.this, "设备名已经更改");
				}
			}
		}
	};
	
	
	/**
	 * Sends a "changeName" message carrying the remote id and the packed name; the subdomain comes
	 * from preferences, with Config.SUBDOMAIN as the default.
	 */
	private void updateRemoteDevice(final String name){
		showProgressDialog();
		String subDomain = PreferencesUtils.getString(this, "subDomain", Config.SUBDOMAIN);
		
		ACMsg req = new ACMsg();
		req.setName("changeName");
		req.put("deviceId", device.getRemoteDeviceId());
		req.put("name", name);
		
		AC.sendToService(subDomain, Config.serviceName, 2, req, new PayloadCallback<ACMsg>(){

			@Override
			public void success(ACMsg payload) {

				if (progressDialog != null){
					progressDialog.dismiss();
				}
				
				MyToast.popToast(RenameActivity.this, "设备名已经更改");
			}

			@Override
			public void error(ACException exception) {
				
				if (progressDialog != null){
					progressDialog.dismiss();
				}
				
				// A failed remote call falls back to the same pending rename list as the offline
				// branch, with the plain name, the first of the packed fields.
				saveLocalRename(name.split(",")[0]);
			}
			
		});
		
	}
	
	private void saveLocalRename(String name){
		
		// Entries are "remoteId,name" joined by ':'; for example, existing "5,Lamp" plus id 7
		// named "Fan" gives "5,Lamp:7,Fan", and a null or empty list starts with a single entry.
		String content = ShareMessage.readLocalRename(RenameActivity.this);
		if ((content == null) || (content.length() < 1)){
			content = device.getRemoteDeviceId() + "," + name;
		}else{
			content = content + ":" + device.getRemoteDeviceId() + "," + name;
		}
		Log.e("rrrrrrrr",content);
		ShareMessage.saveLocalRename(RenameActivity.this, content);
		MyToast.popToast(RenameActivity.this, "设备名已经更改");
	}
	
}
