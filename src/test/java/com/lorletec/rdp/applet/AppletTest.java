package com.lorletec.rdp.applet;

import static com.lorletec.rdp.TestSupport.click;
import static com.lorletec.rdp.TestSupport.find;
import static com.lorletec.rdp.TestSupport.waitFor;
import static com.lorletec.rdp.TestSupport.waitForShowing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.util.prefs.Preferences;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TerminalServer;

/** J9 to J12: the applets through init() and start(), with this test as their host. */
public class AppletTest {
	ByteArrayOutputStream tsLog = new ByteArrayOutputStream();
	TerminalServer ts;
	final List<Frame> frames = new ArrayList<Frame>();
	final List<URL> shownDocuments = new ArrayList<URL>();
	/** Every text the recording applets cut to their width, i.e. every text they show. */
	final List<String> shown = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		ts = new TerminalServer(0, new PrintStream(tsLog, true));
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
		f.addNotify();
		applet.init();
		applet.start();
		f.setVisible(true);
		return applet;
	}

	String[] session(String... more) {
		String[] base = { "server=127.0.0.1", "port=" + ts.getPort(), "username=alice", "realuser=Alice", "ticket=T9",
				"title=line" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return all;
	}

	void stopAndWait(RdpApplet applet, String tsLine) throws Exception {
		RdpThread t = applet.rThread;
		applet.stop();
		t.join(10000);
		waitFor(() -> tsLog.toString().contains(tsLine));
	}

	synchronized boolean wasShown(String text) {
		return shown.stream().anyMatch(s -> s.contains(text));
	}

	synchronized String rec(String text) {
		shown.add(text);
		return text;
	}

	@Test
	public void controlBarShowsTheSessionAndStopEndsIt() throws Exception {
		RdpApplet applet = host(new RdpApplet01() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return super.cutStrToMaxPixLen(g, rec(str), max);
			}
		}, session("closeURL=http://127.0.0.1/closed"));
		waitFor(() -> tsLog.toString().contains("command 0: nmchttp.exe /T:T9"));
		waitFor(() -> wasShown("Connected") && wasShown("Alice") && applet.rDesktop.common.getKBsRecv() > 0);

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_CLICKED, 0, 0, 40, 40, 1, false));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Frame toFront"));

		stopAndWait(applet, "[session 1] ended");
		waitFor(() -> shownDocuments.size() == 1);
		assertEquals("http://127.0.0.1/closed", shownDocuments.get(0).toString());
	}

	@Test
	public void noServerShowsTheMessage() throws Exception {
		host(new RdpApplet());
		OKDialog dialog = waitForShowing(OKDialog.class);
		assertTrue(find(dialog, java.awt.Label.class, null) != null);
		dialog.actionPerformed(null);
	}

	@Test
	public void lineAppletsShowTitleAndTraffic() throws Exception {
		RdpApplet[] applets = { new RdpLineApplet() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return super.cutStrToMaxPixLen(g, rec(str), max);
			}
		}, new RdpLineApplet01() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return super.cutStrToMaxPixLen(g, rec(str), max);
			}
		}, new RdpLineApplet02() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return super.cutStrToMaxPixLen(g, rec(str), max);
			}
		}, new RdpLineAppletAll() {
			public String cutStrToMaxPixLen(Graphics g, String str, int max) {
				return super.cutStrToMaxPixLen(g, rec(str), max);
			}
		} };
		for (int i = 0; i < applets.length; i++) {
			RdpApplet line = host(applets[i], session());
			waitFor(() -> wasShown("line") && shown.stream().anyMatch(s -> s.matches("[1-9]\\d* KB/s")));
			stopAndWait(line, "[session " + (i + 1) + "] ended");
			waitFor(() -> wasShown("Session closed") || wasShown("Disconnected"));
			synchronized (this) {
				shown.clear();
			}
		}
	}
}
