/*
 * Runs as a browser applet that turns applet parameters into an rdesktop-style argument list,
 * starts an RdpThreadNew with it, and draws a small status panel into an off-screen image. init
 * loads the icons, reads reDrives and may redirect System.out and System.err into a TextArea.
 * start builds the argument line, registers observers on userPrefs, may show the drive dialog
 * modally or on its own thread, and starts the connection thread. paintBackGraphic redraws the
 * panel from connectionState, rDriveAppSession and dispUser, and the mouse adapters use the
 * rmouseHome rectangle it records to open the drive dialog. stop removes the observers and
 * notifies the applet's monitor, and destroy flushes images and closes a threaded dialog.
 */
package com.lorletec.rdp.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.im.InputContext;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Timer;

public class RdesktopApplet extends Applet implements Observer {

	/**
	 * Pixel gap used between drawn elements and as padding inside the black box.
	 */
	final int space = 4;

	TextArea aTextArea = null;
	PrintStream aPrintStream = null;
	boolean redirectOutput = false;
	String optstr;
	int posOptstrAb = 0;



	Image imgUserHomeDisabled;
	Image imgUserHome;
	Image imgNoUserHome;
	Image imgZert;

	boolean withKBInOut 		  = true;
	Image   imgKBIn;
	Image   imgKBOut;
	final boolean canShowZert = false;
	boolean canChooseRDir     = true;
	
	final boolean canClickToFront  = false;

	/**
	 * Hit areas for the panel icons; rmouseHome is filled in by setHomeButton during painting and
	 * read by the mouse adapters, so it stays empty until the first paint that draws a home image.
	 */
	Rectangle  rmouseHome = new Rectangle();
	Rectangle  rmouseZert = new Rectangle();
	Rectangle  rmouseToFront = new Rectangle();

	String dispUser;
	DlgSettings dlg = null;
	
	boolean doModalSets = true;
	boolean doModalCert = true;

	String appName   = "HHJavaRDP";


    public void onFinished()
    {
    }



	Image offscreenImage;


	/**
	 * Size of the off-screen panel; a subclass changes these before init, because init creates the
	 * image with them.
	 */
	int oiHeight = 105;
	int oiWidth  = 405;

	UserPrefs2 userPrefs = new UserPrefs2("");

	/**
	 * Remote drive directory read from userPrefs; the empty string means none is chosen, which
	 * selects the no-home icon and leaves the disk argument out in start.
	 */
	String rDriveAppSession = "";

	public static final int CONNECTING = 1;
	public static final int DISCONNECTED = 2;
	/**
	 * Set to CONNECTING in start; any value other than the two constants makes the panel show
	 * "...".
	 */
	int connectionState;

