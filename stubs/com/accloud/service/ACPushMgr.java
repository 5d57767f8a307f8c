/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;

import java.util.ArrayList;
import java.util.List;

/** Keeps the watched tables and the receive callback; nothing is pushed without a real cloud. */
public class ACPushMgr {
	private final List<ACPushTable> watched = new ArrayList<ACPushTable>();
	private PayloadCallback<ACPushReceive> receiver;

	public void connect(VoidCallback callback) {
		AC.done(callback, null);
	}

	public synchronized void watch(ACPushTable table, VoidCallback callback) {
		watched.add(table);
		AC.done(callback, null);
	}

	public synchronized void unwatch(ACPushTable table, VoidCallback callback) {
		for (int i = watched.size() - 1; i >= 0; i--) {
			ACPushTable t = watched.get(i);
			if (t.className.equals(table.className) && t.primaryKey.values.equals(table.primaryKey.values)) {
				watched.remove(i);
			}
		}
		AC.done(callback, null);
	}

	public void onReceive(PayloadCallback<ACPushReceive> callback) {
		receiver = callback;
	}
}
