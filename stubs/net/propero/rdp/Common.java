/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins").
 *
 * The wire between this engine and the stand-in terminal server (standin.TerminalServer): a TCP
 * connection carrying frames, each written with java.io.DataOutputStream as
 *   writeUTF(channel name), writeInt(length), length bytes.
 * Channels of the engine itself: "login" (client to server, lines key=value), "drive" (client to
 * server, "add NAME=DIR" or "remove NAME"), "alive" (client to server, empty, every second, like
 * a client's input traffic), "screen" (server to client, screen data), "disconnect" (server to
 * client, empty: the server ends the session). All other names are virtual channels (VChannel).
 */
package net.propero.rdp;

import java.applet.Applet;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class Common {
	public Options options = new Options();
	public Frame frame = null;
	public SeamlessFrame seamlessFrame = null;
	public boolean underApplet = false;
	/** The applet that shows this session's state; repainted on every change and every second. */
	public Applet applet = null;

	/** The window of a seamless session. */
	public static class SeamlessFrame extends Frame {
		public SeamlessFrame(String title) {
			super(title);
		}

		public String getAppWinTitles() {
			return getTitle();
		}
	}

	private final Rdesktop rdesktop;
	/** 1 connecting, 2 connected, 3 disconnecting, 4 disconnected, 5 session closing, 6 session closed. */
	private volatile int connectionState = 0;
	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	private Timer meter = null;
	private long bytesSent = 0, bytesRecv = 0, lastSent = 0, lastRecv = 0;
	private volatile long kbsSend = 0, kbsRecv = 0;

	public Common(Rdesktop rdesktop) {
		this.rdesktop = rdesktop;
	}

	public void exit(String reason) {
		rdesktop.exit(reason, 0, true);
	}

	public int getConnectionState() {
		return connectionState;
	}

	void setConnectionState(int state) {
		connectionState = state;
		if (applet != null)
			applet.repaint();
	}

	/** KB sent in the last second. */
	public long getKBsSend() {
		return kbsSend;
	}

	/** KB received in the last second. */
	public long getKBsRecv() {
		return kbsRecv;
	}

	public synchronized void setBsRecv(long bytes) {
		bytesRecv = bytes;
		lastRecv = bytes;
	}

	synchronized void connect(String host, int port) throws IOException {
		socket = new Socket(host, port);
		socket.setTcpNoDelay(true);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		meter = new Timer("rdp meter", true);
		meter.schedule(new TimerTask() {
			public void run() {
				synchronized (Common.this) {
					kbsSend = (bytesSent - lastSent) / 1024;
					kbsRecv = (bytesRecv - lastRecv) / 1024;
					lastSent = bytesSent;
					lastRecv = bytesRecv;
				}
				if (applet != null)
					applet.repaint();
				try {
					sendFrame("alive", new byte[0], 0);
				} catch (IOException e) {
					// the session is ending
				}
			}
		}, 1000, 1000);
	}

	/** Writes one frame; callable from any thread. */
	public void sendFrame(String channel, byte[] data, int length) throws IOException {
		DataOutputStream o = out;
		if (o == null)
			throw new IOException("not connected");
		synchronized (o) {
			o.writeUTF(channel);
			o.writeInt(length);
			o.write(data, 0, length);
			o.flush();
		}
		synchronized (this) {
			bytesSent += 6 + channel.length() + length;
		}
	}

	/** Reads the next frame into name[0] and returns its bytes; throws at the connection's end. */
	RdpPacket_Localised readFrame(String[] name) throws IOException {
		name[0] = in.readUTF();
		int length = in.readInt();
		RdpPacket_Localised packet = new RdpPacket_Localised(length);
		in.readFully(packet.data);
		packet.end = length;
		synchronized (this) {
			bytesRecv += 6 + name[0].length() + length;
		}
		return packet;
	}

	synchronized void close() {
		if (meter != null)
			meter.cancel();
		kbsSend = kbsRecv = 0;
		out = null;
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
