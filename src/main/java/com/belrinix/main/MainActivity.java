/*
 * Main screen that lists the user's saved devices and keeps each one's reachability state current.
 * A background task loads the list from the local database. While the screen is visible, timers
 * and receivers update each Devices entry: a UDP listener, a WiFi scan for each device's own
 * access point, the cloud status query and an expiry check. Background threads never touch the
 * adapter; they post what=4000 to the UI handler, which re-snapshots oldList and redraws.
 * Long-press offers rename or delete. Tapping opens the controller, after first joining the
 * device's WiFi when its state is 1.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;
import com.accloud.service.ACBindMgr;
import com.accloud.service.ACException;
import com.accloud.service.ACUserDevice;
import com.accloud.utils.PreferencesUtils;
import com.belrinix.adapter.DeviceListAdapter;
import com.belrinix.application.Config;
import com.belrinix.application.SystemManager;
import com.belrinix.base.Devices;
import com.belrinix.service.NetStateService;
import com.belrinix.service.RemoteMessageService;
import com.belrinix.service.UDPMessageService;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.MyDialog;
import com.belrinix.utils.MyImgScroll;
import com.belrinix.utils.MyToast;
import com.belrinix.utils.NetworkChecker;
import com.belrinix.utils.ShareMessage;
import com.belrinix.utils.WifiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主界面 
 * **/
