/*
 * Covers session sharing, where a second client for the same user hands its ticket and title to
 * the first session instead of logging in. Also covers seamless screen contexts on a two-screen
 * display and the tray icon's Disconnect item. All sessions talk to one local TerminalServer,
 * whose log numbers the server-side sessions and records each command.
 */
package com.lorletec.rdp;

import static com.lorletec.rdp.TestSupport.start;
import static com.lorletec.rdp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TerminalServer;

/** Session sharing, screen contexts and the tray icon. */
public class SharingTest {
	ByteArrayOutputStream tsLog = new ByteArrayOutputStream();
	TerminalServer ts;

	@Before
	public void startServer() throws Exception {
		ts = new TerminalServer(0, new PrintStream(tsLog, true));
	}

	@After
	public void stopServer() throws Exception {
		ts.close();
	}

	Thread shared(RdesktopHH rd, String ticket, String title, String user) {
		// The server list matches the host only through its second entry, since entries are
		// compared whole.
		return start(rd, "--sessionsharing", "-A", "--serverlist", "other|127.0.0.1", "-u", user,
				"--ticket", ticket, "-T", title, "-t", "" + ts.getPort(), "127.0.0.1");
	}

	@Test
	public void secondSessionGoesIntoTheFirstOne() throws Exception {
		RdesktopHH first = new RdesktopHH();
		Thread t1 = shared(first, "T1", "first title", "alice");
		waitFor(() -> tsLog.toString().contains("/T:T1"));
		Thread t2 = shared(new RdesktopHH(), "T2", "second title", "alice");
		// The second client ends on its own after handing over its ticket, which arrives in
		// session 1; no session 2 is opened.
		t2.join(10000);
		assertFalse(t2.isAlive());
		waitFor(() -> tsLog.toString().contains("[session 1] command 0: nmchttp.exe /T:T2"));
		// Titles of the shared session are joined with a comma and a space, in the order the
		// clients came.
		assertEquals("first title, second title", SessionManager.GetSessionManager().getSessionTitle(first.NetManSessionID));
		assertFalse(tsLog.toString().contains("[session 2]"));

		// A different user does not match the shared session, so this client gets session 2.
		Thread t3 = shared(new RdesktopHH(), "T3", "third title", "bob");
		waitFor(() -> tsLog.toString().contains("[session 2] command 0: nmchttp.exe /T:T3"));
		ts.endSessions();
		t1.join(10000);
		t3.join(10000);
	}

	@Test
	public void seamlessSessionSendsEveryScreenOfATwoScreenDisplay() throws Exception {
		// Starts a virtual X server with two 800x600 screens; -displayfd 1 makes it print its
		// display number on standard output, which is read as the first line below.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "+xinerama", "-screen", "0", "800x600x24", "-screen",
				"1", "800x600x24").start();
		try {
			String display = new java.io.BufferedReader(new java.io.InputStreamReader(xvfb.getInputStream())).readLine();
			// The client runs in a child JVM, because only a new process can be pointed at the
			// virtual display through DISPLAY.
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "com.lorletec.rdp.RdesktopHH", "-A", "--ticket", "T6", "-t",
					"" + ts.getPort(), "127.0.0.1");
			pb.environment().put("DISPLAY", ":" + display);
			Process session = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
			waitFor(() -> tsLog.toString().contains("/T:T6"));
			ts.endSessions();
			assertTrue(session.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
			// Only the log before the ticket counts: the screen context must appear there twice,
			// once per screen.
			String before = tsLog.toString().split("/T:T6")[0];
			assertEquals(2, before.split("command 5: 1,0,0,800,600,0,0,800,600", -1).length - 1);
		} finally {
			xvfb.destroy();
		}
	}

	@Test
	public void trayDisconnectEndsTheSession() throws Exception {
		Process trayer = new ProcessBuilder("trayer").start();
		try {
			// The tray host program is started first, and the test waits until the system tray
			// reports support.
			waitFor(SystemTray::isSupported);
			RdesktopHH rd = new RdesktopHH();
			rd.setWithTray(true);
			Thread t = start(rd, "-T", "tray", "-t", "" + ts.getPort(), "127.0.0.1");
			TrayIcon[] icon = new TrayIcon[1];
			waitFor(() -> {
				for (TrayIcon i : SystemTray.getSystemTray().getTrayIcons())
					if (i.getToolTip().endsWith(" - tray"))
						icon[0] = i;
				return icon[0] != null;
			});
			MenuItem disconnect = icon[0].getPopupMenu().getItem(0);
			assertEquals("Disconnect", disconnect.getLabel());
			// Calls the Disconnect item's listener directly; the session must then end on the
			// server and its icon must leave the tray.
			disconnect.getActionListeners()[0].actionPerformed(new ActionEvent(disconnect, 0, "Disconnect"));
			t.join(10000);
			assertFalse(t.isAlive());
			assertTrue(tsLog.toString().contains("[session 1] ended"));
			assertFalse(java.util.Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(icon[0]));
		} finally {
			trayer.destroy();
		}
	}
}
