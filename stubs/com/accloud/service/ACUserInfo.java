/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

public class ACUserInfo {
	private long userId;

	ACUserInfo(long userId) {
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}
}
