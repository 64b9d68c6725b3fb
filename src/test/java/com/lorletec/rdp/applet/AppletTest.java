/*
 * Hosts the applet classes as a browser would. host() puts each applet into a frame and gives it a
 * stub whose parameters come from name=value strings. It also supplies an AppletContext proxy that
 * records showDocument calls, then calls init() and start(). Anonymous subclasses override
 * cutStrToMaxPixLen to record every drawn text into shown, which the tests then poll. setUp resets
 * the stored home drive and the open-on-start flag, and tearDown disposes every frame.
 */
package com.lorletec.rdp.applet;

import static com.lorletec.rdp.TestSupport.click;
import static com.lorletec.rdp.TestSupport.find;
import static com.lorletec.rdp.TestSupport.waitFor;
import static com.lorletec.rdp.TestSupport.waitForShowing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TerminalServer;

/** The applets through init() and start(), with this test as their host. */
public class AppletTest {
	ByteArrayOutputStream tsLog = new ByteArrayOutputStream();
	TerminalServer ts;
	final List<Frame> frames = new ArrayList<Frame>();
	/**
	 * These lists are written from applet and event threads while the test reads them, hence the
	 * copy-on-write lists.
	 */
	final List<URL> shownDocuments = new CopyOnWriteArrayList<URL>();
	/** Every text the recording applets cut to their width, i.e. every text they show. */
	final List<String> shown = new CopyOnWriteArrayList<String>();
	/** false: the host calls init() and start() before it shows its window. */
	boolean displayFirst = true;

	@Before
	public void setUp() throws Exception {
		ts = new TerminalServer(0, new PrintStream(tsLog, true));
		// Starts every test with no home drive stored and the settings dialog off on start, since
		// preferences persist beyond the JVM.
		UserPrefs2 prefs = new UserPrefs2("");
		prefs.setRDrives("");
		prefs.setOpenDlgOnStart(false);
	}

	@After
	public void tearDown() throws Exception {
		ts.close();
		for (Frame f : frames)
			f.dispose();
	}

