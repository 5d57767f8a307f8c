/*
 * Binds a list of Devices to list rows. Each row shows a picture chosen by the device model, a
 * type label chosen by the device type, the device name, and a state icon chosen by the state. Row
 * count and items come straight from the list given to the constructor. getView turns each numeric
 * field into a resource or label by indexing the fixed arrays below.
 */
package com.belrinix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinix.base.Devices;
import com.belrinix.main.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private Context context;
	private List<Devices> deviceList;
	/**
	 * getView indexes this directly with getDeviceType, so types must be 0 to 5. Any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String[] typeArr= {"智能晾衣机","智能晾衣机","智能晾衣机","智能晾衣机","智能晾衣机","智能晾衣机"};
	/**
	 * getView indexes this with getState, so valid states are 0 to 3.
	 */
	private int[] stateArr={R.drawable.img_state0,R.drawable.img_state1,R.drawable.img_state2,R.drawable.img_state3};
	/**
	 * getView indexes this with getDeviceModel, so valid models are 0 to 4. Indexes 0 and 1 give
	 * the same drawable.
	 */
	private int[] pictureArr={R.drawable.m01,R.drawable.m01,R.drawable.m02,R.drawable.m03,R.drawable.m04};
	public DeviceListAdapter(Context context,List<Devices> deviceList){
		layoutInflater=LayoutInflater.from(context);
		this.context=context;
		this.deviceList=deviceList;
	}
	public int getCount() {
		// A null list reports zero rows, so getView is never asked for a position.
		return deviceList==null?0:deviceList.size();
	}

	public Object getItem(int position) {
		return deviceList!=null?deviceList.get(position):null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored. The holder is not
		// stored on the view, so it is not reused.
		View view=layoutInflater.inflate(R.layout.device_list_item, null);
		ViewHolder holder=new ViewHolder();
		holder.img_device=(ImageView) view.findViewById(R.id.img_device);
		holder.txt_type=(TextView)view.findViewById(R.id.txt_type);
		holder.txt_name=(TextView)view.findViewById(R.id.txt_name);
		holder.img_state=(ImageView)view.findViewById(R.id.img_state);
		// For example, model 2 picks m02 and state 3 picks img_state3.
		holder.img_device.setBackgroundResource(pictureArr[deviceList.get(position).getDeviceModel()]);
		holder.txt_type.setText(typeArr[deviceList.get(position).getDeviceType()]);
		holder.txt_name.setText(deviceList.get(position).getDeviceName());
		holder.img_state.setBackgroundResource(stateArr[deviceList.get(position).getState()]);
		return view;
	}
	private static class ViewHolder{
		private ImageView img_device;
		private TextView txt_type;
		private TextView txt_name;
		private ImageView img_state;
	}
}
