/*
 * Checks how RDPServerThread reacts to HTTP answers from the gateway or proxy, and how
 * InOutBytesCounter formats its running totals. The first two tests read the RDPServer
 * force-reconnect flag after a status line is parsed, and drive a fake proxy that answers 407.
 */
package com.lorletec.rdp.sslgateway;

import static com.lorletec.rdp.TestSupport.click;
import static com.lorletec.rdp.TestSupport.waitForShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorletec.rdp.InOutBytesCounter;
import com.lorletec.rdp.RdesktopHH;
import com.lorletec.rdp.gui.ProxyPasswordChooser;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;

public class RDPServerThreadTest {
	boolean forcesReconnect(String answer) {
		RDPServer server = new RDPServer(new RdesktopHH(), false);
		RDPServerThread thread = new RDPServerThread(null, "gw", 443, "ts", 3389, server);
		ArrayList<String> headers = new ArrayList<String>();
		// The answer ends with a blank line so RecvHTTPHeader sees a complete header; the
		// Connection line must come back at index 1 of the collected list.
		assertTrue(thread.RecvHTTPHeader(new ByteArrayInputStream((answer + "\r\nConnection: close\r\n\r\n").getBytes()), headers));
		assertEquals("Connection: close", headers.get(1).trim());
		return server.getForceReconnect();
	}

	@Test
	public void aNon200AnswerForcesAReconnect() {
		assertTrue(forcesReconnect("HTTP/1.0 404 Not Found"));
		assertFalse(forcesReconnect("HTTP/1.0 200 OK"));
		// Of these three answers only 404 sets the flag; 407 is expected to leave it unset, like
		// 200.
		assertFalse(forcesReconnect("HTTP/1.0 407 Proxy Authentication Required"));
	}

	@Test
	public void theProxyConnectionOfA407IsClosed() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0)) {
			RDPServerThread thread = new RDPServerThread(null, "gw", 443, "ts", 3389, new RDPServer(new RdesktopHH(), false));
			thread.SetProxyServer("127.0.0.1", proxy.getLocalPort());
			// ConnectSSLSocket runs on its own thread because it blocks until the proxy answers
			// and the password dialog is dismissed.
			new Thread(() -> thread.ConnectSSLSocket(null)).start();
			Socket c = proxy.accept();
			c.getOutputStream().write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
			click(waitForShowing(ProxyPasswordChooser.class), "Cancel");
			// readAllBytes returns only once the thread closes its end; the 5000 ms timeout makes
			// the test fail instead of hanging if the connection stays open.
			c.setSoTimeout(5000);
			c.getInputStream().readAllBytes();
		}
	}

	@Test
	public void byteCounterCarriesIntoLargerUnits() {
		InOutBytesCounter c = new InOutBytesCounter();
		// 3,670,016 bytes is 3.5 MB, shown with three decimals as "3,500 MBs".
		c.incInBytes(3 * 1024 * 1024 + 512 * 1024);
		c.incOutBytes(100);
		assertEquals("       3,500 MBs", c.getSumInBytes());
		assertEquals("     100,000 Bs ", c.getSumOutBytes());
		c.setZero();
		// Two Integer.MAX_VALUE adds give 4,294,967,294 bytes, more than an int holds and two
		// bytes short of 4 GB; the expected "3,999" shows the value is cut off, not rounded up.
		c.incInBytes(Integer.MAX_VALUE);
		c.incInBytes(Integer.MAX_VALUE);
		assertEquals("       3,999 GBs", c.getSumInBytes());
	}
}
