/*
 * Stand-in for the drying rack, a device that cannot be had here: a plain stateful program that
 * answers the app's TCP commands on 127.0.0.1:9616 and announces its MAC over UDP to
 * 127.0.0.1:9618 every 2 s. Run: java stubs/device/RackDevice.java [MAC]
 */
package device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RackDevice {
	private static final Map<String, String> COMMANDS = new HashMap<String, String>();
	static {
		String[] pairs = { "S01", "D04", "S02", "D05", "S03", "D06", "S05", "D07", "S12", "D08", "S13", "D09",
				"S11", "D10", "S04", "D11", "S09", "D12", "S07", "D13", "S08", "D14", "S10", "D15" };
		for (int i = 0; i < pairs.length; i += 2) {
			COMMANDS.put(pairs[i], pairs[i + 1]);
		}
	}

	private final String mac;
	private final Map<String, String> fields = new TreeMap<String, String>();
	private String wifi = "";
	private ServerSocket server;
	private volatile boolean running;

	public RackDevice(String mac) {
		this.mac = mac;
		String[] values = { "0", "0", "0", "0", "0", "0", "1", "0", "3", "1", "3", "3", "30", "120", "60", "23", "55" };
		for (int i = 0; i < values.length; i++) {
			fields.put(String.format("D%02d", i + 4), values[i]);
		}
	}

	/** Answers one command line; null for a line it does not know. */
	public synchronized String handle(String line) {
		if (line.startsWith("/C08") || line.startsWith("/C09")) {
			if (line.startsWith("/C09/")) {
				wifi = line.substring(5);
			}
			// group, type, model, MAC
			return "/C09/1,1,3," + mac;
		}
		String[] parts = line.split("/");
		if (parts.length >= 2 && parts[1].equals("S00")) {
			return status();
		}
		if (parts.length >= 3 && COMMANDS.containsKey(parts[1]) && parts[2].trim().matches("[0-9]+")) {
			fields.put(COMMANDS.get(parts[1]), parts[2].trim());
			return status();
		}
		return null;
	}

	private String status() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			sb.append('/').append(e.getKey()).append(':').append(e.getValue());
		}
		return sb.toString();
	}

	public void start(int tcpPort, final int udpPort) throws IOException {
		server = new ServerSocket(tcpPort, 10, InetAddress.getByName("127.0.0.1"));
		running = true;
		new Thread() {
			public void run() {
				while (running) {
					try {
						serve(server.accept());
					} catch (IOException e) {
					}
				}
			}
		}.start();
		new Thread() {
			public void run() {
				try (DatagramSocket udp = new DatagramSocket()) {
					byte[] b = ("RACK" + mac).getBytes();
					while (running) {
						udp.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), udpPort));
						Thread.sleep(2000);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	private void serve(final Socket socket) {
		new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					OutputStream out = socket.getOutputStream();
					String line;
					while ((line = in.readLine()) != null) {
						String reply = handle(line);
						if (reply != null) {
							out.write((reply + "\n").getBytes("UTF-8"));
							out.flush();
						}
					}
				} catch (IOException e) {
				} finally {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}.start();
	}

	public void close() throws IOException {
		running = false;
		server.close();
	}

	public static void main(String[] args) throws IOException {
		String mac = args.length > 0 ? args[0] : "AC1122334455";
		new RackDevice(mac).start(9616, 9618);
		System.out.println("rack " + mac + " on 127.0.0.1:9616, announcing to 127.0.0.1:9618");
	}
}