	/**
	 * Registered on userPrefs in start next to the applet itself; its update does nothing.
	 */
	class ObserverRDriveChanged implements Observer {
		public void update(Observable o, Object args) {
		}
	}
	class MyMouseMotionAdapter
			extends MouseMotionAdapter
			{

		/**
		 * Shows a hand cursor only over the home-button area and only while drive choice is
		 * allowed.
		 */
		public void mouseMoved(MouseEvent e) {

			Point pp = new Point(e.getX(), e.getY());
			

			if (canChooseRDir && rmouseHome.contains(pp) ) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			else
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	class MyMouseAdapter extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {

			Point pp = new Point(e.getX(), e.getY());
			
			if (canChooseRDir && rmouseHome.contains(pp) ) {
				// Opens the drive dialog on its own thread with no timeout.
				showDriveDlg(true,0);
			}
		}

    }

	/**
	 * Drops one trailing character at a time until the rest plus "..." fits; e.g. if "ABCDEFG" is
	 * too wide and "ABCD..." is the first that fits, the result is "ABCD...". A string that
	 * already fits comes back unchanged.
	 */
	public String cutStrToMaxPixLen(Graphics g, String str, int maxPixWidth)
	{
		if (g.getFontMetrics() == null) return str;
		if (g.getFontMetrics().stringWidth(str)<=maxPixWidth) return str;
		
		while(true)
		{
			str = str.substring(0, str.length()-1);
			if (g.getFontMetrics().stringWidth(str+"...")<=maxPixWidth) break;
		}
		return str+"...";
	}
    
	/**
	 * Draws the icon and sets rmouseHome to its bounds; with a null image nothing is drawn and the
	 * rectangle keeps its previous values.
	 */
	public void setHomeButton(Image imgHome, Graphics g, int x, int y) {
		if (imgHome != null) {
			g.drawImage(imgHome, x, y, this);
			rmouseHome.width  = imgHome.getWidth(this);
			rmouseHome.height = imgHome.getHeight(this);
			rmouseHome.x = x;
			rmouseHome.y = y;
		}
	}	
	
	public void setHomeButton2(Image imgHome, int x, int y, int width, String dispRDrive, Color fg, Graphics g) {
		// The icon's y uses rmouseHome.height as it was before this call, since the argument is
		// computed before setHomeButton updates it; on the first paint that height is 0.
		setHomeButton(imgHome, g, x, y -rmouseHome.height  + space);

		g.setFont(new Font("SansSerif", Font.PLAIN, 11));

		g.setColor(fg);
		int strx = x + space + rmouseHome.width + space;
		int stry = y;
		// The label gets the width that is left after the icon and two gaps.
		String str = cutStrToMaxPixLen(g, dispRDrive, width-(space + rmouseHome.width + space));
		g.drawString(str, strx, stry);

		// Widens the click area over the label, so clicking the drive text also opens the dialog.
		rmouseHome.width += g.getFontMetrics().stringWidth(str) + space+space;

	}


	/**
	 * Draws the whole panel into offscreenImage: background, a hint line, a black box split by a
	 * vertical line at xMid and a horizontal line at yMid, the keyboard icons on the left, the
	 * certificate icon and drive button on the right, and the state and user texts along the
	 * bottom row.
	 */
	public void paintBackGraphic() {

		int xControl;
		int yControl;
		int wControl;
		int hControl;

		int xMid;
		int yMid;
		int ix;
		int iy;

		int x;
		int y;

		if (offscreenImage == null) return;

		Graphics g = offscreenImage.getGraphics();

		Color colBackground = new Color(0x4F6373);


		xControl = 20; 
		yControl = 30;
		
		wControl = 350;
		hControl = 46;

		xMid = xControl + 80;
		yMid = yControl + hControl / 2;
		
		g.setColor(colBackground);
		g.fillRect(0, 0, oiWidth, oiHeight);
				

		g.setFont(new Font("SansSerif", Font.PLAIN, 9));
		String str = StringRes.getString("dontClose");
		int width = g.getFontMetrics().stringWidth(str);
		// Centres the hint over the black box.
		x = xControl + (wControl - width) / 2;
		y = yControl - 10;
		g.setColor(new Color(0xD9D7AC));
		g.drawString(str, x, y);

		g.setColor(Color.BLACK);
		g.fillRect(xControl, yControl, wControl, hControl);

		g.setColor(colBackground);
		g.drawLine(xMid, yMid, xControl + wControl, yMid);
		g.drawLine(xMid, yControl, xMid, yControl + hControl);

		{
			if (imgKBOut != null) {
				g.drawImage(imgKBOut, xControl + space, yControl + space, this);
			}
			if (imgKBIn != null) {
				g.drawImage(imgKBIn, xControl + space, yMid + space, this);
			}
			
			if (imgZert != null) {
				g.drawImage(imgZert, xMid + space, yMid + space, this);
				rmouseZert.width = 	imgZert.getWidth(this);
				rmouseZert.height = imgZert.getHeight(this);
				rmouseZert.x = xMid + space;
				rmouseZert.y = yMid + space;
			}
		}
	


		String dispRDrive = StringRes.getString("rDriveNotAllowed");

		ix = xMid + space;
		// Baseline of the drive label, 6 pixels above the middle line; setHomeButton2 places the
		// icon relative to it and is given wControl - xMid, i.e. 350 - 100 = 250 pixels.
		iy = yMid - 6;
		if (canChooseRDir) {
			if (rDriveAppSession.equals("") ) {
				setHomeButton2(imgNoUserHome,  ix, iy, wControl - xMid, StringRes.getString("rDriveNotSelected"), Color.WHITE, g);
			} else {
				dispRDrive = rDriveAppSession;
				setHomeButton2(imgUserHome,  ix, iy, wControl - xMid, dispRDrive, Color.WHITE, g);
			} 
		} else {
			setHomeButton2(imgUserHomeDisabled,ix, iy,  wControl - xMid, StringRes.getString("rDriveNotAllowed"), Color.GRAY, g);
		}


		g.setFont(new Font("SansSerif", Font.PLAIN, 11));
		g.setColor(Color.WHITE);

		String msg = null;
	
		switch (connectionState) {
	
			case CONNECTING:
				msg = StringRes.getString("CONNECTING");
				break;
	
			case DISCONNECTED:
				msg = StringRes.getString("DISCONNECTED");
				break;
			default:
		}
		if (msg == null) {
			msg = "...";
	
		}

		
		

		int strx;
		int stry;
		// The state text starts just right of the certificate icon.
		strx = xMid + space + imgZert.getWidth(this) + space;
		stry = yControl + hControl - (space + 2);
		str = cutStrToMaxPixLen(g, msg, wControl - strx);
		g.drawString(str, strx, stry);
		// stateTo is computed from the full message width, not from the shortened text.
		int pixLenState = g.getFontMetrics().stringWidth(msg);
		
		int stateTo = strx + space + pixLenState;
		
	

		
		stry = yControl + hControl - (space + 2);
		int pixLenUser = 0;

		if (dispUser != null && !dispUser.equals("")) {
			str = dispUser;
		}
		else
		{
			str = StringRes.getString("unknown");
		}
		 pixLenUser = g.getFontMetrics().stringWidth(str);
		

		g.setColor(colBackground);
		// Places the divider so the user name fits at the right; e.g. with wControl 350 and a
		// 60-pixel name it is at 350 - (60 + 4 + 4) = 282, and it moves right to stateTo if the
		// state text reaches past that.
		int linePosX = wControl - (pixLenUser + space + space);
		if (stateTo > linePosX)
		{
			linePosX = stateTo;
		}
		g.drawLine(linePosX, yMid, linePosX, yControl + hControl);
		
		g.setColor(Color.WHITE);
		strx = linePosX+space;
		str = cutStrToMaxPixLen(g, str, wControl-strx);
		g.drawString(str, strx, stry);
		// This Graphics was obtained from the off-screen image, so it is released here.
		g.dispose();


	}

	/**
	 * Redraws the off-screen image on every paint and then copies it to the origin.
	 */
	public void paint(Graphics g) {
		if (offscreenImage != null) {
			paintBackGraphic();
			g.drawImage(offscreenImage, 0, 0, this);
		}
	}

	/**
	 * Called when userPrefs changes. It re-reads the drive and paints at once through
	 * getGraphics(), which is null while the applet is not displayable.
	 */
	public void update(Observable o, Object arg) {
		rDriveAppSession = userPrefs.getRDriveDir();

		Graphics g = getGraphics();
		if (g != null) {
			update(g);
			g.dispose();
		}
	}

	/**
	 * Replaces the AWT default, which clears the background before painting, so a repaint goes
	 * straight to paint.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	private Image loadImage(String filename) {
		URL url = null;
		try {
			url = new URL(getCodeBase().toString() + filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Image img = getImage(url);

		return img;
	}

	/**
	 * Looks the name up through the thread's context class loader and blocks on a MediaTracker
	 * until the image has loaded, so its width and height are known when painting. Any failure is
	 * printed and img is returned as far as it was built, possibly null.
	 */
	public Image getImageResource(String name) {

		Image img = null;
		try 
		{
		    ClassLoader loader = Thread.currentThread().getContextClassLoader();
		    URL url = loader.getResource(name); 
		    img = getToolkit().getImage(url);
		    MediaTracker mt = new MediaTracker(this);
		    mt.addImage(img, 0);	    
		    try { mt.waitForAll(); }
		    catch (InterruptedException ie) { }
		}
		catch (Exception e) { 
		    System.err.println("Error in getImageResource: " + name); 
		    e.printStackTrace(); 
		    System.err.println(e.toString()); 
		} 
		return img;
	}

    /**
     * Must run before start and paint: it creates the off-screen image, reads the current drive
     * and loads every icon that painting and destroy use.
     */
    public void init() {
        try {
        	System.out.println("---- init Applet....");

			// createImage returns null while the applet is not displayable; paint and
			// paintBackGraphic then draw nothing.
			offscreenImage = createImage(oiWidth, oiHeight);

			rDriveAppSession = userPrefs.getRDriveDir();

			String reDrives = getParameter("reDrives");
			canChooseRDir = true;
			if (reDrives !=null)
			{
				// Any reDrives value other than no or false, ignoring case, keeps drive choice
				// enabled.
				canChooseRDir = !(reDrives.toLowerCase().equals("no")||reDrives.toLowerCase().equals("false"));
					
			}
			imgUserHome = getImageResource("home-yes.jpg");
			imgNoUserHome = getImageResource("home-no.jpg");
			imgUserHomeDisabled = getImageResource("home-disable.jpg");


			imgZert = getImageResource("ssl-no.jpg");
			
			if (withKBInOut)
			{
				imgKBIn = getImageResource("in-gruen.jpg");
				imgKBOut = getImageResource("out-rot.jpg");
			}
		
		
			addMouseListener(new MyMouseAdapter());
			addMouseMotionListener(new MyMouseMotionAdapter());

			// Only the value yes, ignoring case, turns redirection on.
			redirectOutput = isSet("redirectOutput");

			if (redirectOutput) {

				// From here on, array writes from both streams are appended to aTextArea by
				// FilteredStream instead of reaching the ByteArrayOutputStream.
				aPrintStream = new PrintStream(new FilteredStream(new ByteArrayOutputStream()));

				System.setOut(aPrintStream);
				System.setErr(aPrintStream);

				aTextArea = new TextArea();
				setLayout(new BorderLayout());
				add("Center", aTextArea);
			}			

        } catch(Exception e) {
            e.printStackTrace();
        }
    	System.out.println("...init Applet END");
    }

    RdpThreadNew rThread = null;
    ShowDriveDlgThread dlgDriveThread = null;
 
    /**
     * Separator of the argument line; spaces in paramstring are turned into it so StringTokenizer
     * can split everything at the end of start, and a value containing it is split there too.
     */
    static final String TOKENIZER = "§";

    String dlgDriveText = "";
    boolean dlgDriveShowThreaded = true;
    /**
     * 0 means the modal dialog is not closed by a timer.
     */
    int     dlgDriveModalTimeout = 0;
    
    /**
     * Does nothing when drive choice is disabled. In threaded mode the dialog runs on
     * ShowDriveDlgThread and this returns at once; otherwise it blocks in showDlg, and a Timer
     * task closes the dialog after timeoutMs when that is positive.
     */
    private void showDriveDlg(boolean threaded, int timeoutMs)
    {
		    
		if (canChooseRDir) 
		{
		    if (threaded) {
		    	dlgDriveThread = new ShowDriveDlgThread(dlgDriveText,userPrefs,this); 
		    	dlgDriveThread.start();
		    	// The reference is kept so that destroy can close the dialog.
		    } else {
				dlg = new DlgSettings(dlgDriveText,userPrefs, true, false);

				Timer timer = null;
				if (timeoutMs > 0) {
					TimerTaskCloseDlg tt = new TimerTaskCloseDlg(dlg);
					timer = new Timer();
			        timer.schedule(tt, timeoutMs);
				} 


				dlg.showDlg();
				// Cancelling ends the timer once the dialog has returned, whether the user or the
				// task closed it.
				if (timer != null) timer.cancel();
				dlg = null;
		    	
		    }
		}
    }
    	
    public String getName() { 
    	return appName;
    }

    /**
     * Builds the keymap name from the input locale: de/DE gives "de", en/US gives "en-us", en with
     * no country gives "en". Only when the language is empty too does it fall back to "en-gb".
     */
    private String setDefaultKeyMap()
    {
    	String mapFile = null;
    	
    	InputContext ic = InputContext.getInstance();
    	Locale layout = ic.getLocale();
    	
    	String lang = layout.getLanguage().toLowerCase();
    	mapFile = lang;
    	String country = layout.getCountry().toLowerCase();
    	if (!lang.equals(country) && country.length() > 0)
    		mapFile +=   "-"+country;

    	if (mapFile.equals(""))
    	{
    		mapFile = "en-gb";
    	}
		
    	System.out.println("default MAP-File is: "+mapFile+"("+lang+"/"+country+")");
		return mapFile;
    }
    /**
     * Builds the argument line in a fixed order: paramstring words, -k with the keymap, one entry
     * per parameter, the disk redirection if a directory is set, and the server last. Missing
     * parameters only add empty fields, which the tokenizer skips.
     */
    public void start() {
		appName = getParameter("appName");
		String version = "1.0.5";
		System.out.println("---- start Applet ("+appName+ " "+version+")....");

		String argLine = "";
		String defParams = getParameter("paramstring");
		if (defParams != null) {
			argLine += defParams.replace(' ', TOKENIZER.charAt(0));
		}
		argLine += TOKENIZER + "-k" + TOKENIZER + setDefaultKeyMap();

		argLine += TOKENIZER + genParam("-u", "username");
		argLine += TOKENIZER + genParam("-n", "hostname");
		argLine += TOKENIZER + genParam("-p", "password");
		argLine += TOKENIZER + genParam("-s", "shell");
		argLine += TOKENIZER + genParam("-T", "title");
		if (!genFlag("-f", "fullscreen").equals("")) {
			// fullscreen also adds -D.
			argLine += TOKENIZER + genFlag("-f", "fullscreen")+ TOKENIZER + "-D";
		}  
		argLine += TOKENIZER + genParam("-s", "command");
		argLine += TOKENIZER + genParam("-c", "directory");
		argLine += TOKENIZER + genParam("-d", "domain");

		argLine += TOKENIZER + genParam("-a", "bpp");

		argLine += TOKENIZER + genParam("-g", "geometry");

		argLine += TOKENIZER + genFlag("-4", "rdp4");

		String perfVal = getParameter("perfflag");
		if (perfVal != null) {
			// perfflag is read as decimal and passed in hex, e.g. 128 becomes -x 0x80.
			int perf = Integer.parseInt(perfVal);
			argLine += TOKENIZER + "-x";
			argLine += TOKENIZER + "0x" + Integer.toHexString(perf);
		}

		// The flag text contains the separator, so a true redirectClipboardOff yields the two
		// arguments -r and clipboard:off.
		argLine += TOKENIZER + genFlag("-r" + TOKENIZER + "clipboard:off", "redirectClipboardOff");

		String soundDriver = getParameter("reSound");
		if (soundDriver != null) {
			// Only oss and alsa add a sound argument; other values add nothing.
			if (soundDriver.equals("oss") || soundDriver.equals("alsa") ) {
					argLine += TOKENIZER + "-r" + TOKENIZER + "sound:local:" + soundDriver;
			}
		}
		

		userPrefs.addObserver(new ObserverRDriveChanged());
		// Registering the applet makes preference changes call update(Observable, Object), which
		// re-reads the drive and repaints the panel.
		userPrefs.addObserver(this);

		// True when server is missing or empty; it suppresses the modal dialog and is passed to
		// RdpThreadNew.
		boolean noServer = getParameter("server")==null ||getParameter("server").length() == 0;
		dlgDriveText = getParameter("dlgDriveText");

		// genFlag is used only as a truth test here: a true dlgDriveShowModal returns "X", which
		// is not empty, so the dialog is shown modally.
		dlgDriveShowThreaded = genFlag("X","dlgDriveShowModal").length() == 0;
		String modalTimeoutStr = getParameter("dlgDriveModalTimeoutMsec");
		if (modalTimeoutStr != null) {
			try {
				dlgDriveModalTimeout = Integer.parseInt(modalTimeoutStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		// The modal dialog runs before the drive check below, so its choice can affect the disk
		// argument of this connection.
		if (!noServer && !dlgDriveShowThreaded && canChooseRDir && userPrefs.openDlgOnStart) {
			showDriveDlg(false,dlgDriveModalTimeout);
		}
		
		if (canChooseRDir) {
			if (!rDriveAppSession.equals("") ) {
				argLine += TOKENIZER + "-r" + TOKENIZER + "disk:"+userPrefs.getRDriveName()+"=" + userPrefs.getRDriveDir();
			}
		}
		// The server is added without a flag, as the last argument.
		argLine += TOKENIZER + genParam("", "server");

		// the password is masked in the logged argument line
		String logLine = argLine;
		String password = getParameter("password");
		if (password != null && password.length() > 0) {
			logLine = logLine.replace(TOKENIZER + "-p" + TOKENIZER + password, TOKENIZER + "-p" + TOKENIZER + "****");
		}
		System.out.println("com.lorletec.rdp.applet: " + logLine);


		System.out.println(getDocumentBase());
		System.out.println(getCodeBase());
		
		// Consecutive separators count as one, so empty fields from unset parameters disappear
		// here.
		StringTokenizer tok = new StringTokenizer( argLine, TOKENIZER );
		String[] args = new String[tok.countTokens()];
		int nArgs = 0;

		while (tok.hasMoreTokens()) {
			args[nArgs++] = tok.nextToken();
		}

	    try {
			dispUser = getParameter("realuser");
			String closeURL =  getParameter("closeURL");

			String closeURLTarget = getParameter("closeURLTarget");

			int closeTimeSecs = 0;
			String parmTime = getParameter("closeTimeSecs");
			if (parmTime != null) {
				closeTimeSecs = Integer.parseInt(parmTime);
			}

			System.out.println("realuser: "+dispUser+" ++ closeURL: "+closeURL+"; ++ closeURLTarget: "+closeURLTarget+"; ++closeTimeSecs: "+closeTimeSecs);
			
			rThread = new RdpThreadNew(args,closeURL, closeURLTarget, this, noServer,closeTimeSecs);
			String msg = "!!START Thread: "+args+"closeURL--closeURLTarget: "+closeURL+"--"+closeURLTarget +"["+this+"]"; 
			System.out.println(msg);
			// The panel is painted before connectionState is set, so on a first start this paint
			// shows "...".
			paintBackGraphic();
			connectionState = CONNECTING;
			rThread.start();

		} catch(NullPointerException e)	{
			e.printStackTrace();
		}

		

		// The threaded dialog opens only after the connection thread has been started.
		if (dlgDriveShowThreaded && canChooseRDir && userPrefs.openDlgOnStart) {
			showDriveDlg(true,0);
		}
		
	}
    
    /**
     * Removing the observers stops preference changes from repainting; the thread reference is
     * cleared and one thread waiting on this applet's monitor is woken.
     */
    public void stop() {
    	System.out.println("--- stop Applet 1");
		userPrefs.deleteObservers();

		synchronized (this)
		{
			rThread = null;
			System.out.println("!!STOP Thread notify!");
			this.notify();
		}
		System.out.println("... stopt Applet END");    	
    }

    /**
     * Expects init to have loaded every image, and closes the drive dialog if it was opened on a
     * thread.
     */
    public void destroy()
    {
    	System.out.println("--- destroy Applet");	
	     imgUserHome.flush();
	     imgNoUserHome.flush();
	     imgUserHomeDisabled.flush();
	     
	     if (withKBInOut)
	     {
	      imgKBIn.flush();
	      imgKBOut.flush();
	     }
	     imgZert.flush();
    	
	     if (offscreenImage!=null) offscreenImage.flush();
	     
	  	  if (dlgDriveThread!=null) {
		      dlgDriveThread.close();
		  }
	  	  
         super.destroy();
         rThread = null;
	     System.out.println("... destroy Applet END");
    }

	
	private boolean isSet(String parameter) {
		String s = getParameter(parameter);
		if (s != null&&s.equalsIgnoreCase("yes"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns flag only for yes, true or 1, ignoring case; for no, false, 0, any other value or a
	 * missing parameter it returns "".
	 */
	private String genFlag(String flag, String parameter) {
		String s = getParameter(parameter);
		if (s != null) {
			System.out.println("Flag: "+parameter+" = "+s);
			if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false") ||s.equalsIgnoreCase("0") ) {
				return "";
			}
			if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")||s.equalsIgnoreCase("1"))
				return flag;
		}
		return "";
	}
	/**
	 * Returns name, separator and value, or just the value when name is "", or "" when the
	 * parameter is missing or empty; the password value is masked in the log line.
	 */
	private String genParam(String name, String parameter) {
		String s = getParameter(parameter);
		if (s != null && !s.equals("")) {
			System.out.println("Parameter: "+parameter+" = " + (parameter.equals("password") ? "****" : s));
			if (name!="")
				return name + TOKENIZER + s;
			else
				return s;
		}
		return "";
	}

	/**
	 * Turns written bytes into text with the platform default charset and appends it to aTextArea.
	 */
	class FilteredStream extends FilterOutputStream {

		public FilteredStream(OutputStream aStream) {
			super(aStream);
		}

		public void write(byte b[]) throws IOException {

			String aString = new String(b);
			aTextArea.append(aString);
		}

		public void write(byte b[], int off, int len) throws IOException {

			String aString = new String(b, off, len);
			aTextArea.append(aString);
		}
	}

}
