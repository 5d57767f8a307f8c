/*
 * Watches connectivity changes while the service exists and rebroadcasts a simplified state
 * through the application: action "NET-STATE-CHANGED" with int extra net_state, where 0 means no
 * usable network, 1 means another network type and 2 means Wi-Fi. The receiver is registered in
 * onCreate and unregistered in onDestroy, and binding returns null.
 */
package com.belrinix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import com.belrinix.application.MainApplication;

public class NetStateService extends Service
{
	private Context context;
	private String NETCHANGED="NET-STATE-CHANGED";
	private NetworkInfo  info;
	private ConnectivityManager connectivityManager;
	/**
	 * Recomputed from scratch on every connectivity broadcast; the previous value is never used.
	 */
	private int state=0;//无网络:0 其他网络:1 WiFi：2
	
	BroadcastReceiver netStateBroadcastReceiver = new BroadcastReceiver() 
    {  
        @Override  
        public void onReceive(Context context, Intent intent) 
        {  
            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) 
            {  
               
                Log.e("mark","网络状态已经改变");  
                connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
                info = connectivityManager.getActiveNetworkInfo();  
                // A null active network and an unavailable one are both reported as 0.
                if(info != null && info.isAvailable()) 
                {  
                   state=1;
                   String name = info.getTypeName();
                   // Compares the type name case-insensitively, so "WIFI" yields 2 and "MOBILE"
                   // stays 1.
                   if (name.toLowerCase().equals("wifi")) 
                   {
        					    state=2;
        				}
                   Log.e("mark","当前网络名称：" + name);
                }
                else 
                {  
                   Log.e("mark","没有可用网络");
                   state=0;
                }
                Intent bintent=new Intent(NETCHANGED);
                bintent.putExtra("net_state", state);
                // Sent through the application context to any receiver registered for this action,
                // even when the state has not changed.
                MainApplication.getInstance().sendBroadcast(bintent);
            }  
        }  
    };  
    
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;

	}
    
    public void onCreate() {  
        context = this;  
        IntentFilter mFilter = new IntentFilter();  
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
        registerReceiver(netStateBroadcastReceiver,mFilter);  
        super.onCreate();  
    }  
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		unregisterReceiver(netStateBroadcastReceiver);
		
	}

    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) 
    {  
        return super.onStartCommand(intent, flags, startId);  
    }  
    
    
}
