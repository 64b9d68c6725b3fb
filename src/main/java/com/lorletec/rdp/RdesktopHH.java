/*
 * Extends the Rdesktop client with eight long command-line options, an optional local SSL gateway
 * relay, the two command virtual channels, registration with SessionManager and an optional system
 * tray icon. Parsed option values land in public fields that initAdditionalOptionsFuncs and
 * onConnected read later; when a gateway is configured, initAdditionalOptionsFuncs points
 * options.serverUsed and options.port at the gateway's local listener. initAdditionalChannels
 * creates the CommandChannel that onConnected hands to SessionManager, and onDisconnecting and
 * onCloseSession release the session ID, the gateway and the tray icon.
 */
package com.lorletec.rdp;

import com.lorletec.rdp.sslgateway.RDPServer;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import net.propero.rdp.Common;
import net.propero.rdp.Options;
import net.propero.rdp.OrderException;
import net.propero.rdp.Rdesktop;
import net.propero.rdp.RdesktopException;
import net.propero.rdp.rdp5.VChannels;

import org.apache.log4j.Logger;

public class RdesktopHH extends Rdesktop {
	static Logger logger = Logger.getLogger(RdesktopHH.class);

	public static String version = "1.2.28";

	RDPServer SSLGateway = null;
	private TrayIcon tiThis=null;
	private boolean withTray = false;
	/**
	 * Must be set before onConnected runs, since the tray icon is created there; main sets it from
	 * -sysTray.
	 */
	public void setWithTray(boolean bTo){withTray=bTo;}
	public CommandChannel cmdChannel    = null;
	public PWChannel      pwdChannel    = null;
	/**
	 * -1 means not registered with SessionManager; onConnected registers only in that state and
	 * onDisconnecting restores it.
	 */
	public int            NetManSessionID = -1;
	/**
	 * Mirrors NetManSessionID after registration and stays 1 until then.
	 */
	public int            sessionIdx      = 1;

	public boolean use_ssl_gateway = false;
	public String sslGatewayName = null;
	
	public static boolean useProxy = false; 
	public String sslProxy = null;
	public int proxyType = 0;
	public String Ticket = null;
	public String RealUser = null;
	public String RealDomain = null;
    public String ServerList = null;
	public boolean ShareSessions = false;
	
	/**
	 * Must equal the number of cases in createLongOption and isAdditionalLongOpt, which cover
	 * indices 0 to 7.
	 */
	private final int NUMADDOPTIONS = 8;

	@Override
	public int getNumAdditionalOptions() 
	{
		return NUMADDOPTIONS;
	}

	@Override
	public String getShortOptStringAdditional() 
	{
		return "";
	}

	@Override
	public LongOpt createLongOption(int number) 
	{
		// These buffers are local to each call, so option values are not read back from them;
		// isAdditionalLongOpt takes them from Getopt.getOptarg instead.
		StringBuffer sslGateway  = new StringBuffer();
		StringBuffer sslProxy    = new StringBuffer();
		StringBuffer sslProxyType = new StringBuffer();
		StringBuffer Ticket      = new StringBuffer();
		StringBuffer RealUser    = new StringBuffer();
		StringBuffer RealDomain  = new StringBuffer();
		StringBuffer ServerList  = new StringBuffer();
		
		LongOpt lOpt = null;
		switch (number)
		{
		case 0:
			lOpt = new LongOpt("sslgateway", LongOpt.REQUIRED_ARGUMENT, sslGateway, 0);
			break;
		case 1:
			lOpt = new LongOpt("proxy", LongOpt.REQUIRED_ARGUMENT, sslProxy, 0);
			break;	
		case 2:
			lOpt = new LongOpt("proxytype", LongOpt.REQUIRED_ARGUMENT, sslProxyType, 0);
			break;	
		case 3:
			lOpt = new LongOpt("ticket", LongOpt.REQUIRED_ARGUMENT, Ticket, 0);
			break;
		case 4:
			lOpt = new LongOpt("realuser", LongOpt.REQUIRED_ARGUMENT, RealUser, 0);
			break;
		case 5: 
			lOpt = new LongOpt("realdomain", LongOpt.REQUIRED_ARGUMENT, RealDomain, 0);
			break;
		case 6:
			lOpt = new LongOpt("serverlist", LongOpt.REQUIRED_ARGUMENT, ServerList, 0);
			break;
		case 7:
			// Takes no argument; its presence alone sets ShareSessions.
			lOpt = new LongOpt("sessionsharing", LongOpt.NO_ARGUMENT, null, 0);
		    break;
		}
		return lOpt;
	}

