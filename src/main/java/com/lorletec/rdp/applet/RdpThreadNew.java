/*
 * Runs the external rdesktop client as a separate process on its own thread, building the command
 * from the given arguments and logging it with any value after "-p" masked. If the close time is
 * zero it reads the client's output to its end and waits for it to exit; otherwise it only sleeps
 * that long and leaves the process running. Afterwards it marks the parent applet disconnected,
 * repaints it, and can send the browser to a close URL.
 */
package com.lorletec.rdp.applet;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

class RdpThreadNew extends Thread {
	String[] args;
	String closeURL = null;
	String closeURLTarget = null;

	RdesktopApplet parentApplet = null;
	int closeTimeMSecs = 0;
	boolean noServer = false;

	public RdpThreadNew(final String[] args, final String closeURL, final String closeURLTarget, final RdesktopApplet ra,
			final boolean noServer, final int closeTimeSecs) {
		super();
		this.parentApplet = ra;
		this.args = args;

		this.closeURL = closeURL;
		this.closeURLTarget = closeURLTarget;
		this.noServer = noServer;

		// Seconds become milliseconds, e.g. 5 gives a 5000 ms sleep; 0 selects waiting for the
		// process instead.
		this.closeTimeMSecs = closeTimeSecs * 1000;
	}

	@Override
	public void run() {
		this.setPriority(Thread.MAX_PRIORITY);

		// After the dialog the thread still goes on to launch the client.
		if (this.noServer) {
			final String[] msg = new String[1];
			msg[0] = StringRes.getString("noServer");
			final Dialog d = new OKDialog(null, "Java RDP", msg);
			d.setVisible(true);
		}

		final Runtime r = Runtime.getRuntime();
		try {
			// Only the wait matters here; the exit code of "which" is not checked, and an
			// IOException merely logs and continues.
			final Process start = r.exec(new String[] { "which", "rdesktop" });
			start.waitFor();
		} catch (final InterruptedException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} catch (final IOException ex) {
			System.out.println("no which - try it anyway");
		}

		// Slot 0 holds the program name, so each argument shifts up by one.
		final String[] cmd = new String[this.args.length + 1];
		cmd[0] = "rdesktop";
		String arg = "";
		boolean isPwd = false;
		// Arguments {"-u","me","-p","x","host"} log as " -u me -p***** host"; the mask gets no
		// leading space.
		for (int ii = 0; ii < this.args.length; ii++) {
			if (isPwd) {
				arg += "*****";
				isPwd = false;
			} else {
				arg += " " + this.args[ii];

			}
			cmd[ii + 1] = this.args[ii];

			isPwd = this.args[ii].equals("-p");
		}

		System.out.println(cmd[0] + " --- " + arg);
		try {

			// The client's error output goes straight to ours, so no unread pipe can fill up.
			final Process proc = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			System.out.println(proc.toString());

			if (this.closeTimeMSecs == 0) {

				System.out.println("wait for finish");
				System.out.println("catching output");
				final BufferedReader procout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String line;
				// The output is read up to its end before the wait, so the client never blocks on it.
				while ((line = procout.readLine()) != null) {
					System.out.println("  OUT> " + line);
				}
				procout.close();
				proc.getOutputStream().close();
				proc.waitFor();

				try {
					System.out.println("done, return value is " + proc.exitValue());
				} catch (final IllegalThreadStateException ex) {
					System.out.println("ok, process is running asynchronously");
				}
			} else {

				try {
					Thread.sleep(this.closeTimeMSecs);
				} catch (final InterruptedException ex) {
				}
			}

		} catch (final InterruptedException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} catch (final IOException ex) {
			System.out.println("no rdesktop found!");
		}
		// Reached after normal completion or either caught exception, so the applet is marked
		// disconnected even when the launch fails.
		this.parentApplet.connectionState = RdesktopApplet.DISCONNECTED;
		this.parentApplet.repaint();

		System.out.println("Rdesktop.main finished");
		if (this.closeURL != null) {
			try {
				final URL u = new URL(this.closeURL);

				// With no target the URL opens through the context's default showDocument.
				if (this.closeURLTarget != null) {
					this.parentApplet.getAppletContext().showDocument(u, this.closeURLTarget);
				} else {
					this.parentApplet.getAppletContext().showDocument(u);
				}

				System.out.println(
						"Rdesktop.main finished -- redirect to: " + this.closeURL + "(" + this.closeURLTarget + ")" + "   /" + u.toString());
			} catch (final MalformedURLException e) {

				System.err.println(e.getClass().getName() + ": " + e.getMessage());
				e.printStackTrace();
			}

		}
	}

}
