/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp;

import java.awt.Insets;
import java.awt.Rectangle;

/** The settings of one session, filled from the command line by Rdesktop.mainFunc. */
public class Options {
	/** The server as given; serverUsed and port are where the session connects. */
	public String Server = null;
	public String serverUsed = null;
	public int port = 3389;

	public String username = "";
	public String domain = "";
	public String password = "";
	public String hostname = "";
	public String command = "";
	public String directory = "";
	public String windowTitle = null;
	public String windowsTitleConst = "Java RDP";
	public int server_bpp = 16;
	public int width = 800;
	public int height = 600;
	public boolean seamless = false;
	public boolean use_rdp5 = true;

	/** The local screens, read at connect. */
	public int nScreens = 0;
	public Rectangle[] muMoBounds = new Rectangle[0];
	public Insets[] muMoInsets = new Insets[0];
	public boolean muMoInsetsByServer = false;
}
