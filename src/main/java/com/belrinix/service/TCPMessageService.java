package com.belrinix.service;

import android.content.Intent;
import android.util.Log;

import com.belrinix.application.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to a rack: each line it sends is broadcast as an Intent with the given action and the
 * extra "message".
 */
public class TCPMessageService {
	private String host;
	private int port;
	private String action;
	private Socket socket = null;

	public TCPMessageService(String host, int port, String action) {
		this.host = host;
		this.port = port;
		this.action = action;
	}

	/**
	 * Connects (throwing on failure), then reads on its own thread; returns once connected.
	 */
	public void start() throws Exception {
		final Socket client = new Socket();
		client.connect(new InetSocketAddress(host, port), 5000);
		socket = client;
		new Thread() {
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						Intent intent = new Intent(action);
						intent.putExtra("message", line);
						MainApplication.getInstance().sendBroadcast(intent);
					}
				} catch (IOException e) {
					Log.e("TCPMessageService", "read: " + e.getMessage());
				}
			}
		}.start();
	}

	public void sendMessage(String message) throws IOException {
		Socket client = socket;
		if (client == null || client.isClosed()) {
			throw new IOException("not connected");
		}
		OutputStream out = client.getOutputStream();
		out.write(message.getBytes());
		out.flush();
	}

	public void closeClient() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
	}
}
