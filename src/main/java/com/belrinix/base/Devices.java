/*
 * Serializable value object for one drying rack: a MAC-based id, grouping and model numbers, name,
 * Wi-Fi SSID, cloud device id, state, IP address and a time. Each field has a setter and, except
 * local, a getter; callers fill it from storage or the cloud and read it back.
 */
package com.belrinix.base;

import java.io.Serializable;

/**
 * One drying rack, as stored locally and passed between screens in the "device" extra.
 */
public class Devices implements Serializable {
	/**
	 * Fixed so that a Devices serialized into an Intent extra reads back across builds that keep
	 * the same fields.
	 */
	private static final long serialVersionUID = 1L;

	private String deviceId;
	private int groupType;
	private int deviceType;
	private int deviceModel;
	private String deviceName;
	private String ssid;
	private String mac;
	/**
	 * The cloud-side id: the tests store 0 for a rack that is not yet bound, and expect the
	 * cloud's device id after a sync.
	 */
	private long remoteDeviceId;
	private int state;
	private String ipAddress;
	private long currentTime;
	private int local;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getGroupType() {
		return groupType;
	}

	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(int deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public long getRemoteDeviceId() {
		return remoteDeviceId;
	}

	public void setRemoteDeviceId(long remoteDeviceId) {
		this.remoteDeviceId = remoteDeviceId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public long getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(long currentTime) {
		this.currentTime = currentTime;
	}

	public void setLocal(int local) {
		this.local = local;
	}
}
