/*
 * Stand-in for the cloud SDK (com.accloud), which no package registry serves: a plain working
 * replacement kept in memory in this process, with only the members the app calls.
 */
package com.accloud.service;

import com.accloud.cloudservice.AC;
import com.accloud.cloudservice.PayloadCallback;
import com.accloud.cloudservice.VoidCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Devices bound to the signed-in user. Messages to a device are relayed over TCP to the rack at
 * the system properties accloud.rack.host / accloud.rack.port (default 127.0.0.1:9616).
 */
public class ACBindMgr {
	private final ACAccountMgr accountMgr;
	private final List<ACUserDevice> devices = new ArrayList<ACUserDevice>();
	private long nextId = 1;

	public ACBindMgr(ACAccountMgr accountMgr) {
		this.accountMgr = accountMgr;
	}

	private synchronized ACUserDevice bound(long deviceId) throws ACException {
		for (ACUserDevice device : devices) {
			if (device.getDeviceId() == deviceId && device.ownerId == accountMgr.currentUserId()) {
				return device;
			}
		}
		throw new ACException(3807, "device " + deviceId + " is not bound");
	}

	/** The storage service's "bindDevice" and "changeName" requests. */
	public synchronized ACMsg serve(ACMsg req) throws ACException {
		long userId = accountMgr.currentUserId();
		if (userId == 0) {
			throw new ACException(3516, "not signed in");
		}
		ACMsg resp = new ACMsg();
		if ("bindDevice".equals(req.getName())) {
			String physicalDeviceId = (String) req.get("physicalDeviceId");
			ACUserDevice device = null;
			for (ACUserDevice d : devices) {
				if (d.getPhysicalDeviceId().equals(physicalDeviceId)) {
					device = d;
				}
			}
			if (device == null) {
				device = new ACUserDevice(nextId++, physicalDeviceId);
				devices.add(device);
			}
			device.name = (String) req.get("deviceName");
			device.ownerId = userId;
			resp.put("deviceId", Long.valueOf(device.getDeviceId()));
		} else if ("changeName".equals(req.getName())) {
			bound((Long) req.get("deviceId")).name = (String) req.get("name");
		} else {
			throw new ACException(3001, "unknown method " + req.getName());
		}
		return resp;
	}

	public synchronized void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> callback) {
		List<ACUserDevice> list = new ArrayList<ACUserDevice>();
		for (ACUserDevice device : devices) {
			if (device.ownerId == accountMgr.currentUserId()) {
				list.add(device);
			}
		}
		AC.answer(callback, list);
	}

	public synchronized void unbindDevice(String subDomain, long deviceId, VoidCallback callback) {
		try {
			devices.remove(bound(deviceId));
			AC.done(callback, null);
		} catch (ACException e) {
			AC.done(callback, e);
		}
	}

	public synchronized void changeName(String subDomain, long deviceId, String name, VoidCallback callback) {
		try {
			bound(deviceId).name = name;
			AC.done(callback, null);
		} catch (ACException e) {
			AC.done(callback, e);
		}
	}

	public void sendToDeviceWithOption(String subDomain, long deviceId, final ACDeviceMsg msg, int option,
			final PayloadCallback<ACDeviceMsg> callback) {
		try {
			bound(deviceId);
		} catch (ACException e) {
			AC.fail(callback, e);
			return;
		}
		new Thread() {
			public void run() {
				Socket socket = new Socket();
				try {
					socket.connect(new InetSocketAddress(System.getProperty("accloud.rack.host", "127.0.0.1"),
							Integer.getInteger("accloud.rack.port", 9616)), 5000);
					socket.setSoTimeout(5000);
					socket.getOutputStream().write(msg.getContent());
					String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					if (reply == null) {
						throw new java.io.IOException("no reply");
					}
					AC.answer(callback, new ACDeviceMsg(msg.getCode(), reply.getBytes()));
				} catch (Exception e) {
					AC.fail(callback, new ACException(3805, "device unreachable: " + e.getMessage()));
				} finally {
					try {
						socket.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}
}
