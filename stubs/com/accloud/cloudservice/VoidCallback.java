/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.cloudservice;

import com.accloud.service.ACException;

public abstract class VoidCallback {
	public abstract void success();

	public abstract void error(ACException e);
}
