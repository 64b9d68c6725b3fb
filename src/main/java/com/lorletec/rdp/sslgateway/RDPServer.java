/*
 * Runs a local listener that accepts RDP client connections and hands each one to its own
 * RDPServerThread, set up with the gateway, destination and optional proxy settings supplied
 * beforehand. Callers set ports and servers, call InitSocket to bind, then start this thread. run
 * loops on accept until the socket fails, ShutDown closes it, or a forced reconnect is flagged.
 * The class also totals the byte counts reported by the client threads and keeps the gateway
 * certificate chain for display. On forceReconnect it tells the desktop to exit for a reconnect
 * unless that has been suppressed.
 */
package com.lorletec.rdp.sslgateway;

import com.lorletec.rdp.InOutBytesCounter;
import com.lorletec.rdp.RdesktopHH;
import com.lorletec.rdp.gui.CertificateDialog;

import java.awt.Component;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class RDPServer extends Thread {
	static Logger logger = Logger.getLogger(RDPServer.class);

	// Summe aller SSL Bytes (RDP und HTTP)
	InOutBytesCounter sumSSLInOutBytes = new InOutBytesCounter();
	public void addInBytes(int nBytes) { sumSSLInOutBytes.incInBytes(nBytes); }
	public void addOutBytes(int nBytes) { sumSSLInOutBytes.incOutBytes(nBytes); }
	public String getSum() { return sumSSLInOutBytes.getSumsForm("SSL Daten:"); }

	// Summe nur der eingehenden & ausgehenden HTTP Bytes (zählen auch in die SSL Summe)
	InOutBytesCounter sumHTTPlusBytes = new InOutBytesCounter();
	/**
	 * HTTP bytes are added to both counters, so the SSL total includes them and getHTTPSum reports
	 * a part of it.
	 */
	public void addHTTPInBytes(int nBytes) { sumHTTPlusBytes.incInBytes(nBytes);  
	                                         sumSSLInOutBytes.incInBytes(nBytes); }
	public void addHTTPOutBytes(int nBytes) { sumHTTPlusBytes.incOutBytes(nBytes); 
	                                          sumSSLInOutBytes.incOutBytes(nBytes); }
	public String getHTTPSum() { return sumHTTPlusBytes.getSumsForm("davon HTTP Daten:"); }
	
	
	
	/**
	 * Listening socket for the local RDP client; it stays null if InitSocket failed or was never
	 * called, and then run ends at once.
	 */
	ServerSocket  sock_RDPTSDummy = null;
	int ListenPort = 0;
	Certificate[] chain = null;
	String GatewayServerName;
	int GatewayServerPort;
	String DestinationServerName;
	int DestinationServerPort;
	String ProxyServerName;
	int ProxyServerPort;
	boolean useProxyServer = false;
	/**
	 * 1 means the fixed proxy from SetProxyServer and 2 means the system ProxySelector's choice
	 * for the gateway URL; any other value sets no proxy on client threads.
	 */
	int ProxyType = 0;

	// Verhindert den erzwungenen Reconnect
	private boolean ignoreForceReconnect = false;
	public void setIgnoreForceReconnect(boolean bTo) { ignoreForceReconnect = bTo; }
	public boolean getIgnoreForceReconnect() { return ignoreForceReconnect; }
	
	/**
	 * Set only by forceReconnect. run checks it before each accept, so a pending accept still
	 * completes and hands its client to a thread before the loop ends.
	 */
	private boolean doForceReconnect = false;
	public boolean getForceReconnect() { return doForceReconnect; }
	
	RdesktopHH theDesktop = null;
	// one server thread per accepted client
	List<RDPServerThread> serverThreads = new CopyOnWriteArrayList<RDPServerThread>();
	
	/**
	 * Taken from the constructor and only reported through getInReconnect; this class does not act
	 * on it.
	 */
	boolean inReconnect = false;
	public boolean getInReconnect() {
		return inReconnect;
	}
	
	public RDPServer(RdesktopHH desktop, boolean inReconnect) {
		theDesktop = desktop;
		this.inReconnect = inReconnect;
	}
	
	public void SetCertificateChain(Certificate[] c) { chain = c; }
	
	public void SetGatewayServer(String GWServerName, int GWServerPort) {
		GatewayServerName = GWServerName;
		GatewayServerPort = GWServerPort; 
	}
	public void SetDestinationServer(String DestNameServer, int DestServerPort) {
		DestinationServerName = DestNameServer;
		DestinationServerPort = DestServerPort;
	}
	
	public void SetProxyServer(String ProxyServer, int ProxyPort) {
		ProxyServerName = ProxyServer;
		ProxyServerPort = ProxyPort;
	}

	public void SetProxyType(int t) {
		ProxyType = t;
	}

	public void SetListenPort(int port) {
		ListenPort = port;
	}

	public int GetListenPort() {
		return ListenPort;
	}
	
	public void InitSocket() {
		try {
			sock_RDPTSDummy = new ServerSocket(ListenPort);
			// With port 0 the system picks a free port; reading it back lets GetListenPort report
			// the port actually bound.
			if (ListenPort == 0) { ListenPort = sock_RDPTSDummy.getLocalPort(); }
			logger.info("Start listening on port: " + ListenPort);
		} catch (IOException e) {
			// On failure sock_RDPTSDummy stays null, so run logs its start and returns without
			// accepting.
			logger.info("Error accept/listen: " + e);
			e.printStackTrace();
		}
	}

	public void run() {
		Socket thisRDPTSSocket = null;
		logger.info("Start RDP Gateway Proxy");
		try {
			while (sock_RDPTSDummy != null && doForceReconnect == false) {
				thisRDPTSSocket = sock_RDPTSDummy.accept();
				logger.info("Accepted new RDP client: "+thisRDPTSSocket.getRemoteSocketAddress().toString());
				// Erzeuge einen neuen Server Thread der sich exklusiv um diesen Client kümmert...
				RDPServerThread serverThread = CreateServerThreadforClient(thisRDPTSSocket);
				// Threads are kept so ShutDown can close them; the copy-on-write list lets
				// ShutDown iterate while this loop adds to it.
				serverThreads.add(serverThread);
				serverThread.start();
			}
			logger.info("End RDP Gateway Proxy");
		} catch (IOException e) {
			// Closing the listener in ShutDown makes accept throw, which is how this loop normally
			// ends.
			logger.info("Error accept: " + e);
		}
	}

	public void ShutDown() {
		logger.info("Shutting down gateway server");
		// Only threads still running are closed. The listener is closed afterwards, which ends the
		// accept loop in run.
		for (RDPServerThread serverThread : serverThreads)
			if (serverThread.getIsRunning())
				serverThread.close();
		if (sock_RDPTSDummy != null) {
			try {
				sock_RDPTSDummy.close();  
			} catch (IOException e) {
				System.err.println("Error shudown: " + e);
				e.printStackTrace();
			}
		}
	}
	
	RDPServerThread CreateServerThreadforClient(Socket RDPSocket) {
		RDPServerThread serverThread;
		serverThread = new RDPServerThread(RDPSocket, GatewayServerName, GatewayServerPort,
								DestinationServerName, DestinationServerPort, this);
		// With any ProxyType other than 1 or 2, SetProxyServer is never called on the new thread.
		if (ProxyType == 1) {
			// use always the given proxy server
			serverThread.SetProxyServer(ProxyServerName, ProxyServerPort);
		} else if (ProxyType == 2) {
			// Builds the URL the proxy selector is asked about. A gateway port of 8443 is appended
			// as ":8443" before the path, while 443 is left out.
			String strUrl = "https://"+GatewayServerName;
			if (GatewayServerPort != 443) { strUrl += ":"+GatewayServerPort; }
			strUrl += "/nmgw/connect.html";
			try {
				List<Proxy> l = ProxySelector.getDefault().select(new URI(strUrl));

		    	// use the first proxy that has an address
		    	boolean bFound = false;
				// Stops at the first proxy that has an address. Entries such as DIRECT have a null
				// address and are skipped, so if no entry has an address, no proxy is set.
				for (Iterator<Proxy> iter = l.iterator(); bFound == false && iter.hasNext(); ) {
		    		Proxy proxy = iter.next();
		    		logger.debug("proxy type : " + proxy.type());
					InetSocketAddress addr = (InetSocketAddress) proxy.address();
		    		if (addr == null) {
		    			logger.debug("No Proxy");
		    		}  else {
		    			bFound = true;
		    			logger.debug("proxy hostname : " + addr.getHostName()); 
		    			logger.debug("proxy port : " + addr.getPort());
		    			serverThread.SetProxyServer(addr.getHostName(), addr.getPort());
		    		}
		   	 	}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return serverThread;
	}

	
	public void forceReconnect(String from) { 
		logger.info("Force Reconnect -- gateway/proxy closed! ("+from+")");
		// When the reconnect is ignored, doForceReconnect stays false, so the accept loop keeps
		// running and the desktop is not told to exit.
		if (this.ignoreForceReconnect == true) {
			logger.info("Force Reconnect ... ignored");
		}  else {
			// Set before the desktop exits so that run leaves its loop once its current accept
			// returns.
			doForceReconnect = true;
			theDesktop.setReConnectForced(true);
			theDesktop.exit("Force Reconnect -- gateway closed! ", 0, false);
		}
	}
	
	public void ShowCertificate(Component parent, boolean bModal) {
		// Nothing is shown until SetCertificateChain has supplied a chain.
		if (chain != null) {
			CertificateDialog dlg = new CertificateDialog(chain);
			dlg.showDialog(parent, bModal);
		}		
	}
	
}
