/*
 * Lazily created shared sender of one-off UDP datagrams. Each send opens a fresh socket, sends the
 * string's bytes in the default charset, logs any failure instead of throwing, and closes the
 * socket it opened.
 */
package com.pelrovia.api;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPClient {
	private static UDPClient instance;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized UDPClient getInstance() {
		if (instance == null) {
			instance = new UDPClient();
		}
		return instance;
	}

	public void send(String data, String host, int port) {
		DatagramSocket socket = null;
		try {
			byte[] b = data.getBytes();
			socket = new DatagramSocket();
			socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
		} catch (Exception e) {
			Log.e("UDPClient", "send to " + host + ":" + port + " failed: " + e.getMessage());
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
