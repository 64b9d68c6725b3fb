/*
 * Runs client sessions through the SSL gateway against a local TerminalServer and checks the
 * outcome in three places: the gateway's log, the terminal server's log and the client's log4j
 * messages. Each test gets fresh servers on free ports and a fresh log capture. stopServers closes
 * the servers and removes every root appender, so one test's messages do not pile up into the
 * next. Most tests answer the certificate warning before the tunnel opens.
 */
package com.lorletec.rdp;

import static com.lorletec.rdp.TestSupport.captureLog;
import static com.lorletec.rdp.TestSupport.click;
import static com.lorletec.rdp.TestSupport.find;
import static com.lorletec.rdp.TestSupport.start;
import static com.lorletec.rdp.TestSupport.waitFor;
import static com.lorletec.rdp.TestSupport.waitForShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorletec.rdp.gui.CertificateDialog;
import com.lorletec.rdp.gui.CertificateWarningDialog;
import com.lorletec.rdp.gui.ProxyPasswordChooser;
import com.lorletec.rdp.sslgateway.QueryTrustManger;
import com.lorletec.rdp.sslgateway.RDPServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Gateway;
import standin.TerminalServer;

/** Sessions through the relay and the stand-in gateway. */
public class GatewayTest {
	/**
	 * Keystore used by every Gateway here; certificate() reads the certificate stored under the
	 * alias gateway from it.
	 */
	static final File KEYSTORE = new File("target/test-gateway.p12");
	ByteArrayOutputStream tsLog = new ByteArrayOutputStream(), gwLog = new ByteArrayOutputStream();
	TerminalServer ts;
	Gateway gw;
	StringBuffer log;

	@Before
	public void startServers() throws Exception {
		ts = new TerminalServer(0, new PrintStream(tsLog, true));
		gw = new Gateway(0, KEYSTORE, new PrintStream(gwLog, true));
		log = captureLog();
	}

	@After
	public void stopServers() throws Exception {
		ts.close();
		gw.close();
		Logger.getRootLogger().removeAllAppenders();
	}

	Thread session(String... more) {
		return session(new RdesktopHH(), more);
	}

