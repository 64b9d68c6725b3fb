/* Stand-in: a plain replacement for the RDP session engine, written from its callers in
 * com.lorletec.rdp (see README, "Stand-ins"). It parses the command line, connects to the stand-in
 * terminal server (wire described in Common), opens an empty session window, hands channel frames
 * to the registered VChannels and calls the hooks that RdesktopHH overrides. Nothing is rendered.
 */
package net.propero.rdp;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import net.propero.rdp.rdp5.VChannel;
import net.propero.rdp.rdp5.VChannels;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Rdesktop {
	static Logger logger = Logger.getLogger(Rdesktop.class);

	public Common common = new Common(this);

	/**
	 * Of these long options only use_rdp4, log4j_config and redirectDrives have an effect in this
	 * stub; the rest are accepted and ignored, whereas in the real engine flags such as console or
	 * debug_hex change the session.
	 */
	static final String[] LONG_FLAGS = { "noShellMaximize", "redirectSound", "console", "use_rdp4", "debug_key",
			"debug_hex", "debug_hex_drives", "no_remap_hash", "bmcache", "redirectClipboardOff", "seamlessRAIL",
			"seamlessRAILdbg", "showMsgIfServerCannotRAIL", "mppcCompression", "geometry100Percent" };
	static final String[] LONG_VALUES = { "log4j_config", "perfFlag", "seamlessRAILApp", "seamlessRAILAppParam",
			"redirectDrives" };

	private String host = null;
	private int hostPort = 3389;
	private volatile boolean reConnectForced = false;
	private volatile boolean exitRequested = false;
	private volatile boolean exitFine = true;
	private int exitCode = 0;
	/** The drive last announced (or to announce at connect); an empty directory means none. */
	private String driveName = null, driveDir = null;

	// ---- hooks for subclasses, neutral here ----
	public int getNumAdditionalOptions() {
		return 0;
	}

	public String getShortOptStringAdditional() {
		return "";
	}

	public LongOpt createLongOption(int number) {
		return null;
	}

	public boolean isAdditionalLongOpt(int number, Getopt g) {
		return false;
	}

	public boolean isAdditionalShortOpt(int character, Getopt g) {
		return false;
	}

	public void additionalOptionUsage() {
	}

	/** Returns false when the session must not connect. */
	public boolean initAdditionalOptionsFuncs(Options options, Common common, boolean inReconnect) {
		return true;
	}

	public void initAdditionalChannels(Options options, Common common, VChannels channels, boolean inReconnect)
			throws RdesktopException {
	}

	public void onConnected(Options options) {
	}

	public void onDisconnecting() {
	}

	public void onCloseSession(boolean fine) {
	}

	// ---- session ----
	public void mainFunc(String[] args) throws OrderException, RdesktopException {
		parse(args);
		Options options = common.options;
		boolean inReconnect = false;
		do {
			reConnectForced = false;
			exitRequested = false;
			exitFine = true;
			options.Server = host;
			options.serverUsed = host;
			options.port = hostPort;
			if (!initAdditionalOptionsFuncs(options, common, inReconnect))
				return;
			VChannels channels = new VChannels();
			initAdditionalChannels(options, common, channels, inReconnect);
			session(channels);
			inReconnect = true;
		} while (reConnectForced);
		if (!common.underApplet)
			System.exit(exitCode);
	}

	private void session(VChannels channels) throws RdesktopException {
		Options options = common.options;
		common.setConnectionState(1);
		try {
			// A plain TCP connect with no RDP negotiation, encryption or licensing, which the real
			// engine performs before any channel data flows.
			common.connect(options.serverUsed, options.port);
		} catch (IOException e) {
			common.setConnectionState(4);
			throw new RdesktopException("Cannot connect to " + options.serverUsed + ":" + options.port + ": " + e);
		}
		common.setConnectionState(2);
		logger.info("Connected to " + options.serverUsed + ":" + options.port);
		try {
			// The server learns only whether a password was given, never the password itself,
			// unlike the real engine, whose logon sends the credentials.
			String login = "user=" + options.username + "\ndomain=" + options.domain + "\nclient=" + options.hostname
					+ "\nshell=" + options.command + "\ndirectory=" + options.directory + "\nbpp=" + options.server_bpp
					+ "\ntitle=" + options.windowTitle + "\npassword=" + (options.password.length() > 0 ? "given" : "none")
					+ "\nchannels=" + channels.names() + "\n";
			byte[] bytes = login.getBytes(StandardCharsets.UTF_8);
			common.sendFrame("login", bytes, bytes.length);
			openWindow();
			if (driveDir != null && driveDir.length() > 0)
				announce("add " + driveName + "=" + driveDir);
			onConnected(options);
			String[] name = { "" };
			while (!name[0].equals("disconnect")) {
				RdpPacket packet = common.readFrame(name);
				VChannel channel = channels.find(name[0]);
				if (channel == null)
					continue;
				try {
					channel.process(packet);
				} catch (Exception e) {
					logger.warn("channel " + name[0] + ": " + e);
				}
			}
		} catch (IOException e) {
			logger.info("Connection ended: " + e);
		}
		boolean byClient = exitRequested;
		common.setConnectionState(byClient ? 3 : 5);
		onDisconnecting();
		if (common.frame != null)
			common.frame.dispose();
		if (common.seamlessFrame != null)
			common.seamlessFrame.dispose();
		common.close();
		common.setConnectionState(byClient ? 4 : 6);
		onCloseSession(byClient ? exitFine : true);
	}

	private void openWindow() {
		Options options = common.options;
		if (GraphicsEnvironment.isHeadless())
			return;
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		options.nScreens = screens.length;
		options.muMoBounds = new Rectangle[screens.length];
		options.muMoInsets = new Insets[screens.length];
		for (int i = 0; i < screens.length; i++) {
			options.muMoBounds[i] = screens[i].getDefaultConfiguration().getBounds();
			options.muMoInsets[i] = Toolkit.getDefaultToolkit().getScreenInsets(screens[i].getDefaultConfiguration());
		}
		Frame window;
		if (options.seamless)
			window = common.seamlessFrame = new Common.SeamlessFrame(options.windowTitle);
		else
			window = common.frame = new Frame(options.windowTitle);
		window.setSize(options.width, options.height);
		window.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit("window closed", 0, true);
			}
		});
		window.setVisible(true);
	}

	/** Ends the running session; the session loop then calls onDisconnecting and onCloseSession(fine). */
	public void exit(String reason, int code, boolean fine) {
		logger.info("exit: " + reason);
		exitFine = fine;
		exitCode = code;
		exitRequested = true;
		common.setConnectionState(3);
		common.close();
	}

	/** After true, the session connects again once it has ended. */
	public void setReConnectForced(boolean forced) {
		reConnectForced = forced;
	}

	public void removeLastRDrive() throws RdesktopException {
		if (driveDir != null && driveDir.length() > 0 && common.getConnectionState() == 2)
			announce("remove " + driveName);
		driveDir = null;
	}

	public void setNewRDrive(String name, String dir) throws RdesktopException {
		driveName = name;
		driveDir = dir;
		if (dir != null && dir.length() > 0 && common.getConnectionState() == 2)
			announce("add " + name + "=" + dir);
	}

	/** 1 when the drive last announced names no directory on this machine, else 0. */
	public int getRDriveServerConnectionError() {
		return (driveDir != null && driveDir.length() > 0 && !new File(driveDir).isDirectory()) ? 1 : 0;
	}

	private void announce(String text) throws RdesktopException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		try {
			common.sendFrame("drive", bytes, bytes.length);
		} catch (IOException e) {
			throw new RdesktopException("drive announcement failed: " + e);
		}
	}

	// ---- command line ----
	private void parse(String[] args) throws RdesktopException {
		Options options = common.options;
		int nBase = LONG_FLAGS.length + LONG_VALUES.length;
		LongOpt[] longopts = new LongOpt[nBase + getNumAdditionalOptions()];
		for (int i = 0; i < nBase; i++)
			longopts[i] = i < LONG_FLAGS.length ? new LongOpt(LONG_FLAGS[i], LongOpt.NO_ARGUMENT, null, 1)
					: new LongOpt(LONG_VALUES[i - LONG_FLAGS.length], LongOpt.REQUIRED_ARGUMENT, null, 1);
		for (int i = nBase; i < longopts.length; i++)
			longopts[i] = createLongOption(i - nBase);

		String log4jConfig = null;
		Getopt g = new Getopt("Rdesktop", args, "m:u:p:n:t:l:s:T:d:o:g:c:Af" + getShortOptStringAdditional(), longopts);
		int c;
		while ((c = g.getopt()) != -1) {
			switch (c) {
			case 0: // the long options return 0 (additional) or 1 (base)
			case 1:
				int index = g.getLongind();
				String arg = g.getOptarg();
				if (index >= nBase) {
					if (!isAdditionalLongOpt(index - nBase, g))
						usage();
				} else if (longopts[index].getName().equals("use_rdp4")) {
					options.use_rdp5 = false;
				} else if (longopts[index].getName().equals("log4j_config")) {
					log4jConfig = arg;
				} else if (longopts[index].getName().equals("redirectDrives")) {
					int eq = arg.indexOf('=');
					driveName = eq < 0 ? arg : arg.substring(0, eq);
					driveDir = eq < 0 ? "" : arg.substring(eq + 1);
				}
				break;
			case 'u':
				options.username = g.getOptarg();
				break;
			case 'p':
				options.password = g.getOptarg();
				break;
			case 'n':
				options.hostname = g.getOptarg();
				break;
			case 't':
				hostPort = parseNumber(g.getOptarg());
				break;
			case 's':
				options.command = g.getOptarg();
				break;
			case 'T':
				options.windowTitle = g.getOptarg();
				break;
			case 'd':
				options.domain = g.getOptarg();
				break;
			case 'o':
				options.server_bpp = parseNumber(g.getOptarg());
				break;
			case 'g':
				String[] wh = g.getOptarg().split("x");
				if (wh.length != 2)
					usage();
				options.width = parseNumber(wh[0]);
				options.height = parseNumber(wh[1]);
				break;
			case 'c':
				options.directory = g.getOptarg();
				break;
			case 'A':
				options.seamless = true;
				break;
			case 'm': // keymap, debug level and full screen are taken and not used
			case 'l':
			case 'f':
				break;
			case '?':
				usage();
				break;
			default:
				if (!isAdditionalShortOpt(c, g))
					usage();
			}
		}

		if (log4jConfig != null)
			PropertyConfigurator.configure(log4jConfig);
		else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements())
			BasicConfigurator.configure();

		// the server is the last argument that is no option: host or host:port
		if (g.getOptind() >= args.length)
			usage();
		String server = args[args.length - 1];
		int colon = server.indexOf(':');
		host = colon < 0 ? server : server.substring(0, colon);
		if (colon >= 0)
			hostPort = parseNumber(server.substring(colon + 1));
		if (options.windowTitle == null)
			options.windowTitle = host;
		if (options.hostname.length() == 0) {
			try {
				options.hostname = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				options.hostname = "localhost";
			}
		}
	}

	private int parseNumber(String value) throws RdesktopException {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			usage();
			return 0;
		}
	}

	private void usage() throws RdesktopException {
		System.err.println("Usage: [options] server[:port]");
		System.err.println("	-u user  -d domain  -p password  -n client name  -t port  -s shell  -c directory");
		System.err.println("	-T title  -o bpp  -g WxH  -m keymap  -l debug level  -A seamless  -f fullscreen");
		System.err.println("	--use_rdp4  --console  --log4j_config FILE  --redirectDrives NAME=DIR  --perfFlag N");
		System.err.println("	--redirectSound  --redirectClipboardOff  --bmcache  --seamlessRAIL  --seamlessRAILApp APP");
		additionalOptionUsage();
		throw new RdesktopException("wrong command line");
	}
}
