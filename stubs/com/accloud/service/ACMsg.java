/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

public class ACMsg extends ACObject {
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}
}