	Thread session(RdesktopHH rd, String... more) {
		// Extra arguments go between these and the server host, which must come last; for example,
		// two extras give an array of 6 + 2 + 1 = 9.
		String[] args = { "--sslgateway", "127.0.0.1:" + gw.getPort(), "--ticket", "T2", "-t", "" + ts.getPort() };
		String[] all = new String[args.length + more.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		all[all.length - 1] = "127.0.0.1";
		return start(rd, all);
	}

	void acceptCertificate() throws Exception {
		click(waitForShowing(CertificateWarningDialog.class), "OK");
	}

	void waitForTicket() throws Exception {
		waitFor(() -> tsLog.toString().contains("command 0: nmchttp.exe /T:T2"));
	}

	void end(Thread t) throws Exception {
		ts.endSessions();
		// Waits up to 15 seconds; a thread still alive after that means the client did not end
		// along with the server's sessions.
		t.join(15000);
		assertFalse(t.isAlive());
	}

	static X509Certificate certificate(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		return (X509Certificate) ks.getCertificate("gateway");
	}

	String line(String text) {
		// Returns the first captured log line that contains text; get() throws if there is none,
		// which fails the test.
		return log.toString().lines().filter(l -> l.contains(text)).findFirst().get();
	}

	@Test
	public void tunnelCarriesTheSessionAndCountsItsBytes() throws Exception {
		RdesktopHH rd = new RdesktopHH();
		Thread t = session(rd);
		acceptCertificate();
		waitForTicket();
		rd.showSSLcert(false);
		click(waitForShowing(CertificateDialog.class), "OK");
		waitFor(() -> gwLog.toString().contains("Action=Send&ID=1"));
		assertTrue(gwLog.toString().contains("Action=Start&Server=127.0.0.1&Port=" + ts.getPort()));
		end(t);
		waitFor(() -> gwLog.toString().contains("Action=Close&ID=1"));
		// Neither direction of the traffic statistics may read a zero count, so bytes must have
		// been counted both in and out.
		assertFalse(line("SSL Daten").matches(".*(in|out):\\s+0,000 .*"));
		assertFalse(line("davon HTTP Daten").matches(".*(in|out):\\s+0,000 .*"));
	}

	@Test
	public void certificateDialogShowsTheChainAndCancelStopsTheTunnel() throws Exception {
		Thread t = session();
		CertificateWarningDialog warning = waitForShowing(CertificateWarningDialog.class);
		click(warning, "Certificate...");
		CertificateDialog chain = waitForShowing(CertificateDialog.class);
		// The SHA-1 of the certificate's encoded form, in lower-case hex, is expected in row 8,
		// column 1 of the chain table once spaces are removed.
		byte[] sha1 = MessageDigest.getInstance("SHA1").digest(certificate(KEYSTORE).getEncoded());
		JTable table = (JTable) find(chain, JTable.class, null);
		assertEquals(HexFormat.of().formatHex(sha1), table.getValueAt(8, 1).toString().replaceAll("\\s", ""));
		click(chain, "OK");
		waitFor(() -> !chain.isDisplayable());
		// Cancel on the warning must end the session thread before the gateway ever sees a Start
		// action.
		click(warning, "Cancel");
		t.join(15000);
		assertFalse(t.isAlive());
		assertFalse(warning.isDisplayable());
		assertFalse(gwLog.toString().contains("Action=Start"));
	}

	@Test
	public void anAcceptedCertificateLetsNoOtherOnePass() throws Exception {
		// checkServerTrusted waits until the warning dialog is answered, so each check runs in its
		// own thread while the test clicks.
		QueryTrustManger tm = new QueryTrustManger();
		Thread t = new Thread(() -> {
			try {
				tm.checkServerTrusted(new X509Certificate[] { certificate(KEYSTORE) }, "RSA");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		acceptCertificate();
		t.join(15000);
		File other = new File("target/test-gateway-other.p12");
		// This Gateway is built and closed only for the keystore it leaves in the other file;
		// certificate(other) reads a different certificate from it.
		new Gateway(0, other, new PrintStream(gwLog, true)).close();
		Exception[] refused = new Exception[1];
		t = new Thread(() -> {
			try {
				tm.checkServerTrusted(new X509Certificate[] { certificate(other) }, "RSA");
			} catch (Exception e) {
				refused[0] = e;
			}
		});
		t.start();
		// A different certificate brings the warning up again even though the first one was
		// accepted, and Cancel must make the check throw CertificateException.
		click(waitForShowing(CertificateWarningDialog.class), "Cancel");
		t.join(15000);
		assertTrue(refused[0] instanceof CertificateException);
	}

	@Test
	public void shutDownClosesEveryClientOfTheRelay() throws Exception {
		RDPServer relay = new RDPServer(new RdesktopHH(), false);
		relay.SetGatewayServer("127.0.0.1", gw.getPort());
		relay.SetDestinationServer("127.0.0.1", ts.getPort());
		relay.InitSocket();
		relay.start();
		Socket[] clients = new Socket[2];
		for (int i = 0; i < clients.length; i++) {
			clients[i] = new Socket("127.0.0.1", relay.GetListenPort());
			clients[i].setSoTimeout(5000);
			acceptCertificate();
			int starts = i + 1;
			// split with limit -1 yields one piece more than there are matches, so after client i
			// the gateway log must hold at least i + 1 Start actions.
			waitFor(() -> gwLog.toString().split("Action=Start", -1).length > starts);
		}
		relay.ShutDown();
		// After ShutDown each client reads end of stream; a client left open would instead hit the
		// 5-second read timeout and fail.
		for (Socket c : clients)
			assertEquals(-1, c.getInputStream().read());
	}

	@Test
	public void proxyAsksForThePasswordAndTunnelsWithIt() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File conf = File.createTempFile("tinyproxy", ".conf");
		// The proxy listens on loopback and demands basic authentication with the same user and
		// password that are typed into the chooser below.
		Files.writeString(conf.toPath(), "Port " + port + "\nListen 127.0.0.1\nTimeout 60\nBasicAuth user " + "secret".repeat(10) + "\nLogLevel Connect\n");
		ByteArrayOutputStream proxyLog = new ByteArrayOutputStream();
		Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true).start();
		new Thread(() -> {
			try {
				proxy.getInputStream().transferTo(proxyLog);
			} catch (Exception e) {
				// proxy ended
			}
		}).start();
		try {
			Thread.sleep(500);
			Thread t = session("--proxy", "127.0.0.1:" + port, "--proxytype", "1");
			ProxyPasswordChooser chooser = waitForShowing(ProxyPasswordChooser.class);
			SwingUtilities.invokeAndWait(() -> {
				((JTextField) find(chooser, JTextField.class, null)).setText("user");
				((JPasswordField) find(chooser, JPasswordField.class, null)).setText("secret".repeat(10));
			});
			click(chooser, "OK");
			waitFor(() -> !chooser.isDisplayable());
			acceptCertificate();
			waitForTicket();
			// The client must first have been refused by the proxy, and the proxy must then have
			// tunnelled a CONNECT to the gateway's port.
			assertTrue(log.toString().contains("Proxy authentication required"));
			assertTrue(proxyLog.toString().contains("CONNECT 127.0.0.1:" + gw.getPort()));
			end(t);
		} finally {
			proxy.destroy();
		}
	}

	@Test
	public void brokenGatewayForcesOneReconnectWithoutTicket() throws Exception {
		Thread t = session();
		acceptCertificate();
		waitForTicket();
		int port = gw.getPort();
		// Replaces the gateway on the same port, so the open tunnel breaks while the client can
		// still reach a new gateway.
		gw.close();
		gw = new Gateway(port, KEYSTORE, new PrintStream(gwLog, true));
		waitFor(() -> log.toString().contains("Force Reconnect"));
		acceptCertificate();
		waitFor(() -> tsLog.toString().contains("[session 2] login"));
		assertTrue(log.toString().contains("initAdditionalChannels inReconnecting: yes"));
		// Leaves time for a late ticket to arrive. Exactly one nmchttp.exe command may reach the
		// terminal server across both sessions, so the reconnect must send none.
		Thread.sleep(1500);
		assertEquals(1, tsLog.toString().split("nmchttp.exe", -1).length - 1);
		end(t);
	}

	@Test
	public void unreachableGatewayEndsTheSessionWithoutReconnect() throws Exception {
		// With the gateway closed before the start, the session must end within 15 seconds and
		// never enter reconnecting.
		gw.close();
		Thread t = session();
		t.join(15000);
		assertFalse(t.isAlive());
		assertFalse(log.toString().contains("inReconnecting: yes"));
	}
}
