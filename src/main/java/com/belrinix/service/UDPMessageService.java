package com.belrinix.service;

import android.content.Intent;

import com.belrinix.application.MainApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * 处理手机发和接的消息
 * 
 */
public class UDPMessageService {
	private String action;
	DatagramSocket datagramSocket = null;
	private int port;
	private boolean closed = false;

	public UDPMessageService(int port, String action) {
		this.port = port;
		this.action = action;
	}

	/**
	 * Blocks the calling thread and broadcasts each datagram's sender and text. It returns only on
	 * SocketException, e.g. when close() is called from another thread, or at once when close()
	 * came first. Datagrams over 24 bytes are truncated.
	 */
	public void start() throws Exception {
		byte[] b = new byte[24];
		DatagramPacket p = new DatagramPacket(b, b.length);
		DatagramSocket socket;
		try {
			synchronized (this) {
				if (closed) {
					return;
				}
				socket = datagramSocket = new DatagramSocket(port);
			}
			while (true) {
				// 每次接收前恢复完整缓冲区长度，避免被上一条较短消息截断
				p.setLength(b.length);
				socket.receive(p);
				InetAddress address = p.getAddress();
				String message = new String(p.getData(), 0, p.getLength());
				Intent intent = new Intent(action);
				intent.putExtra("address", address.getHostAddress());
				intent.putExtra("message", message);
				MainApplication.getInstance().sendBroadcast(intent);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the socket opened by start(). Before that it is null, and the send fails without
	 * notice.
	 */
	public void sendMessage(String message,int targetPort) {
		try {
			InetAddress address = InetAddress.getByName("192.168.1.255");
			byte[] b = message.getBytes();
			DatagramPacket data = new DatagramPacket(b, b.length, address, targetPort);
			datagramSocket.send(data);
		} catch (Exception e) {
		}
	}

	public synchronized void close() {
		closed = true;
		if (datagramSocket != null) {
			datagramSocket.close();
			datagramSocket = null;
		}
	}
}
