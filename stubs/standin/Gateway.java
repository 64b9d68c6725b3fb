/* Stand-in: a plain replacement for the SSL gateway server that the relay (RDPServer,
 * RDPServerThread) talks to (see README, "Stand-ins"). Over TLS on 127.0.0.1:PORT, with a
 * self-signed certificate that keytool makes at the first start:
 *   GET  /nmgw/connect.html?Action=Start&Server=S&Port=P  opens S:P, answers 200, the new ID on one
 *        line, then streams what the destination sends on this connection;
 *   POST /nmgw/connect.html?Action=Send&ID=X  writes the body to that destination, answers 200
 *        with Connection: keep-alive;
 *   GET  /nmgw/connect.html?Action=Close&ID=X  closes that destination.
 * An unknown ID gets 404. Each request line is printed.
 *
 * Start: java -cp target/classes standin.Gateway PORT [KEYSTORE]   (default target/gateway.p12)
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Gateway {
	static final char[] PASSWORD = "changeit".toCharArray();
	private final ServerSocket listener;
	private final PrintStream out;
	private final Map<String, Socket> destinations = new HashMap<String, Socket>();
	private int lastId = 0;

	public static void main(String[] args) throws Exception {
		new Gateway(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "target/gateway.p12"), System.out);
	}

	public Gateway(int port, File keystore, PrintStream out) throws Exception {
		this.out = out;
		if (!keystore.exists()) {
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-validity",
					"3650", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
					"-storepass", "changeit").inheritIO().start();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		listener = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		print("gateway listening on 127.0.0.1:" + listener.getLocalPort());
		new Thread(this::accept, "gateway").start();
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/** Stops listening and closes every destination. */
	public void close() throws IOException {
		listener.close();
		synchronized (destinations) {
			for (Socket d : destinations.values())
				d.close();
			destinations.clear();
		}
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
				Socket s = listener.accept();
				new Thread(() -> handle(s), "gateway connection").start();
			}
		} catch (IOException e) {
			print("gateway stopped");
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0)
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	private static String param(String request, String name) {
		for (String pair : request.replaceAll("^\\S+ [^?]*\\?(\\S*).*$", "$1").split("&"))
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		return null;
	}

	private static void answer(OutputStream o, String status, String headers) throws IOException {
		o.write(("HTTP/1.0 " + status + "\r\n" + headers + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		o.flush();
	}

	private void handle(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream o = socket.getOutputStream();
			String request;
			while ((request = readLine(in)) != null) {
				if (request.isEmpty())
					continue;
				print(request);
				int length = 0;
				for (String h; (h = readLine(in)) != null && !h.isEmpty();)
					if (h.toLowerCase().startsWith("content-length:"))
						length = Integer.parseInt(h.substring(15).trim());
				byte[] body = in.readNBytes(length);
				String action = param(request, "Action");
				Socket d;
				synchronized (destinations) {
					d = destinations.get(param(request, "ID"));
				}
				if ("Start".equals(action)) {
					d = new Socket(param(request, "Server"), Integer.parseInt(param(request, "Port")));
					String id;
					synchronized (destinations) {
						id = "" + ++lastId;
						destinations.put(id, d);
					}
					o.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n" + id + "\n").getBytes(StandardCharsets.ISO_8859_1));
					o.flush();
					d.getInputStream().transferTo(o);
					return;
				} else if (d == null) {
					answer(o, "404 Not Found", "");
				} else if ("Send".equals(action)) {
					d.getOutputStream().write(body);
					answer(o, "200 OK", "Connection: keep-alive\r\n");
				} else if ("Close".equals(action)) {
					synchronized (destinations) {
						destinations.remove(param(request, "ID"));
					}
					d.close();
					answer(o, "200 OK", "");
					return;
				}
			}
		} catch (IOException e) {
			// connection over
		}
	}
}
