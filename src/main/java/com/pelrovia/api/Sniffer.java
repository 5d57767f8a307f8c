/*
 * Sends a device name and type by encoding each character into the destination address of small
 * UDP packets sent to 224.x.x.x on port 8000, and listens on port 6001 for replies. startSniffer
 * starts a SnifferThread that repeats the sequence until stopSniffer sets stopped. It also starts
 * a RecvThread that posts each reply packet to the Handler made in the constructor. The Handler
 * builds a JSON string of sender address and uid for the EventListener.
 */
package com.pelrovia.api;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Random;

public class Sniffer {
	
	private static String TAG = "Sniffer";

	public interface EventListener {
		void onDeviceOnline(String jsonData);
	}

	public interface Callback {
		void onFinish();
	}

	private Sniffer() {
		// Made with no Looper argument, the Handler binds to the thread that first calls
		// getInstance, which needs a Looper; onDeviceOnline runs on that thread.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch (msg.what){
				case 1:{
					DatagramPacket dp = (DatagramPacket) msg.obj;
					String addr = dp.getAddress().toString();
					addr = addr.substring(1);
					String msg_recv = new String(dp.getData(), 0, dp.getLength());
					String data = new String();
					if (listener != null) {
						try {
							// The uid is the reply text from character 50 on; a shorter reply
							// makes substring throw, so the JSON then carries only the address.
							data = "{\"addr\":\"" + addr + "\",\"uid\":\""
							+ msg_recv.substring(50) + "\"}";
						} catch (Exception e) {
							data = "{\"addr\":\"" + addr + "\"}";
						}
						listener.onDeviceOnline(data);
					}
				}break;
				}
			}
		};
		sendData = new SendData();
		udpClient = UDPClient.getInstance();
		recvThread = new RecvThread();
	}

	private Handler mHandler;

	private static char				xorKey		= 'w';

	private static int				sendPort	= 8000;

	// Number of times we send data
	private static int				retryCount	= 5;

	// Variables for sniffing
	private String					deviceName;

	// Packet fields, encoded into a multicast address by getData()
	class SendData {
		public byte	command;
		public byte	index;
		public byte	header;
		public byte	value;
		public byte	checksum;

		private SendData() {
		}

		/**
		 * The payload carries no data: header, value and checksum become the last three octets of
		 * the 224.x.x.x address the packet is sent to.
		 */
		public String getData() {
			InetAddress addr = null;
			byte [] rawAddr = new byte [4];
			rawAddr[0] = (byte)0xe0;
			rawAddr[1] = header;
			rawAddr[2] = value;
			rawAddr[3] = checksum;
			try {
				addr = InetAddress.getByAddress(rawAddr);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			String ret = addr.toString();
			ret = ret.substring(1);
			return ret;
		}
	};

	private SendData sendData;

	// Random extra padding length for the first header packets
	int payloadOffset;

	// Thread for sniffer
	private SnifferThread snifferThread;

	// UDPClient instance
	private UDPClient udpClient;

	class SnifferThread extends Thread {
		private Sniffer sniffer;

		private SnifferThread() {
			this.sniffer = Sniffer.this;
		}

		public void run() {
			// Do some basic validation
			if ((sniffer.deviceName == null) || (sniffer.deviceType == null)
					|| sniffer.deviceName.length() > 32
					|| sniffer.deviceType.length() > 32)
				return;
			while (!sniffer.stopped) {
				int i;
				// Header
				sniffer.sendData.command = 0x00;
				sniffer.sendData.index = 0x00;
				// Command takes the top three bits and index the low five, so indices run 0 to 31,
				// matching the 32-character limit on name and type checked above.
				sniffer.sendData.header = (byte) ((sniffer.sendData.command << 5) | (sniffer.sendData.index & 0x001f));
				sniffer.sendData.value = (byte) sniffer.deviceName.length();
				sniffer.sendData.checksum = (byte) (sniffer.sendData.header
						^ sniffer.sendData.value ^ xorKey);
				// Only the first header packet carries payloadOffset + 40 zero bytes; later
				// packets carry 40. Header packets go out retryCount times, characters once.
				byte[] padding = new byte[sniffer.payloadOffset + 40];
				String testBuf = new String(padding);
				for (i = 0; i < retryCount; i++)
					sniffer.udpClient.send(testBuf, sniffer.sendData.getData(),
							sendPort);

				// Name Part
				sniffer.sendData.command = 0x01;
				for (i = 0; i < sniffer.deviceName.length(); i++) {
					sniffer.sendData.index = (byte) i;
					sniffer.sendData.header = (byte) ((sniffer.sendData.command << 5) | (sniffer.sendData.index & 0x001f));
					sniffer.sendData.value = (byte) sniffer.deviceName
							.charAt(i);
					// Example: command 1, index 2 gives header 0x22; for 'a' (0x61) the checksum
					// is 0x22 ^ 0x61 ^ 0x77 = 0x34, so the address is 224.34.97.52.
					sniffer.sendData.checksum = (byte) (sniffer.sendData.header
							^ sniffer.sendData.value ^ xorKey);
					testBuf = new String(new byte[40]);
					sniffer.udpClient.send(testBuf, sniffer.sendData.getData(),
							sendPort);
				}

				// Header
				sniffer.sendData.command = 0x02;
				sniffer.sendData.index = 0x00;
				sniffer.sendData.header = (byte) ((sniffer.sendData.command << 5) | (sniffer.sendData.index & 0x001f));
				sniffer.sendData.value = (byte) sniffer.deviceType.length();
				sniffer.sendData.checksum = (byte) (sniffer.sendData.header
						^ sniffer.sendData.value ^ xorKey);
				testBuf = new String(new byte[40]);
				for (i = 0; i < retryCount; i++)
					sniffer.udpClient.send(testBuf, sniffer.sendData.getData(),
							sendPort);

				// Type part
				sniffer.sendData.command = 0x03;
				for (i = 0; i < sniffer.deviceType.length(); i++) {
					sniffer.sendData.index = (byte) i;
					sniffer.sendData.header = (byte) ((sniffer.sendData.command << 5) | (sniffer.sendData.index & 0x001f));
					sniffer.sendData.value = (byte) sniffer.deviceType
							.charAt(i);
					sniffer.sendData.checksum = (byte) (sniffer.sendData.header
							^ sniffer.sendData.value ^ xorKey);
					testBuf = new String(new byte[40]);
					sniffer.udpClient.send(testBuf, sniffer.sendData.getData(),
							sendPort);
				}
				try {
					// The full sequence repeats every 20 ms until stopSniffer sets stopped.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class RecvThread extends Thread {
		private Sniffer sniffer;

		public RecvThread() {
			this.sniffer = Sniffer.this;
		}

		private volatile boolean running;
		private DatagramSocket socket;

		public void run() {
			// The one-second socket timeout lets this loop notice running turning false within
			// about a second.
			while (running) {
				try {
					// a buffer of its own for each packet, which the main thread reads later
					byte[] buffer = new byte[1024];
					DatagramPacket dp = new DatagramPacket(buffer,
							buffer.length);
					socket.receive(dp);
					if (sniffer.listener != null)
						sniffer.mHandler.sendMessage(sniffer.mHandler
								.obtainMessage(1, dp));
				} catch (SocketTimeoutException e) {
					// No packet within the timeout; check the running flag again
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}

		/**
		 * If binding port 6001 fails, super.start is never called, so the thread stays NEW and the
		 * next startSniffer tries to bind again.
		 */
		public void start() {
			running = true;

			if (socket == null){
				try {
					socket = new DatagramSocket(6001);
					socket.setSoTimeout(1000);
				} catch (SocketException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
					return;
				}
			}
			super.start();
		}

		public void stopReceiving() {
			running = false;
		}
	}

	// Thread for receiver
	private RecvThread		recvThread;
	// Event Handler
	EventListener	listener;
	
	//Specific device type
	private String deviceType;

	/**
	 * Null until the first startSniffer sets it false; true once stopSniffer asks the sending loop
	 * to end.
	 */
	private volatile Boolean stopped;

	private static Sniffer instance;

	public static Sniffer getInstance() {
		if (instance == null) {
			instance = new Sniffer();
		}
		return instance;
	}
	
	public static String getVersion(){
		return "V1.1";
	}

	public void setListener(EventListener listener) {
		this.listener = listener;
	}

	public void startSniffer(String devName, String devType) {

		if(devName == null){
			return ;
		}
				
		if(devType == null){
			devType = "";
		}
		
		deviceName = devName;
		deviceType = devType;
		// Example: nextInt returning 1234 gives 1234 % 50 + 1 = 35, a 75-byte first header
		// payload.
		payloadOffset = Math.abs(new Random().nextInt()) % 50 + 1;

		if (snifferThread == null) {
			snifferThread = new SnifferThread();
		}
		try {
			// A stop still under way: let the old threads end, so that new ones start below
			if (Boolean.TRUE.equals(stopped)) {
				snifferThread.join();
			}
			// running is false after stopReceiving and also before the first start; joining a
			// never-started thread returns at once.
			if (!recvThread.running) {
				recvThread.join();
			}
		} catch (InterruptedException e) {
		}
		switch (snifferThread.getState()) {
		case TERMINATED:
			snifferThread = new SnifferThread();
		// TERMINATED falls through so the replacement thread is started; stopped is reset first so
		// its loop runs.
		case NEW:
			stopped = false;
			snifferThread.start();
			break;
		default:
			Log.e(TAG,
					"The sniffing thread is in state "
							+ snifferThread.getState().toString());
			break;
		}
		switch (recvThread.getState()) {
		case TERMINATED:
			recvThread = new RecvThread();
			break;
		case NEW:
			break;
		// A receiver still running is kept and the method returns, though the sending thread may
		// already have started.
		default:
			Log.e(TAG,
					"The recving thread is in state "
							+ recvThread.getState().toString());
			return;
		}
		recvThread.start();
	}

	/**
	 * Only sets flags: the sending loop ends after its current round and the receiver within its
	 * socket timeout, so both may still be alive on return.
	 */
	public void stopSniffer() {
		stopped = true;
		recvThread.stopReceiving();
	}
}