	/** Plays the applet host: a window, the parameters, init() and start(). */
	<A extends Applet> A host(A applet, String... params) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (String p : params)
			map.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		URL base = new File("target").toURI().toURL();
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppletContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("showDocument"))
						shownDocuments.add((URL) args[0]);
					return null;
				});
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return map.get(name);
			}

			public AppletContext getAppletContext() {
				return context;
			}

			public void appletResize(int width, int height) {
			}
		});
		Frame f = new Frame();
		frames.add(f);
		f.add(applet);
		f.setSize(1000, 140);
		// With displayFirst false the frame stays hidden, so init() and start() run before the
		// applet is shown.
		f.setVisible(displayFirst);
		applet.init();
		applet.start();
		return applet;
	}

	String[] session(String... more) {
		String[] base = { "server=127.0.0.1", "port=" + ts.getPort(), "username=alice", "realuser=Alice", "ticket=T9",
				"title=line" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		// For example, session("title=x") yields seven strings, and host() keeps x as the title
		// because the later entry wins.
		return all;
	}

	void stopAndWait(RdpApplet applet, String tsLine) throws Exception {
		// Takes the session thread before stop() so it can be joined, then waits for the server to
		// log the session's end.
		RdpThread t = applet.rThread;
		applet.stop();
		t.join(10000);
		waitFor(() -> tsLog.toString().contains(tsLine));
	}

	/**
	 * wasShown and rec share the test's monitor with the clear() in
	 * lineAppletsShowTitleAndTraffic, so a clear never interleaves with a record or a search.
	 */
	synchronized boolean wasShown(String text) {
		return shown.stream().anyMatch(s -> s.contains(text));
	}

	synchronized String rec(String text) {
		shown.add(text);
		return text;
	}

	static long timerThreads() {
		// java.util.Timer names its threads Timer- followed by a number, so this count shows
		// whether a timer thread was left running.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void controlBarShowsTheSessionAndStopEndsIt() throws Exception {
		RdpApplet applet = host(new RdpApplet01() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				// Records the text before it is cut, so full strings such as the real user name
				// can be matched.
				return super.cutStrToMaxPixLen(g, rec(str), max);
			}
		}, session("closeURL=http://127.0.0.1/closed", "dlgDriveModalTimeoutMsec="));
		waitFor(() -> tsLog.toString().contains("command 0: nmchttp.exe /T:T9"));
		waitFor(() -> wasShown("Connected") && wasShown("Alice") && applet.rDesktop.common.getKBsRecv() > 0);

		// Three clicks on the control bar must print Frame toFront and leave no extra timer thread
		// behind. Standard output is captured meanwhile and restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		long timers = timerThreads();
		try {
			for (int i = 0; i < 3; i++)
				applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 40, 40, 1, false));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Frame toFront"));
		assertEquals(timers, timerThreads());

		stopAndWait(applet, "[session 1] ended");
		waitFor(() -> shownDocuments.size() == 1);
		assertEquals("http://127.0.0.1/closed", shownDocuments.get(0).toString());
	}

	@Test
	public void appletInitializedBeforeItIsShownTakesTheMouseAndDestroyClosesItsDialog() throws Exception {
		displayFirst = false;
		new UserPrefs2("").setOpenDlgOnStart(true);
		RdpApplet applet = host(new RdpApplet01(), session());
		DlgSettings dlg = waitForShowing(DlgSettings.class);
		waitFor(() -> tsLog.toString().contains("command 0: nmchttp.exe /T:T9"));
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_MOVED, 0, 0, 40, 40, 0, false));
		stopAndWait(applet, "[session 1] ended");
		applet.destroy();
		waitFor(() -> !dlg.isShowing());
	}

	@Test
	public void noServerShowsTheMessage() throws Exception {
		// With no parameters there is no server, so an OKDialog with a message label must appear.
		// actionPerformed(null) closes it, since OKDialog ignores the event.
		host(new RdpApplet());
		OKDialog dialog = waitForShowing(OKDialog.class);
		assertTrue(find(dialog, java.awt.Label.class, null) != null);
		dialog.actionPerformed(null);
	}

	@Test
	public void lineAppletsShowTitleAndTraffic() throws Exception {
		RdpApplet[] applets = { new RdpLineApplet() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				// Records after cutting, so the long title only counts as shown if it fit its
				// column uncut.
				return rec(super.cutStrToMaxPixLen(g, str, max));
			}
		}, new RdpLineApplet01() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return rec(super.cutStrToMaxPixLen(g, str, max));
			}
		}, new RdpLineApplet02() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return rec(super.cutStrToMaxPixLen(g, str, max));
			}
		} };
		String title = "a line title that is long enough to be cut at the wrong width but still fits in the title column of each line";
		for (int i = 0; i < applets.length; i++) {
			RdpApplet line = host(applets[i], session("title=" + title));
			// The rate must be a positive whole number of KB/s; 0 KB/s does not match.
			waitFor(() -> wasShown(title) && shown.stream().anyMatch(s -> s.matches("[1-9]\\d* KB/s")));
			// The server numbers sessions in order, so applet i ends session i + 1.
			stopAndWait(line, "[session " + (i + 1) + "] ended");
			waitFor(() -> wasShown("Session closed") || wasShown("Disconnected"));
			synchronized (this) {
				shown.clear();
			}
		}
	}

	@Test
	public void homeDriveIsStoredAndReachesTheSession() throws Exception {
		String dir = Files.createTempDirectory("home").toString();
		Preferences node = Preferences.userRoot().node("/HH-SoftwareGmbH/JAVARdpV1");
		new UserPrefs2("").setOpenDlgOnStart(true);
		RdpApplet first = host(new RdpApplet01() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return super.cutStrToMaxPixLen(g, rec(str), max);
			}
		}, session());
		DlgSettings dlg = waitForShowing(DlgSettings.class);
		// Types the directory into the dialog's first text field on the event thread.
		SwingUtilities.invokeAndWait(() -> ((JTextField) find(dlg, JTextField.class, null)).setText(dir));
		click(dlg, "Don't open this dialog on start");
		waitFor(() -> "0".equals(node.get("openOnStart", null)));
		click(dlg, "OK");
		waitFor(() -> tsLog.toString().contains("[session 1] drive add Home=" + dir));
		// OK redirects the directory as drive Home and stores it as Home= followed by the path.
		assertEquals("Home=" + dir, node.get("rDrives", null));
		waitFor(() -> wasShown(dir));
		stopAndWait(first, "[session 1] ended");

		RdpApplet second = host(new RdpApplet01(), session());
		waitFor(() -> tsLog.toString().contains("[session 2] drive add Home=" + dir));
		// The second applet opens no dialog and passes the stored drive as --redirectDrives ahead
		// of the server host.
		assertTrue(String.join(" ", second.rThread.args).contains("--redirectDrives Home=" + dir + " 127.0.0.1"));
		// A click at x 119 in the control bar reopens the settings dialog. Delete then removes the
		// drive from the session and clears the stored value to an empty string.
		second.dispatchEvent(new MouseEvent(second, MouseEvent.MOUSE_CLICKED, 0, 0, 119, 40, 1, false));
		DlgSettings home = waitForShowing(DlgSettings.class);
		click(home, "Delete");
		waitFor(() -> tsLog.toString().contains("[session 2] drive remove Home"));
		assertEquals("", node.get("rDrives", null));
		stopAndWait(second, "[session 2] ended");
	}

	@Test
	public void modalHomeDriveDialogIsClosedByItsTimer() throws Exception {
		new UserPrefs2("").setOpenDlgOnStart(true);
		long begin = System.currentTimeMillis();
		RdpApplet applet = new RdpApplet01();
		long timers = timerThreads();
		host(applet, session("dlgDriveShowModal=yes", "dlgDriveModalTimeoutMsec=1000"));
		// host() must take at least 1000 ms, because the modal dialog holds up init() or start()
		// until its timer closes it. The timer thread must then be gone.
		assertTrue(System.currentTimeMillis() - begin >= 1000);
		waitFor(() -> timerThreads() == timers);
		waitFor(() -> tsLog.toString().contains("command 0: nmchttp.exe /T:T9"));
		stopAndWait(applet, "[session 1] ended");
	}

	@Test
	public void nativeClientAppletsRunRdesktop() throws Exception {
		for (RdesktopApplet applet : new RdesktopApplet[] { new RdesktopApplet(), new RdesktopLineApplet() }) {
			// A loopback listener plays the server. Each applet must open an RDP connection whose
			// first 40 bytes carry the mstshash cookie with the user name.
			try (ServerSocket listener = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
				listener.setSoTimeout(15000);
				host(applet, "server=127.0.0.1:" + listener.getLocalPort(), "username=alice", "title=native");
				try (Socket s = listener.accept()) {
					byte[] request = s.getInputStream().readNBytes(40);
					assertTrue(new String(request, "ISO-8859-1").contains("mstshash=alice"));
				}
				waitFor(() -> applet.connectionState == RdesktopApplet.DISCONNECTED);
			}
		}
	}

	@Test
	public void parametersBecomeTheArgumentLines() throws Exception {
		RdpApplet applet = host(new RdpApplet(), "server=127.0.0.1", "port=1", "username=alice", "password=pw", "seamless=yes",
				"fullscreen=0", "rdp4=true", "reSound=maybe", "sessionsharing=yes", "dlgDriveNeverOnStart=yes");
		// reSound=maybe and dlgDriveNeverOnStart=yes add no argument, sessionsharing passes its
		// value on, and the server host comes last.
		assertArrayEquals(new String[] { "--noShellMaximize", "-u", "alice", "-p", "pw", "-t", "1", "-A", "--use_rdp4",
				"--sessionsharing", "yes", "127.0.0.1" }, applet.rThread.args);

		RdesktopApplet older = host(new RdesktopApplet(), "server=127.0.0.1:1", "username=alice", "perfflag=15",
				"redirectClipboardOff=yes", "reSound=alsa", "fullscreen=yes");
		String[] args = older.rThread.args;
		assertEquals("-k", args[0]);
		assertArrayEquals(new String[] { "-u", "alice", "-f", "-D", "-x", "0xf", "-r", "clipboard:off", "-r",
				"sound:local:alsa", "127.0.0.1:1" }, java.util.Arrays.copyOfRange(args, 2, args.length));
	}

	@Test
	public void preferencesKeepTheHomeDirectoryPerNode() throws Exception {
		Preferences.userRoot().node("/HH-SoftwareGmbH/JAVARdpV1/sub").put("rDrives", "Home=/sub");
		// rDrives holds Home= followed by the directory, and getRDriveDir returns the directory
		// alone.
		assertEquals("/sub", new UserPrefs2("sub").getRDriveDir());
		new UserPrefs2("").setRDrives("/root");
		assertEquals("Home=/root", Preferences.userRoot().node("/HH-SoftwareGmbH/JAVARdpV1").get("rDrives", null));
		Preferences.userRoot().node("/HH-SoftwareGmbH/JAVARdpV1/sub").put("rDrives", "nodrive");
		// A sub node whose rDrives holds no Home= entry falls back to the root node's directory.
		assertEquals("/root", new UserPrefs2("sub").getRDriveDir());
		Preferences.userRoot().node("/HH-SoftwareGmbH/JAVARdpV1/sub").put("openOnStart", "1");
		// openOnStart 1 in the sub node turns the flag on there only; the root node keeps the
		// false stored in setUp.
		assertTrue(new UserPrefs2("sub").openDlgOnStart);
		assertFalse(new UserPrefs2("").openDlgOnStart);
	}

	@Test
	public void textIsCutToThePixelWidth() {
		Graphics g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics();
		RdpApplet applet = new RdpApplet();
		int width = g.getFontMetrics().stringWidth("ABC...");
		// A width equal to that of ABC... fits three letters plus the ellipsis. The full text's
		// own width returns it unchanged, and one pixel leaves only the ellipsis.
		assertEquals("ABC...", applet.cutStrToMaxPixLen(g, "ABCDEFGHIJ", width));
		assertEquals("ABCDEFGHIJ", applet.cutStrToMaxPixLen(g, "ABCDEFGHIJ", g.getFontMetrics().stringWidth("ABCDEFGHIJ")));
		assertEquals("...", applet.cutStrToMaxPixLen(g, "ABCDEFGHIJ", 1));
	}
}
