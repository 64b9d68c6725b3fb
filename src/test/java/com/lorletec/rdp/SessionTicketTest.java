/*
 * Runs whole sessions with a ticket against a local TerminalServer, through mainFunc in a thread.
 * The results are read from the server log and from the SessionManager singleton.
 */
package com.lorletec.rdp;

import static com.lorletec.rdp.TestSupport.start;
import static com.lorletec.rdp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TerminalServer;

/** A session with a ticket against the stand-in terminal server, through RdesktopHH.mainFunc. */
public class SessionTicketTest {
	ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	TerminalServer server;

	@Before
	public void startServer() throws Exception {
		server = new TerminalServer(0, new PrintStream(serverLog, true));
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	String log() {
		// Reads under the stream's own lock, which is the monitor its synchronized write methods
		// use while the server logs.
		synchronized (serverLog) {
			return serverLog.toString();
		}
	}

	@Test
	public void ticketIsSentOnceAndSessionIsRegisteredUntilTheEnd() throws Exception {
		RdesktopHH rd = new RdesktopHH();
		Thread t = start(rd, "-u", "alice", "-d", "lab", "--ticket", "T1", "-t", "" + server.getPort(), "127.0.0.1");
		waitFor(() -> log().contains("command 0: nmchttp.exe /T:T1") && log().contains("nmrdp4"));
		// A short wait lets a second ticket command show up before counting; split with -1 gives
		// one piece more than there are matches.
		Thread.sleep(300);
		assertEquals(1, log().split("nmchttp.exe", -1).length - 1);
		int id = rd.NetManSessionID;
		assertTrue(id >= 0);
		assertEquals("alice", SessionManager.GetSessionManager().Sessions[id].User);
		assertTrue(SessionManager.GetSessionManager().Sessions[id].bInUse);

		server.endSessions();
		t.join(10000);
		assertFalse(t.isAlive());
		// Ending the sessions must free the registered slot and reset the client's NetManSessionID
		// to -1.
		assertFalse(SessionManager.GetSessionManager().Sessions[id].bInUse);
		assertEquals(-1, rd.NetManSessionID);
	}

	@Test
	public void rdp4RegistersNoCommandChannels() throws Exception {
		Thread t = start(new RdesktopHH(), "--use_rdp4", "--ticket", "T1", "-t", "" + server.getPort(), "127.0.0.1");
		waitFor(() -> log().contains("login channels="));
		// After login, 500 ms with no nmchttp.exe command shows that the RDP4 session opened no
		// command channel.
		Thread.sleep(500);
		server.endSessions();
		t.join(10000);
		assertFalse(log().contains("nmchttp.exe"));
	}
}
