/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

public class ACDeviceMsg {
	private int code;
	private byte[] content;

	public ACDeviceMsg(int code, byte[] content) {
		this.code = code;
		this.content = content;
	}

	int getCode() {
		return code;
	}

	public byte[] getContent() {
		return content;
	}
}
