/* Stand-in: a plain replacement for a terminal server, for the stand-in RDP engine in
 * stubs/net/propero/rdp (see README, "Stand-ins"). Wire: frames written with DataOutputStream as
 * writeUTF(channel name), writeInt(length), length bytes; "login", "drive" and "alive" (sent
 * every second, not printed) come from the client, "screen" and "disconnect" go to it, other
 * names are virtual channels. A session ends with "disconnect" and the connection's close.
 *
 * For each session it prints the login values, asks for the ticket once on each of the channels
 * nmrdp2 and nmrdp4 that the client announced, prints every frame it receives (command channel
 * frames as "command TYPE: TEXT"), sends 4 KB of screen data every second, and ends all sessions
 * when a line is typed on standard input.
 *
 * Start: java -cp target/classes:target/lib/* standin.TerminalServer PORT
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerminalServer {
	private final ServerSocket listener;
	private final PrintStream out;
	private final Map<Socket, DataOutputStream> sessions = new HashMap<Socket, DataOutputStream>();
	private int count = 0;

	public static void main(String[] args) throws IOException {
		TerminalServer server = new TerminalServer(Integer.parseInt(args[0]), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (in.readLine() != null)
			server.endSessions();
	}

	public TerminalServer(int port, PrintStream out) throws IOException {
		this.out = out;
		listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		print("terminal server listening on 127.0.0.1:" + listener.getLocalPort());
		new Thread(this::accept, "terminal server").start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	private void print(String line) {
		synchronized (out) {
			out.println(line);
			out.flush();
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = listener.accept();
				synchronized (sessions) {
					sessions.put(socket, new DataOutputStream(socket.getOutputStream()));
				}
				int id = ++count;
				new Thread(() -> session(socket, id), "session " + id).start();
			}
		} catch (IOException e) {
			print("terminal server stopped");
		}
	}

	/** Ends every open session: sends it "disconnect", then closes its connection. */
	public void endSessions() {
		synchronized (sessions) {
			for (Map.Entry<Socket, DataOutputStream> s : sessions.entrySet()) {
				try {
					send(s.getValue(), "disconnect", new byte[0]);
					s.getKey().close();
				} catch (IOException e) {
					// closed already
				}
			}
			sessions.clear();
		}
	}

	/** Stops listening and ends all sessions. */
	public void close() throws IOException {
		listener.close();
		endSessions();
	}

	private static void send(DataOutputStream o, String channel, byte[] data) throws IOException {
		synchronized (o) {
			o.writeUTF(channel);
			o.writeInt(data.length);
			o.write(data);
			o.flush();
		}
	}

	private void session(Socket socket, int id) {
		String tag = "[session " + id + "] ";
		print(tag + "connected from " + socket.getRemoteSocketAddress());
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream o;
			synchronized (sessions) {
				o = sessions.get(socket);
			}
			Thread screen = new Thread(() -> {
				try {
					while (!socket.isClosed()) {
						send(o, "screen", new byte[4096]);
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					// session over
				}
			}, "screen " + id);
			while (true) {
				String channel = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				String text = new String(data, StandardCharsets.UTF_8);
				if (channel.equals("login")) {
					for (String line : text.split("\n"))
						print(tag + "login " + line);
					List<String> channels = Arrays.asList(text.replaceAll("(?s).*channels=([^\n]*).*", "$1").split(","));
					for (String name : new String[] { "nmrdp2", "nmrdp4" })
						if (channels.contains(name))
							send(o, name, "ticket?".getBytes(StandardCharsets.UTF_8));
					screen.start();
				} else if (channel.equals("alive")) {
					continue;
				} else if (channel.equals("drive")) {
					print(tag + "drive " + text);
				} else if (channel.equals("nmrdp2") && data.length > 0) {
					int end = 1;
					while (end < data.length && data[end] != 0)
						end++;
					print(tag + "command " + data[0] + ": " + new String(data, 1, end - 1, StandardCharsets.UTF_8));
				} else {
					print(tag + channel + ": " + data.length + " bytes");
				}
			}
		} catch (IOException e) {
			print(tag + "ended");
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}
}