	@Override
	public boolean isAdditionalLongOpt(int number, Getopt g) 
	{
		// Indices outside 0 to 7 return false, leaving the option unhandled here.
		if (number >= 0 && number < NUMADDOPTIONS)
		{
			switch (number)
			{
			case 0:
				use_ssl_gateway = true;
				sslGatewayName = g.getOptarg();
				break;
			case 1:
				sslProxy = g.getOptarg();
				break;
			case 2:
				// A non-numeric argument throws NumberFormatException.
				proxyType = Integer.parseInt(g.getOptarg());
				break;
			case 3:
				Ticket = g.getOptarg();
				break;
			case 4:
				RealUser = g.getOptarg();
				break;
			case 5: 
				RealDomain = g.getOptarg();
				break;
			case 6:
				ServerList = g.getOptarg();
				break;
			case 7:
			    ShareSessions = true;
			    break;
			}
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isAdditionalShortOpt(int character, Getopt g) 
	{
		// no new short options to implement
		return false;
	}

	@Override
	public void additionalOptionUsage() 
	{
		// no usage to print for the new options
	}

	@Override
	/**
	 * Initialize Rdesktop. Returns false if the session was started inside an existing shared session.
	 *  
	 */
	public boolean initAdditionalOptionsFuncs(Options options, Common common, boolean inReconnect)
	{
	    System.out.println("com.lorletec.rdp.RdesktopHH version: "+version);

	    if (ShareSessions && options.seamless)
		{
			// This local shadows the field, so the field stays unchanged here. User and domain fall
			// back to the login values, as in onConnected.
			int NetManSessionID = SessionManager.GetSessionManager().FindSession(ServerList,
					RealUser != null ? RealUser : options.username, RealDomain != null ? RealDomain : options.domain,
					options.server_bpp, 0, 0);
			// A non-negative ID means a matching shared session was found, so the program is
			// started inside it and this connection is not set up.
			if (NetManSessionID >= 0)
			{
				logger.info("SendTicket in init (sharedSessions/seamless -- got ID > 0 from SessionManager )");
				SessionManager.GetSessionManager().StartInExsitingSession(NetManSessionID, Ticket, options.windowTitle);
				return false;
			}
			logger.info("SessionSharingID not found!! ID="+NetManSessionID);
		}	

		if (use_ssl_gateway) 
		{
			// Splits "host:port" at colons; e.g. "gw:8443" gives port 8443, while "gw" alone keeps
			// 443. An empty argument or one made only of colons yields no host and switches the
			// gateway off.
			StringTokenizer st = new StringTokenizer(sslGatewayName, ":");
			String  GWServerName = null;
			int		GWServerPort = 443;
			if (st.hasMoreTokens()) 
			{
				GWServerName = st.nextElement().toString();
				if (st.hasMoreTokens()) 
				{
					GWServerPort = Integer.parseInt(st.nextElement().toString());
				}
			}

			if (GWServerName != null)
			{
				SSLGateway = new RDPServer(this, inReconnect);
				// The gateway listens on port 0 at first; after start the port it actually uses is
				// read back with GetListenPort and becomes options.port.
				SSLGateway.SetListenPort(0);
				SSLGateway.SetGatewayServer(GWServerName, GWServerPort);
				// The real destination must be taken from options here, before serverUsed and port
				// are overwritten below with the local listener address.
				SSLGateway.SetDestinationServer(options.serverUsed, options.port);
				SSLGateway.SetProxyType(proxyType);
				if (sslProxy != null)
				{
					// Proxy is given as "host:port" with port 80 by default; a string with no host
					// token resets the proxy type to 0 instead.
					String ProxyName = sslProxy;
					int ProxyPort = 80;
				    st = new StringTokenizer(sslProxy, ":");
					if (st.hasMoreTokens()) 
					{
						ProxyName   = st.nextElement().toString();
						if (st.hasMoreTokens())
						{
							ProxyPort   = Integer.parseInt ( st.nextElement().toString());
						}
						SSLGateway.SetProxyServer(ProxyName, ProxyPort);
					} else
					{
						SSLGateway.SetProxyType(0);
					}
				}
				SSLGateway.InitSocket();
				SSLGateway.start();

				try {
					// The RDP connection now goes to this machine's own address; if that cannot be
					// resolved, "localhost" is used.
					InetAddress local_Address = InetAddress.getLocalHost();
					options.serverUsed = local_Address.getHostAddress();
				} catch(Exception e)
				{
					options.serverUsed = "localhost";
				}

				options.port = SSLGateway.GetListenPort();
				logger.info("Using port: " + options.port);
			} else
			{
				use_ssl_gateway = false;
			}
		}

		return true;
	}

	@Override
	public void initAdditionalChannels(Options options, Common common, VChannels channels, boolean inReconnect)
	throws RdesktopException
	{
		logger.info("initAdditionalChannels inReconnecting: "+(inReconnect?"yes":"no"));
		// Both channels are created even without RDP5, so cmdChannel is non-null afterwards, but
		// they are registered only with RDP5. pwdChannel needs cmdChannel, which fixes this order.
		cmdChannel = new CommandChannel(common, Ticket, inReconnect);
		pwdChannel = new PWChannel(common, cmdChannel);
		
		if (options.use_rdp5) {
			channels.register(cmdChannel, options.use_rdp5);
			channels.register(pwdChannel, options.use_rdp5);
		}
	}

	/**
	 * final action on close session
	 * here we clean all needed ressources for the finished session but do not exit!
	 * 
	 * @see Rdesktop.onCloseSession()
	 */
	public void onCloseSession(boolean fineTSClose)
	{
		// The gateway is shut down on every close, clean or not.
		if (SSLGateway != null) 
		{
			SSLGateway.ShutDown();
			SSLGateway = null;
		}
		// The tray icon is removed only on a clean close.
		if (tiThis!= null && fineTSClose )
		{
          logger.info("destroy Systemtray");
				SystemTray.getSystemTray().remove(tiThis);
				tiThis = null;
		}
	}

	public Image getImageResource(String name)
	{
		// Returns null when the resource is not found on the context class loader or its lookup
		// throws.
		Image img = null;
		URL   url = null;
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			url = loader.getResource(name);
			if (url != null)
			{
				img = Toolkit.getDefaultToolkit().getImage(url);
			}
		} catch (Exception e) {
			System.err.println("Error in getImageResource: "+name+"/url: "+url);
			e.printStackTrace();
			System.err.println(e.toString());
		}

		return img;
	}
	private
	TrayIcon createThisTrayIcon(String title){
		TrayIcon trayIcon = null;
		// Returns null when the tray is disabled or the icon image is missing, and the caller then
		// skips adding it.
		if (withTray){
			Image image = getImageResource("in-gruen.jpg");
			if (image != null)
			{
				// Only Disconnect acts, by ending the session through common.exit; the other two
				// items only log.
				ActionListener listenerDisconnect = new ActionListener() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						logger.info("Trayitem -- disconnect --");
						if (common != null)
						{
							System.out.println("... SystemTray exit/disconnect");
							common.exit("SystemTray disconnect");
						}
					}
				};    
				ActionListener listenerShowState = new ActionListener() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						logger.info("Trayitem -- ShowState --");
					}
				};    
				ActionListener listenerChooseDrive = new ActionListener() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						logger.info("Trayitem -- choose local drive --");
					}
				};    

				PopupMenu popup = new PopupMenu();
				MenuItem item1 = new MenuItem("Disconnect");
				item1.addActionListener(listenerDisconnect);
				MenuItem item2 = new MenuItem("Show state");
				item2.addActionListener(listenerShowState);
				MenuItem item3 = new MenuItem("Choose local drive");
				item3.addActionListener(listenerChooseDrive);

				popup.add(item1);
				popup.add(item2);
				popup.add(item3);

				trayIcon = new TrayIcon(image, title, popup);
			}
		}
	    return trayIcon;
    }

	/**
	 * top function called on successful connect.
	 * 
	 * further registering for Priview/session index etc.
	 * @param options
	 * @INT get session index an nother things from session manager for previewing. 
	 * 
	 * @see Rdesktop.onConnected()
	 */
	public void onConnected(Options options)
	{
		// Registers only once while the ID is -1; the real user and domain, when given, replace
		// the login values, and sharing is requested only in seamless mode. The command channel is
		// handed to the manager along with the session data.
		if(NetManSessionID == -1)
		{
			String User = RealUser;
			String Domain = RealDomain;
			if (User == null)
			   User = options.username;
			if (Domain == null)
			   Domain = options.domain;
				   
			NetManSessionID = SessionManager.GetSessionManager().RegisterSession(options.Server,
														   					User, 
																		    Domain,
																		    options.windowTitle,
																		    options.server_bpp,
																		    0,
																		    0,
																		    ShareSessions && options.seamless,
																		    cmdChannel);
			sessionIdx = NetManSessionID;
		}
		// The null check ensures only one icon is added however often onConnected runs.
		if (withTray && SystemTray.isSupported() && tiThis == null){
		     SystemTray st = SystemTray.getSystemTray();
		     st.getTrayIcons();

        	 String title = options.windowsTitleConst + " - " + options.windowTitle;
		     tiThis = createThisTrayIcon(title);

		     if (tiThis != null){
	           logger.info("create and add Systemtray title");
		       try {st.add(tiThis);}
		       catch (AWTException e){ System.err.println(e); }
		     } 
		}
	}

    /**
     * tell sessionManager that this session is disconnecting
     * 
     * @see Rdesktop.onDisconnecting()
     */
    @Override
    public void onDisconnecting()
	{
		super.onDisconnecting();
		// Resetting to -1 lets the next onConnected register afresh.
		if (NetManSessionID >= 0)
		{
			SessionManager.GetSessionManager().DeleteSession(NetManSessionID);
			NetManSessionID = -1;
		}
		// print SSLGatewayssummary and statistics
		if (SSLGateway != null) {
			// Both gateway summaries are logged, or printed when no logger exists.
			String str = SSLGateway.getSum();
			if (logger != null)
				logger.info(str);
			else
				System.out.println(str);

			str = SSLGateway.getHTTPSum();
			if (logger != null)
				logger.info(str);
			else
				System.out.println(str);
		}
	}
    
    /**
     * shows the certificate information
     * 
     */
    public void showSSLcert(boolean modal){
    	// Does nothing without an active gateway.
    	if (SSLGateway != null)
    		SSLGateway.ShowCertificate(new Frame(), modal);
    }

	public static void main(String[] args)
	{
		
		System.out.println("started with RDesktopHH! "+version);
		// --noShellMaximize is always put first, and each -sysTray argument, in any letter case,
		// is removed and turns the tray on instead of being passed to the parser.
		ArrayList<String> newArgs = new ArrayList<String>();
		newArgs.add("--noShellMaximize");
		boolean addTray = false;
		
		for (int ii=0; ii < args.length; ii++){
		  if (   args[ii].equalsIgnoreCase("-sysTray")) {
		  	addTray = true;
		  }
		  else newArgs.add(args[ii]);
		}
		
		RdesktopHH rdesktop = new RdesktopHH();
		rdesktop.setWithTray(addTray);
		
		// Either exception ends the process with status -1 after printing its stack trace.
		try
		{
			rdesktop.mainFunc(newArgs.toArray(args));
		} catch (OrderException e)
		{
			e.printStackTrace();
			System.exit(-1);
		} catch (RdesktopException e)
		{
			e.printStackTrace();
			System.exit(-1);
		}
	}
	

}
