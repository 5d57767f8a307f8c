/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

public class ACPushTable {
	String className;
	ACObject primaryKey;
	int opType;

	public void setClassName(String className) {
		this.className = className;
	}

	public void setPrimaryKey(ACObject primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setOpType(int opType) {
		this.opType = opType;
	}
}
