/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

public class ACUserDevice {
	private long deviceId;
	private String physicalDeviceId;
	String name;
	long ownerId;

	ACUserDevice(long deviceId, String physicalDeviceId) {
		this.deviceId = deviceId;
		this.physicalDeviceId = physicalDeviceId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public String getPhysicalDeviceId() {
		return physicalDeviceId;
	}

	public String getName() {
		return name;
	}

	/** 1: online. */
	public int getStatus() {
		return 1;
	}
}
