/*
 * Shows Wi-Fi scan results as list rows that hold only the network SSID. Row count and items come
 * from the list passed to the constructor, and a null list gives zero rows.
 */
package com.belrinix.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrinix.main.R;

import java.util.List;

public class WifiListAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private Context context;
	private List<ScanResult> wifiList;
	public WifiListAdapter(Context context,List<ScanResult> wifiList){
		layoutInflater=LayoutInflater.from(context);
		this.context=context;
		this.wifiList=wifiList;
	}
	public int getCount() {
		return wifiList==null?0:wifiList.size();
	}

	public Object getItem(int position) {
		return wifiList!=null?wifiList.get(position):null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new row is inflated on each call. The holder is not
		// attached to the view.
		View view=layoutInflater.inflate(R.layout.wifi_list_item, null);
		ViewHolder holder=new ViewHolder();
		holder.txt_name=(TextView) view.findViewById(R.id.txt_name);
		// Every occurrence of "UMD" in the SSID is replaced with "ZGL" for display only. The
		// ScanResult itself keeps its original SSID.
		holder.txt_name.setText(wifiList.get(position).SSID.replace("UMD", "ZGL"));
		return view;
	}
	private static class ViewHolder{
		private TextView txt_name;
	}
}
