/*
 * Shows nearby Wi-Fi access points whose SSID starts with "UMD_" and lets the user join one with a
 * fixed password before moving on to AddDeviceActivity. While the activity is resumed, a repeating
 * Timer posts message 1001 to the handler, which starts a scan thread that posts its results back
 * as 1000 for filtering into the adapter's list. Tapping an item checks the derived MAC against
 * DataService, then worker threads connect and poll once a second, reporting 2000 (joined), 3000
 * (failure) or 4000 (timeout) to the handler. The isSelected flag suppresses rescans during a
 * selection, and onResume starts the timer while onPause cancels it.
 */
package com.belrinix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrinix.adapter.WifiListAdapter;
import com.belrinix.application.Config;
import com.belrinix.application.SystemManager;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.MacUtil;
import com.belrinix.utils.MyToast;
import com.belrinix.utils.NetworkChecker;
import com.belrinix.utils.WifiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiListActivity extends Activity implements AdapterView.OnItemClickListener 
{
	private Button but_back;//返回
	private Button but_menu;//菜单
	private TextView txt_title;//title
	private View loading;//等待

	private LinearLayout layout_loading;//加载中

	private WifiUtil wifiUtil;
	private WifiManager  wifiManager;//wifi管理者
	/**
	 * The adapter is built on this exact list object, so it is only cleared and refilled in place,
	 * never reassigned, and notifyDataSetChanged then shows the new contents.
	 */
	private List<ScanResult> wifiList=new ArrayList<ScanResult>();//wifi热点列表
	private WifiListAdapter listAdapter;//wifi列表适配器
	private ListView listView;
	private ProgressDialog progressDialog = null;
	
	private String apPassword=Config.apPassword;//初始密码
	private String wifi_ssid=null;//家里ssid
	private String device_ssid=null;//设备ssid
	private String device_mac=null;// 设备MAC
	/**
	 * Counts one-second polls in checkTimeOut: selectProcess resets it to 0, the values 20 and 40
	 * trigger a reconnect, and 60 ends the attempt.
	 */
	private int timeout=0;//超时计数（秒）

	private DataService dataService;
	private boolean isChecked=false;//是否正在查询连接状态
	/**
	 * Set by selectProcess and cleared by the 3000/4000 handlers and onResume; while it is true,
	 * timer ticks do not start scans.
	 */
	private boolean isSelected=false;//是否正在选择连接WiFi
	private Timer searchTimer=null;//搜索WiFi定时器
	
	private View.OnClickListener button_back_click=new View.OnClickListener(){

		@Override
		public void onClick(View v) 
		{
			finish();
		}
		
	};


	
	/**
	 * Background threads and the timer only post message codes here, so every view change and
	 * toast runs on the UI thread that created the handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			
			   case 1000:{//搜索wifi热点
				      txt_title.setVisibility(View.VISIBLE);
				        layout_loading.setVisibility(View.GONE);
		               @SuppressWarnings("unchecked")
		               List<ScanResult> templist=(List<ScanResult>)msg.obj;
		               updateWifiList(templist);
		               break;
	              }

			  // Each tick hides the title and shows the loading view before scanning; the 1000
			  // case reverses this when results arrive.
			  case 1001:{//重新搜索wifi热点
				      if(!isSelected)//非选择热点过程
				      {
				    	  txt_title.setVisibility(View.GONE);
				          layout_loading.setVisibility(View.VISIBLE);		    	  
				    	  searchWifi();
				      }
		              break;
	               }
			  // The home SSID is forwarded only when it has more than one character; the device
			  // SSID and MAC are always sent.
			  case 2000:{//连接AP热点
				       if(progressDialog!=null)progressDialog.dismiss();
				       Log.e("!!!!!!", "============================"+wifi_ssid+","+device_ssid);
					      Intent intent = new Intent();
					      if (wifi_ssid!=null && wifi_ssid.length() > 1) {
								intent.putExtra("wifi_ssid", wifi_ssid);
						  }
					      intent.putExtra("device_ssid", device_ssid);
					      intent.putExtra("device_mac", device_mac);
					      intent.setClass(WifiListActivity.this, AddDeviceActivity.class);  
					      startActivity(intent);

				      break;
				      }//连接AP热点
			  // Clearing isSelected lets the next timer tick resume scanning, so the user can pick
			  // again.
			  case 3000:{//连接AP热点时 处理失败
				      if(progressDialog!=null)progressDialog.dismiss();
				      isSelected=false;
		              MyToast.popToast(WifiListActivity.this, "处理失败，请重试！");
				      break;
				      }
			  case 4000:{//连接AP热点时 处理超时
				      if(progressDialog!=null)progressDialog.dismiss();
				      isSelected=false;
		              MyToast.popToast(WifiListActivity.this, "处理超时，请重试！");
				      break;
				      }
			}
			
		}
		
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi);
		SystemManager.getInstance().add(this);

		but_back=(Button)findViewById(R.id.but_back);
		txt_title=(TextView)findViewById(R.id.txt_title);
		layout_loading=(LinearLayout) findViewById(R.id.layout_loading);
		but_back.setOnClickListener(button_back_click);
		listView=(ListView)findViewById(R.id.listView);						 
		listView.setOnItemClickListener(this);

		listAdapter=new WifiListAdapter(this, wifiList);
		listView.setAdapter(listAdapter);		
		wifiUtil=new WifiUtil(this);
		txt_title.setVisibility(View.GONE);
		layout_loading.setVisibility(View.VISIBLE);

		getCurrentWifi();
		
		dataService=new DataService(this);
	}
	
	/**
	 * Looks up the current SSID only if none is known yet, trying WifiUtil first and then
	 * NetworkChecker, drops the invalid values "0x"/"ox", and strips quotes, so "\"Home\"" becomes
	 * Home.
	 */
	private void getCurrentWifi() 
	{
		if (wifi_ssid == null || wifi_ssid.length()<1) {
			wifi_ssid = wifiUtil.getSSID();
			if (wifi_ssid == null) {
				WifiInfo wifiInfo = NetworkChecker.getWifiInfo(this);
				if (wifiInfo != null) {
					wifi_ssid = wifiInfo.getSSID();
				}
			}
			if (wifi_ssid != null) { // 过滤无效的0x值
				String temp = wifi_ssid.toLowerCase();
				if (temp.equals("0x") || temp.equals("ox")) {
					wifi_ssid = null;
				}
			}
		}

		if (wifi_ssid != null) {
			wifi_ssid = wifi_ssid.replace("\"", "");
		}
		Log.e("ssssssssss", "wifi_ssid:-------------" + wifi_ssid);

	}

	//搜索WiFi 热点
		private void searchWifi()
		{
         //异步
			new Thread()
			   {  
				public void run(){
					List<ScanResult> templist;

				    try {
				    	 // Each scan waits two seconds before reading results; if it throws, no
				    	 // 1000 message is sent and the list keeps its previous contents until the
				    	 // next tick.
				    	 sleep(2000);//等待2秒后搜索
				    	 templist=wifiUtil.getScanResult();//搜索WiFi
						 Message message=new Message();
		                 message.obj=templist;
		                 message.what=1000;
		                 handler.sendMessage(message);	
				   } catch (Exception e) {
					    Log.e("@@@@@@@@@", "searchWifi  false!!!!!!!!"+e.getMessage());
				}
					                
				
				}
			}.start();
				
		}

		//定时搜索WiFi 热点
		private void researchWifi()
		{
	           // Zero delay and a 6000 ms period; every resume creates a new Timer, which onPause
	           // cancels.
	           searchTimer = new Timer();
	   		   searchTimer.schedule(new TimerTask() {
	   			   public void run() {
	                     Message message=new Message();
	                     message.what=1001;
	                     handler.sendMessage(message);	
	             }
	          },0, 6000);//立即开始，6秒一次反复执行
		}

	  //连接选中的AP热点
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    {
		     // Removes colons before MacUtil.MacChange, e.g. "aa:bb:cc:dd:ee:ff" becomes
		     // "aabbccddeeff"; the result is upper-cased and compared with stored devices.
		     String bssid=wifiList.get(position).BSSID.replace(":", "");
		     device_mac=MacUtil.MacChange(bssid).toUpperCase().trim();
		     Log.e("dd", "TTTTTTTTTTTTTT:"+device_mac);
		     //--检查设备是否可以添加------------------------------------------------------
			 if(dataService.isDeviceExist(device_mac))
			 {
		              MyToast.popToast(WifiListActivity.this, "设备已存在，删除后才可添加！"); 
		     }
			 else//设备可以添加
			 {
		         showProgressDialog();
		         selectProcess(position);
			 }
	 }

	private void selectProcess(final int position) {
		// Taken here on the UI thread, before a scan tick can refill the list.
		final ScanResult selected=wifiList.get(position);
		isSelected=true;//进入选择过程

		new Thread() {
			public void run() {
				try {
					    timeout=0;//从头开始计时

					    device_ssid=selected.SSID;//设备名称
					    // If the phone is already on the device's own AP, there is no separate
					    // home network to pass on, so the home SSID is cleared.
					    if(wifi_ssid!=null && wifi_ssid.equals(device_ssid))wifi_ssid=null;//过滤相同的WiFi ssid
                        Log.e("ssssssssss", "sssid:-------------" + device_ssid);
				
                        
	    				isChecked=true;//连接前赋值
	    				// Uses Config.apPassword with WPA; true starts polling, while false or any
	    				// exception reports 3000.
	    				boolean rs=wifiUtil.connectWifi(device_ssid,apPassword,WifiUtil.WifiCipherType.WIFICIPHER_WPA);
                        Log.e("@@@@@@@@@", "rs!!!!!!!!==============="+rs); 
	    				if(rs)//连接AP 成功
	    				{
	    					   checkTimeOut();//检查连接状态+超时
	    				}
	    				else//连接AP 失败
	                    { 
	                     Message message=new Message();
	                     message.what=3000;
	                     handler.sendMessage(message);	
		                }
						                   
				} catch (Exception e) {
					 Log.e("@@@@@@@@@", "position false!!!!!!!!"+e.getMessage());
	                     Message message=new Message();
	                     message.what=3000;
	                     handler.sendMessage(message);	
				}
			}
		}.start();

	}

	/**
	 * 连接AP热点 检查超时连接状态
	 */
	private void checkTimeOut() {

		// Each call runs one thread that sleeps a second and checks once; on failure it calls
		// checkTimeOut again, so polling is a chain of short threads rather than a loop.
		new Thread() {
			public void run() {
				try {
					Log.e("@@@@@@@@@", "check-----------" + timeout);
					sleep(1000);//检查频度 1秒
                    Log.e("888888--", wifiUtil.getSSID() + "," + wifiUtil.getWifiStatus() + "," + NetworkChecker.isWiFiActive(WifiListActivity.this));

					// Still on another Wi-Fi counts as not yet joined, like no Wi-Fi at all.
					if (wifiUtil.getWifiStatus()&&NetworkChecker.isWiFiActive(WifiListActivity.this)
							&&wifiUtil.getSSID().replace("\"", "").equals(device_ssid))//AP热点网络连接成功，热点名称相同
					{
						Log.e("999999999999--", "===" + wifiUtil.getSSID() + "," + device_ssid);
						Log.e("@@@@@@@@@", "========================21111===");

						 Message message = new Message();
						 message.what = 2000;
						 handler.sendMessage(message);
					} 
					else//AP热点网络连接失败
					{
						timeout+=1;
						// Because timeout rises by exactly one per check, the 60th failed check
						// (about a minute) sends 4000 and ends the chain.
						if (timeout == 60)// 倒计时1分钟 失败
						{
							 Message message = new Message();
							 message.what = 4000;
							 handler.sendMessage(message);
						} 
						else//循环
						{
							// Re-issues the connect at checks 20 and 40 and ignores its result;
							// polling continues either way.
							if(timeout==20|| timeout==40)//20秒重连一次
							{
								 wifiUtil.connectWifi(device_ssid,apPassword,WifiUtil.WifiCipherType.WIFICIPHER_WPA);			
							}
							checkTimeOut();//递归检查热点连接
						}
					}

				} catch (Exception e) {
					// Any exception during a check, including from the SSID lookup, ends the chain
					// with 3000.
					Log.e("@@@@@@@@@", "check false!!!!!!!!" + e.getMessage());
					Message message = new Message();
					message.what = 3000;
					handler.sendMessage(message);
				}
			}
		}.start();

	}
		
	//加载动画
	private void showProgressDialog()
	{ 
		// Indeterminate and cancelable by the user; the 2000, 3000 and 4000 handlers dismiss it.
		progressDialog = ProgressDialog.show(this,null,"处理中...", true, true); 		
	}


	//过滤WiFi列表
	private void updateWifiList(List<ScanResult> list)
	{
		// A null or empty scan leaves the shown list unchanged rather than blanking it.
		if(list!=null && list.size()>0)
		{
		     List<ScanResult> tempList=new ArrayList<ScanResult>();
		     for(int i=0;i<list.size();i++)
		     {
		          // indexOf == 0 keeps only SSIDs starting with "UMD_", case-sensitively, e.g.
		          // "UMD_12" is kept and "xUMD_" or "umd_1" are dropped.
		          if(list.get(i).SSID.indexOf("UMD_")==0)
		    	 {
		    		 tempList.add(list.get(i));
		    	 }
		     }
		     wifiList.clear();
		     wifiList.addAll(tempList);
		     listAdapter.notifyDataSetChanged();
		
	    }
		
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Starts from an empty list and reset flags, so returning from AddDeviceActivity allows a
		// fresh selection, then restarts periodic scanning.
		wifiList.clear();
        listAdapter.notifyDataSetChanged();
        isChecked=false;
        isSelected=false;
        researchWifi();//开启定时刷新
	}


	@Override
	protected void onPause() 
	{
		super.onPause();
		isChecked=false;
		 // A cancelled Timer cannot be reused, so the field is nulled and researchWifi builds a
		 // new one on the next resume.
		 if(searchTimer!=null)
		 {
			  searchTimer.cancel() ;
			  searchTimer=null;
			  Log.e("!!!!!!", "searchTimer cancel============================");
		 }
	}

}