@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class MainActivity extends Activity implements  AbsListView.OnScrollListener,  AdapterView.OnItemClickListener{
    // Action string shared by the UDP listener service and the receiver filter; both must use the
    // same value or no UDP status reaches the list.
    private String UDP_BROADCAST_ACTION="UDP_MESSAGE";  
    private String NETCHANGED="NET-STATE-CHANGED";  
    private RemoteTask remote;
    private WifiUtil wifiUtil;
    private WifiManager wifiManager;
    private MyImgScroll viewpager;
    private DeviceListAdapter listAdapter;
    // Live list backing the adapter. Timer threads and broadcast receivers both change it, so
    // every bulk pass over it locks on the list itself.
    private List<Devices> deviceList=new ArrayList<Devices>();
    // Copy of deviceList's references, refreshed after each redraw. resultProcess uses it to carry
    // IP and state over when the list is reloaded from the database.
    private List<Devices> oldList=new ArrayList<Devices>();
    // Set by the long-press handler and read by the rename and delete actions. selectIndex is the
    // position in deviceList, not in the ListView.
    private Devices selectDevice=null;
    private int selectIndex=0;
    
    private Button but_menu,but_add;
    private ListView listView;
    private View listHead;
    private LinearLayout layDot,layGroup;
    // Rebuilt on every WiFi scan as a comma-wrapped SSID list, for example ",A,B,".
    private String macList="";
    private String ssidList="";
  
   
    private List<View> listImg;
    private UDPMessageService messageService=null;
    private int listenPort=Config.udpLocalPort;
   
    private ProgressDialog progressDialog=null;
    private long exitTime=0;
    private Timer timer=null;
    private Timer checkTimer=null;
    private Timer sendTimer=null;
    private Timer remoteTimer=null;
    
    private int networkState=0;
    private SystemManager sysManager;
    private BroadcastReceiver  udpBroadcastReceiver=null;
    private BroadcastReceiver  netStateBroadcastReceiver=null;
    // Password used when joining a device's own access point from a state-1 tap.
    private String apPassword=Config.apPassword;
    // Counts checkTimeOut rounds that found WiFi inactive. Reset to 0 before each connection
    // attempt.
    private int timeout=0;
    private String currWifi=null;
    private ACBindMgr bindMgr;
    private String TCP_BROADCAST_ACTION="TCP_MESSAGE";
    private RemoteMessageService remoteService =null;
    // Counts checkTimeOut rounds that found WiFi active. The controller opens when it reaches 10.
    private int check=0;
    // Ticks of remoteTimer. The timer cancels itself once this passes 10.
    private int addTime=0;
    
    
    // Builds the views, then starts the database load and the cloud registration timer. The
    // timers, receivers and UDP listener that keep states fresh start in onResume instead, so they
    // run only while the screen is visible. RemoteMessageService must exist before
    // startRemoteTimer, because the first tick fires at once and calls it.
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		sysManager=SystemManager.getInstance();
        sysManager.add(this);
        
        but_menu=(Button)findViewById(R.id.but_menu);
        but_add=(Button)findViewById(R.id.but_add);
        but_menu.setOnClickListener(button_menu_click);
        but_add.setOnClickListener(button_add_click);
        
        listView=(ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
		listHead=LayoutInflater.from(getApplicationContext()).inflate(R.layout.head_main, null);
		// The header must be added before setAdapter. Because of it, every ListView position is
		// one greater than its deviceList index.
		listView.addHeaderView(listHead);
		listAdapter=new DeviceListAdapter(this,deviceList);
		listView.setAdapter(listAdapter);
		listViewLongClick();
		wifiUtil=new WifiUtil(this);
		networkState=NetworkChecker.getCurrentNetworkType(this);
		bindMgr = AC.bindMgr();
		
		InitViewPager();
		getCurrentWifi();
		remoteService =new RemoteMessageService(this,TCP_BROADCAST_ACTION);
		getDevices();
		startRemoteTimer();
	}
    
    
    /** 初始化ViewPager组件 */  
	private void InitViewPager() {
		layDot=(LinearLayout)findViewById(R.id.vb);
		viewpager=(MyImgScroll)findViewById(R.id.viewpager);
		listImg=new ArrayList<View>();
		ImageView image1=new ImageView(this);
		image1.setBackgroundResource(R.drawable.ad1);
		listImg.add(image1);
		
		ImageView image2=new ImageView(this);
		image2.setBackgroundResource(R.drawable.ad2);
		listImg.add(image2);
		
		ImageView image3=new ImageView(this);
		image3.setBackgroundResource(R.drawable.ad3);
		listImg.add(image3);
		
		
		// Rotates the three banner images every 3000 ms and marks the current page with the
		// focused dot drawable in layDot.
		viewpager.start(this, listImg, 3 * 1000, layDot,
				R.layout.ad_bottom_item,R.id.ad_item_v, R.drawable.dot_focused,
				R.drawable.dot_normal);
	}
    
    // Reads the SSID from WifiUtil and falls back to the system WifiInfo. The result is stored
    // without quotes, so "\"Home\"" becomes Home. currWifi stays null when neither source gives a
    // value.
    private void getCurrentWifi() {
		currWifi=wifiUtil.getSSID();
		if(currWifi==null){
			WifiInfo wifiInfo=NetworkChecker.getWifiInfo(this);
		    if(wifiInfo!=null){
		    	currWifi=wifiInfo.getSSID();
		    }
		}
		if(currWifi!=null)
		currWifi=currWifi.replace("\"", "");
	}    
    // Loads the device list off the UI thread. The result reaches resultProcess through
    // onPostExecute.
    private void getDevices(){
    	remote=new RemoteTask();
    	remote.execute();
    }
    
    private void listViewLongClick(){
    	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {
				// The list has a header view, so adapter position 0 is the header and position 1
				// is deviceList index 0; selectIndex keeps that shifted index for the later
				// delete. The header itself has no device.
				if(position<1) return false;
				selectIndex=position-1;
				selectDevice=deviceList.get(position-1);
				showPopupWindow();
				return true;
			}
		});
    }
    
    private Button but_cancel,but_rename,but_delete;
	private PopupWindow popupWindow;
    // Shows the rename/delete/cancel sheet anchored at the bottom of the list. A focusable
    // PopupWindow is created on each call.
    private void showPopupWindow(){
    	View contentView=LayoutInflater.from(this).inflate(R.layout.popup_menu, null);
    	popupWindow = new PopupWindow(contentView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,true);
    	popupWindow.showAtLocation((View) findViewById(R.id.listView),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    	
    	but_cancel=(Button)contentView.findViewById(R.id.but_cancel);
    	but_rename=(Button)contentView.findViewById(R.id.but_rename);
    	but_delete=(Button)contentView.findViewById(R.id.but_delete);
    	
    	but_cancel.setOnClickListener(button_cancel_click);
    	but_rename.setOnClickListener(button_rename_click);
    	but_delete.setOnClickListener(button_delete_click);
    	
    	contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The sheet's layout is taken to put its buttons at the bottom. A touch released
				// above the cancel button's top edge counts as a tap outside and closes the sheet.
				int height=contentView.findViewById(R.id.but_cancel).getTop();
				int y=(int)event.getY();
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(y<height){
						popupWindow.dismiss();
					}
				}
				return true;
			}
		});
    	popupWindow.showAsDropDown(contentView);
    }
    private View.OnClickListener button_menu_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		Intent intent = new Intent();
    		intent.setClass(MainActivity.this, MenuActivity.class);
    		startActivity(intent);
		}
    };
    private View.OnClickListener button_add_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// Only network type 2 may continue to the WiFi list. Any other type gets the
			// connect-to-WiFi toast.
			if (NetworkChecker.getCurrentNetworkType(MainActivity.this) != 2) {
				MyToast.popToast(MainActivity.this, "手机需要先连接到您的WiFi网络");
			}
			else {
			    getCurrentWifi();
			    // The SSID is read again here, because the phone may have changed networks since
			    // onCreate. A null, blank or "UMD_"-containing SSID is refused with the same
			    // toast.
			    if(currWifi==null||currWifi.trim().length()<1||currWifi.indexOf("UMD_")>=0){
			    	MyToast.popToast(MainActivity.this, "手机需要先连接到您的WiFi网络");
			    }else{
			       Intent intent = new Intent();
				   intent.setClass(MainActivity.this, WifiListActivity.class);
				   startActivity(intent);
			    }
			}
		}
    }; 
    private View.OnClickListener button_cancel_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
		}
    };
    
    private View.OnClickListener button_rename_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(selectDevice!=null){
				popupWindow.dismiss();
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putSerializable("device", selectDevice);
				intent.putExtras(bundle);	
	    		intent.setClass(MainActivity.this, RenameActivity.class);
	    		startActivityForResult(intent,100);
			}
		}
    };
    private View.OnClickListener button_delete_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
			MyDialog dialog=new MyDialog(MainActivity.this, dialog_button_click);
			dialog.showConfirmDialog(null, "您确定要删除该设备吗？");
		}
    };
    
    private DialogInterface.OnClickListener dialog_button_click = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button deletes. The device is removed from both local tables and
			// from the in-memory list. For a device with a cloud id above 0, the cloud binding is
			// also removed, or queued for later when there is no network.
			if(which==DialogInterface.BUTTON_POSITIVE){
				if(selectDevice!=null){
					DataService service = new DataService(MainActivity.this);
					service.deleteDevice(selectDevice.getDeviceId());
					service.deleteTemporaryDevice(selectDevice.getDeviceId());
					synchronized(deviceList){
						// selectIndex was fixed at long-press time. The list is only safe to index
						// this way if nothing has reloaded it since.
						deviceList.remove(selectIndex);
					}
					listAdapter.notifyDataSetChanged();
					
					// A cloud id of 0 or less means the device was never bound in the cloud, so
					// the local removal is enough.
					if(selectDevice.getRemoteDeviceId()>0){
						if(NetworkChecker.isNetworkConnected(MainActivity.this))
							deleteRemoteDevice();	
						else{
							saveLocalDelete();
						}
					}
					else
					   MyToast.popToast(MainActivity.this,"设备已经删除");
				}
			}
		}
    };
    // Unbinds the selected device in the cloud under the stored subDomain, or Config.SUBDOMAIN
    // when none is saved. If the call fails, the id goes to the pending-delete record, so the user
    // still sees the device as deleted.
    private void deleteRemoteDevice(){
    	showProgressDialog();
    	String subDomain=PreferencesUtils.getString(this, "subDomain", Config.SUBDOMAIN);
    	Log.e("SSSSSS", "=========="+selectDevice.getRemoteDeviceId());
    	AC.bindMgr().unbindDevice(subDomain, selectDevice.getRemoteDeviceId(), new VoidCallback(){
			@Override
			public void success() {
				if(progressDialog!=null) progressDialog.dismiss();
				MyToast.popToast(MainActivity.this,"设备已经删除");
				Log.e("SSSSSS", "===222222=====aaaa==");
			}
			@Override
			public void error(ACException e) {
				if(progressDialog!=null) progressDialog.dismiss();
				saveLocalDelete();
				Log.e("SSSSSS", "===1111111=====aaaa==");
			}
    	});
    }
    // Appends the selected device's cloud id to the comma-separated pending-delete string. An
    // empty record gives "12"; adding 35 then gives "12,35".
    private void saveLocalDelete(){
    	String temp=ShareMessage.readLocalDelete(this);
		if(temp==null||temp.length()<1)
			temp=selectDevice.getRemoteDeviceId()+"";
		else
			temp+=","+selectDevice.getRemoteDeviceId();
		Log.e("ddddd", "----------------"+temp);
		ShareMessage.saveLocalDelete(this,temp);
		MyToast.popToast(MainActivity.this,"设备已经删除");
    }
    private void startMessageService(){
    	// The UDP listener is created here, so that stopServices can close it at once, and listens
    	// on listenPort off the UI thread. If opening the port fails the exception is dropped.
    	final UDPMessageService service=new UDPMessageService(listenPort,UDP_BROADCAST_ACTION);
    	// Kept in the field so that stopServices can close the socket and release the port on
    	// pause.
    	messageService=service;
    	new Thread(){
    		@Override
    		public void run() {
    			try{
    		       service.start();
    			}catch (Exception e) {
				}
    		}
    	}.start();
    }
    // Runs on the UI thread through the UDP receiver. A message whose id matches a saved device
    // marks it locally reachable and records its sender IP.
    private void updateDeviceListState(String sourceIp,String data){
    	// the device id occupies characters 4..15 of the message
    	if(sourceIp==null||data==null||data.length()<16) return;
    	String deviceId=data.substring(4, 16);
    	int i=0;
    	
    	synchronized(deviceList){
    	for(i=0;i<deviceList.size();i++){	
    		if(deviceList.get(i).getDeviceId().equals(deviceId)){
    			deviceList.get(i).setIpAddress(sourceIp);    			
    				// State 2 is the UDP-seen state. Refreshing currentTime keeps the check timer
    				// from expiring it for the next 9 seconds.
    				deviceList.get(i).setState(2);
    				deviceList.get(i).setLocal(1);
    			deviceList.get(i).setCurrentTime(System.currentTimeMillis());
    				oldList.clear();
    				oldList.addAll(deviceList);
    				listAdapter.notifyDataSetChanged();
    			break;
    		}
    	}
    	}
    }

    
    // Starts after 100 ms, then runs every 5 s on the timer thread. It checks for device access
    // points in range and, when any network is up, also polls cloud status.
    private void startTimerService(){
    	timer=new Timer();
    	timer.schedule(new TimerTask() {
			@Override
			public void run() {
				getLocalAP();
				if(NetworkChecker.isNetworkConnected(MainActivity.this)){
				   getRemoteDeviceData();			
			    }
			}
		}, 100, 5*1000);
    }
    
    // Expires stale devices. The first run is at 3 s, then every 5 s. A device last refreshed at
    // t=0 and checked at t=10 s is 10000 ms old, which is over 9000, so it drops to state 0 and
    // local 0.
    private void startCheckTimer(){
    	checkTimer=new Timer();
    	checkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				int k=0;
				synchronized(deviceList){
				for(int i=0;i<deviceList.size();i++){
					if(System.currentTimeMillis()-deviceList.get(i).getCurrentTime()>9000){
						deviceList.get(i).setState(0);
						deviceList.get(i).setLocal(0);
						k++;					
					}
				}
				}
				// k counts every stale device, including ones already at 0, so the redraw may be
				// posted when nothing changed.
				if(k>0){
					Message message=new Message();
					message.what=4000;
					handler.sendMessage(message);
				}
			}
		}, 3000, 5*1000);
    }
    
    // Starts after 5 s, then every 10 s. It sends the fixed "/S00\n" command through the remote
    // service to each device that is online only through the cloud (state 3) and has a cloud id.
    private void startSendTimer(){
    	sendTimer=new Timer();
    	sendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized(deviceList){
				for(int i=0;i<deviceList.size();i++){
					if(deviceList.get(i).getState()==3&&deviceList.get(i).getRemoteDeviceId()>0&&remoteService!=null){
						remoteService.sendMessageRemote(deviceList.get(i).getRemoteDeviceId(),"/S00\n");
					}
				}
				}
			}
		}, 5*1000, 10*1000);
    }
    // Runs immediately and then every 5 s. The 10 calls to addRemoteDeviceAll happen at 0, 5, … 45
    // s. The 11th tick, at 50 s, cancels the timer. The timer is not tied to onPause.
    private void startRemoteTimer(){
    	remoteTimer=new Timer();
    	remoteTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				addTime++;
				if(addTime<=10){
				   remoteService.addRemoteDeviceAll();
				}else{
					remoteTimer.cancel();
					remoteTimer=null;
				}
			}
    	}, 0, 5*1000);
    }
    
    
    
    // Registered without a handler, so onReceive runs on the main thread and may redraw the list
    // directly.
    private void registerUdpBroadcastReceiver(){
    	udpBroadcastReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String sourceIp=intent.getStringExtra("address");
				String data=intent.getStringExtra("message");
				updateDeviceListState(sourceIp,data);  
			}
    	};
	    IntentFilter intentFilter=new IntentFilter();
	    intentFilter.addAction(UDP_BROADCAST_ACTION);
	    registerReceiver(udpBroadcastReceiver,intentFilter);
    }
	
    // Any network change makes every device unknown again: state 0, local 0. Their timestamps are
    // reset to now, so the check timer waits a full 9 s before touching them. The other sources
    // can set them online again in the meantime.
    private void registerNetStateBroadcastReceiver(){
    	netStateBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				networkState=intent.getIntExtra("net_state",0);
				synchronized(deviceList){
				for(int i=0;i<deviceList.size();i++){
					deviceList.get(i).setState(0);
					deviceList.get(i).setLocal(0);
					deviceList.get(i).setCurrentTime(System.currentTimeMillis());
				}
				}
				oldList.clear();
				oldList.addAll(deviceList);
				listAdapter.notifyDataSetChanged();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NETCHANGED);
		registerReceiver(netStateBroadcastReceiver, intentFilter);
    }
   
   
    
    
    // The progress dialog opens before the database read and closes on completion or cancel. The
    // list is only replaced in onPostExecute, on the UI thread.
    private class RemoteTask extends AsyncTask<String, String, List<Devices>> {
    	@Override
		protected void onPreExecute() {
			showProgressDialog();
			super.onPreExecute();
		}
    	@Override
		protected List<Devices> doInBackground(String...params) {
		   return getLocalDeviceData();
		}
		@Override
		protected void onPostExecute(List<Devices> result) {
			if(progressDialog!=null) progressDialog.dismiss();
			resultProcess(result);
		}
	
		@Override
		protected void onCancelled() {
			if(progressDialog!=null) progressDialog.dismiss();
			super.onCancelled();
		}
    }

    private List<Devices> getLocalDeviceData() {
		DataService dataService=new DataService(this);
		return dataService.getDeviceList();
	}
    // Asks the cloud for the user's bound devices and their status. The callback does nothing
    // unless both the cloud list and the local list are non-empty.
    public void getRemoteDeviceData(){
		    bindMgr.listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>(){
				@Override
				public void success(List<ACUserDevice> remoteList) {
					if(remoteList!=null&&remoteList.size()>=1&&deviceList!=null&&deviceList.size()>=1){
						int n=0;
					   synchronized(deviceList){
					   for(int i=0;i<remoteList.size();i++){
						   for(int k=0;k<deviceList.size();k++){
							   
							   // The cloud id has its "0000" suffix removed before it is compared
							   // with the local id. Only cloud status 1 or 3 marks the device
							   // online.
							   if(deviceList.get(k).getDeviceId().equals(remoteList.get(i).getPhysicalDeviceId().replaceFirst("0000$", ""))&&(remoteList.get(i).getStatus()==1||remoteList.get(i).getStatus()==3)){
								   // A device already seen over UDP (state 2) keeps that state.
								   // Only other devices are raised to 3 and refreshed, and n
								   // counts those for the redraw message.
								   if(deviceList.get(k).getState()!=2){
								      deviceList.get(k).setState(3);
								      deviceList.get(k).setCurrentTime(System.currentTimeMillis());
								      n++;
								   }
								   break;
							   }
						   }
					   }
					   }
					   if(n>0){
						    Message message=new Message();
							message.what=4000;
							handler.sendMessage(message);
					   }
					}
				}
				@Override
				public void error(ACException e) {
				}
	    	});
	}
  
    /***********************************************************************************************************
	 * 处理异步获取获得数据并给列表赋值
	 *********************************************************************************************************/
	private void resultProcess(List<Devices> result) {
		// A null result leaves the current list untouched. For each loaded device, a matching id
		// in oldList copies back the last known IP and state. Without this, a reload would show
		// every device offline until the next scan or UDP packet.
		if(result!=null){
			if(oldList!=null&&oldList.size()>0){
				for(int i=0;i<result.size();i++){
					for(int k=0;k<oldList.size();k++){
						if(oldList.get(k).getDeviceId().equals(result.get(i).getDeviceId())){
							result.get(i).setIpAddress(oldList.get(k).getIpAddress());
							result.get(i).setState(oldList.get(k).getState());
						}
					}
				    // Restamping on reload gives each device a full 9 s before the check timer can
				    // expire it.
				    result.get(i).setCurrentTime(System.currentTimeMillis());
				}
			}
			// The contents are replaced in place because the adapter holds this same list object.
			synchronized(deviceList){
				deviceList.clear();
				deviceList.addAll(result);
			}
			listAdapter.notifyDataSetChanged();
			oldList.clear();
			oldList.addAll(deviceList);
		}
	}
    
    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {

	}
	
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position is shifted by one because of the header view. State 0 refuses, state 1 first
		// joins the device's own WiFi network, and any other state opens the controller directly.
		// The header itself has no device.
		if(position<1) return;
		Devices dev=deviceList.get(position-1);
		if(dev.getState()==0){
			MyToast.popToast(this,"设备离线不能操作");
		}else if(dev.getState()==1){
    		     if(dev.getSsid()!=null&&dev.getSsid().length()>=1){
    		     // Joining the device's access point uses WPA and apPassword. A true return only
    		     // means the request was accepted; checkTimeOut then waits for the connection.
    		     boolean rs=wifiUtil.connectWifi(dev.getSsid(), apPassword,WifiUtil.WifiCipherType.WIFICIPHER_WPA);
    		     if(rs){
    		    	 timeout=0;
    		    	 check=0;
    		    	 showProgressDialog();
    		    	 checkTimeOut(dev);
    		     }else{
    		    	 MyToast.popToast(this,"处理失败，请重试！");
    		     }
    		     }else{
    		    	 MyToast.popToast(this,"设备参数异常！");
    		     }
    		}else{
    			openDeviceController(dev);
    		}
	}
	
	// Polls on a fresh thread each round and reports through the handler. The check counter is
	// shared across rounds: with WiFi active, the 10th active round sends 1000 and opens the
	// controller, after about 9 s if every round is active. With WiFi inactive, each round sleeps
	// 2 s, and the 15th inactive round sends 2000 for a timeout, after about 28 s. Any exception
	// sends 3000.
	private void checkTimeOut(final Devices dev){
		new Thread(){
			public void run() {
				try{
					if(NetworkChecker.isWiFiActive(MainActivity.this)){
						check++;
						if(check<10){
						   sleep(1000);
						   checkTimeOut(dev);
						}else{
							Message message=new Message();
							message.what=1000;
							message.obj=dev;
							handler.sendMessage(message);
						}
					}else{
						timeout++;
						if(timeout==15){
							Message message=new Message();
							message.what=2000;
							handler.sendMessage(message);
						}else{
							sleep(2000);
					    	checkTimeOut(dev);
						}
					}
				 }
				 catch(Exception e){
					 // An interrupted sleep or any other exception in the round ends up here.
					 Message message=new Message();
					 message.what=3000;
					 handler.sendMessage(message);
				 }
			}
		}.start();
	}
    
   // Created in a field initializer, so it is bound to the main looper. It is the way timer
   // threads, poll threads and callbacks reach the views. 1000 opens the controller for msg.obj,
   // 2000 and 3000 close the dialog with an error toast, and 4000 redraws.
   @SuppressLint("HandlerLeak")
   private Handler handler=new Handler(){
	 public void handleMessage(Message msg){
		switch(msg.what){
		   case 1000:
			   if(progressDialog!=null) progressDialog.dismiss();
			   Devices dev=(Devices)msg.obj;
			   openDeviceController(dev);
			   break;
		   case 2000:
			   if(progressDialog!=null) progressDialog.dismiss();
			   MyToast.popToast(MainActivity.this,"处理超时，请重试！");
			   break;
		   case 3000:
			   if(progressDialog!=null) progressDialog.dismiss();
			   MyToast.popToast(MainActivity.this,"处理失败，请重试！");
			   break;
		   // The snapshot is taken when the list is drawn, so oldList matches what the user last
		   // saw.
		   case 4000:
			   oldList.clear();
			   oldList.addAll(deviceList);
			   listAdapter.notifyDataSetChanged();
			   break;
		  }
	   }
   };
	
   	// Passes the device and the phone's remembered WiFi name to the controller screen.
   	private void openDeviceController(Devices dev) {
	   	Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device", dev);
		intent.putExtras(bundle);
		intent.putExtra("current_wifi", currWifi);
		intent.setClass(MainActivity.this, ControllActivity.class);
		startActivity(intent);
	}
	
    // Runs on the timer thread. A device whose SSID is in the latest scan, or is the network the
    // phone is on now, gets its timestamp refreshed. A device at state 0 is raised to 1, meaning
    // reachable by joining its access point. A null scan result changes nothing.
    private void getLocalAP(){
    	List<ScanResult> wifiList=wifiUtil.getWifiResult();
    	if(wifiList!=null){
    	    String current=wifiUtil.getSSID();
    	    if(current!=null){
    	       current=current.replace("\"", "");
    	    }
    		macList="";
    		int i;
    		// Each SSID is prefixed with a comma, and the list gets a closing one below, so a whole
    		// ",SSID," is the found test below and a longer SSID holding the device's does not match.
    		for(i=0;i<wifiList.size();i++){
    			macList+=","+wifiList.get(i).SSID.replace("\"", "");
    		}
    		macList+=",";
    		int k=0;
    		synchronized(deviceList){
    		for(i=0;i<deviceList.size();i++){
    			if(deviceList.get(i).getSsid()!=null){
    			      // Matching is on whole entries: with scan list ",UMD_01,Home,", a device
    			      // SSID "UMD_0" looks for ",UMD_0," and is not found.
    			      if(macList.indexOf(","+deviceList.get(i).getSsid()+",")>=0||(deviceList.get(i).getSsid().equals(current))){
    				    deviceList.get(i).setCurrentTime(System.currentTimeMillis());
    				    if(deviceList.get(i).getState()==0){
    					   deviceList.get(i).setState(1);
    					   k++;
    				    }
    			      }
    			}
    		}
    		}
    		if(k>0){
    			Message message=new Message();
    			message.what=4000;
    			handler.sendMessage(message);
    		}
    	}
    	
    }
    
	// A first Back press shows a toast and records the time. A second press within 2000 ms stops
	// NetStateService, the screen's timers and receivers, and exits through SystemManager. Other
	// keys use the default handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
    	if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
	      if (System.currentTimeMillis() - exitTime > 2000){
			   MyToast.popToast(this,"再按一次退出程序");
			   exitTime = System.currentTimeMillis();
	      } else {
			   Intent intent=new Intent(this,NetStateService.class);
			   stopService(intent);
			   stopServices();
			   sysManager.exit();
		  }
			back = true;
	    }else{
		   back = super.onKeyDown(keyCode, event);
	    }
		return back;
	}
	// Both receivers are registered before the UDP listener and timers start, so their first
	// broadcasts have somewhere to go.
	private void startServices(){
		registerUdpBroadcastReceiver();
	    registerNetStateBroadcastReceiver();
		startMessageService();
		startTimerService();
		startCheckTimer();
		startSendTimer();	
    }
    
    // Each resource is nulled after release, so calling this from both onPause and the Back-exit
    // path is harmless. An exception ends the remaining steps without a report.
    private void stopServices(){
	  try{
		if(messageService!=null){
			messageService.close();
			messageService=null;
		}
		if(timer!=null){
		   timer.cancel();
		   timer=null;
		}
		if(checkTimer!=null){
		   checkTimer.cancel();
		   checkTimer=null;
		}
		
		if(sendTimer!=null){
		   sendTimer.cancel();
		   sendTimer=null;
		}
		
		if(netStateBroadcastReceiver!=null){
			unregisterReceiver(netStateBroadcastReceiver);
			netStateBroadcastReceiver=null;
		}
		
		if(udpBroadcastReceiver!=null){
			unregisterReceiver(udpBroadcastReceiver);
			udpBroadcastReceiver=null;
		}
	  }catch (Exception e) {
	  }
    }
    @Override
	protected void onResume() {
		super.onResume();
		// If the phone is on no WiFi but an SSID was recorded earlier, it asks WifiUtil to rejoin
		// that network before the listeners start.
		if(wifiUtil.getSSID()==null&&currWifi!=null&&currWifi.length()>0){
			Log.e("yyyyy", "reconnect to:"+currWifi);
			wifiUtil.connectExistingWifi(currWifi);
		}  
	    startServices();
	}
    
	// Stops all status sources while the screen is hidden. onResume starts fresh ones.
	@Override
	protected void onPause() {
		super.onPause();
		stopServices();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	 
	 
	 // Returns 1 for landscape and 0 for portrait or any other orientation.
	 private int screenChange()
	 {
	  int result=0;
	  Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
	  int ori = mConfiguration.orientation; //获取屏幕方向
	  if (ori == Configuration.ORIENTATION_LANDSCAPE)
	  {//横屏
		  result =1;
	  }else if (ori == Configuration.ORIENTATION_PORTRAIT)
	  {//竖屏
		  result =0;
	  }
	  return result;
	 }
	 
	 // Indeterminate and cancelable. Each call replaces the field, so handlers dismiss only the
	 // most recent dialog.
	 private void showProgressDialog() {
		  progressDialog = ProgressDialog.show(this, null, "处理中...", true, true);
	 }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("WWWWWW", "requestCode:"+requestCode+",resultCode:"+resultCode);
        // Only the result code is checked; the request code is ignored. RESULT_FIRST_USER carries
        // deviceId and newName. The first list entry with that id is renamed in memory and the
        // list redrawn. Other result codes change nothing.
        switch (resultCode){
            case RESULT_FIRST_USER:{
                String deviceId=data.getStringExtra("deviceId");
                String newName=data.getStringExtra("newName");
                for(int i=0;i<deviceList.size();i++){
    				if(deviceList.get(i).getDeviceId().equals(deviceId)){
    					deviceList.get(i).setDeviceName(newName);
    					break;
    				}
    			}
                listAdapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }

	}

}
