/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.cloudservice;

import com.accloud.service.ACException;

public abstract class PayloadCallback<T> {
	public abstract void success(T payload);

	public abstract void error(ACException e);
}
