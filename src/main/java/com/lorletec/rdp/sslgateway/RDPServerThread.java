/*
 * Bridges one local RDP client socket to a gateway server reached over SSL, either directly or
 * through an HTTP proxy CONNECT tunnel. run drives the session: it probes the gateway, opens a
 * control SSL socket, sends a Start request and reads back a session ID, then hands the control
 * socket's input to an RDPUpstreamThread that copies gateway data to the RDP client. Traffic from
 * the RDP client goes out as separate HTTP POSTs carrying that ID on a second SSL socket, which
 * ReConnectPostSocket reopens as needed. Socket fields and the shared RDPServer are the state used
 * by all methods, and failures are reported through rdpServer.forceReconnect.
 */
package com.lorletec.rdp.sslgateway;

import com.lorletec.rdp.gui.ProxyPasswordChooser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

public class RDPServerThread  extends Thread
{
static Logger logger = Logger.getLogger(RDPServerThread.class);
String GatewayServerName;
int GatewayServerPort;
String DestinationServerName;
int DestinationServerPort;

String ProxyServerName;
int ProxyServerPort;
boolean useProxyServer = false;
String ProxyAuthentication = null;
String ProxyUserName = null;
String ProxyPasswd = null;

QueryTrustManger trustManager = null;
SSLSocketFactory sslsocketfactory  = null;
SSLContext sslCtx = null;
SSLSocket sslsocket = null;
InputStream sslInpStream = null;
OutputStream sslOutStream = null;
SSLSocket postSocket = null; 
InputStream postSockInpStream = null;
OutputStream postSockOutStream = null;

Socket rdpSock = null;
InputStream rdpSockInpStream = null;
OutputStream rdpSockOutStream = null;

String ID = null;

private boolean isRunning = false;

public boolean getIsRunning()
{
	return isRunning;
}
/**
 * Time of the last ReConnectPostSocket call; gaps longer than 3000 ms from it make the post socket
 * be reopened.
 */
Date LastPostDate = new Date();
boolean UseKeepAlive = true;
int numPosts = 0;
long numBytes = 0;

/**
 * Set when the probe in TestConnection fails its SSL handshake.
 */
boolean bCheckCertificate = false;

RDPServer rdpServer = null;

RDPServerThread(Socket s, String GWServerName, int GWServerPort, 
			String DestNameServer, int DestServerPort, RDPServer r)
{
	rdpServer = r;
	rdpSock = s;
	GatewayServerName = GWServerName;
	GatewayServerPort = GWServerPort;
	DestinationServerName = DestNameServer;
	DestinationServerPort = DestServerPort;
}

/**
 * A null or empty proxy name turns proxy use off, so ConnectSSLSocket connects straight to the
 * gateway.
 */
public void SetProxyServer(String ProxyServer, int ProxyPort)
{
	ProxyServerName = ProxyServer;
	ProxyServerPort = ProxyPort;

	if (ProxyServerName == null || ProxyServerName.length() == 0)
	useProxyServer = false;
	else
	useProxyServer = true;
}

/**
 * Builds the Basic credential "user:password" in Base64 that ProxyConnect sends as
 * Proxy-Authorization.
 */
void setProxyAuthentication(String User, String Passwd)
{
	String strUnEncoded = User+":"+Passwd;
	
	ProxyAuthentication = Base64.getEncoder().encodeToString(strUnEncoded.getBytes());
}

/**
 * Probes reachability with the platform default factory, whatever factory is passed in. A failed
 * handshake still counts as reachable and only sets bCheckCertificate; any other I/O error or
 * connect failure gives false.
 */
public boolean TestConnection(SSLSocketFactory sslSocketFactory)
{
	boolean ok = false;
	SSLSocket s;
	
	 try {
		    	sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
	                    .getDefault();
	    	
			s = ConnectSSLSocket(sslSocketFactory);
			if (s != null)
			{
				ok = true;
				try
				{
				s.startHandshake();
				}
				catch(SSLHandshakeException e)
				{
					bCheckCertificate = true;
					e.printStackTrace();
					
				}
				catch(IOException e)
				{
					s.close();
					throw e;
				}
				s.close();
			}	 	        	    					     	
	    }
	    catch (Exception e)
	    {
	    	ok = false;
	    }
	
	return ok;
}

public void run()
{
	// Cleared at the start and set to true again on every exit path of run.
	rdpServer.setIgnoreForceReconnect(false);
	
	if (TestConnection(sslsocketfactory))
	{
		logger.info("Server thread (rdp --> Gateway) started");
	try
	{
		QueryTrustManger tm[] = new QueryTrustManger[1];
		tm[0] = new QueryTrustManger();
		tm[0].SetIgnoreCertError(false);
		
		// The context uses QueryTrustManger as its only trust manager, so certificate checks for
		// both the control socket and later post sockets go through it.
		sslCtx = SSLContext.getInstance("SSL");
		sslCtx.init(null, tm, null);

	    sslsocketfactory 
				= sslCtx.getSocketFactory();

		sslsocket = ConnectToSSLGatewayServer(sslsocketfactory);
		if (sslsocket != null)
		{
			// The peer chain is handed to the server before any data is exchanged on the control
			// socket.
			rdpServer.SetCertificateChain(sslsocket.getSession().getPeerCertificates());
			
			
			sslInpStream = sslsocket.getInputStream();
			sslOutStream = sslsocket.getOutputStream();
			rdpSockInpStream = rdpSock.getInputStream();
			rdpSockOutStream = rdpSock.getOutputStream();
		} 		
		
	}
	catch(Exception e)
	{
		e.printStackTrace();
		sslsocket = null;
	}

	if (sslsocket != null)
	{
		isRunning = true;
		boolean bOk = true;

		// Send connect request to gateway server
		String string = 
		"GET /nmgw/connect.html?Action=Start"+
		"&Server="+DestinationServerName+
		"&Port="+DestinationServerPort+
		" HTTP/1.0\r\n"+
		"Accept: */*\r\n"+
		"User-Agent: NetMan Gateway Client\r\n"+
		"Host: "+GatewayServerName+"\r\n"+
		"\r\n";
		
		// If the Start request cannot be written, run returns here without sending a close notice,
		// because no ID has been read yet.
		bOk = SendHTTP(sslOutStream, string, null, 0);

		if (!bOk)
		{
			rdpServer.setIgnoreForceReconnect(true);
			closeSockets();
			isRunning = false;
			return;
		}
		
		ArrayList<String> Headers = new ArrayList<String>();
		// The header lines are read only to move the stream to the body; a non-200 status still
		// forces a reconnect inside RecvHTTPHeader.
		RecvHTTPHeader(sslInpStream, Headers);
		Headers = null;

		// The first body line after the headers is the session ID; every Send and Close request
		// carries it.
		ID = ReadID(sslInpStream);
		logger.info("SSLGateway HTTP connect answer -- ID: "+ID);

		if (ID != null)
		{
			// From here the control socket's input belongs to the upstream thread, while this
			// thread only writes through the post socket.
			RDPUpstreamThread upstreamthread = 
				new RDPUpstreamThread(sslInpStream, rdpSockOutStream, rdpServer);
			upstreamthread.start();

			int nBytes = 0;
			byte[]  bBuffer = new byte[4096];
			
			// Opens the post socket before the first post, so the first PostMessage normally
			// reuses it.
			ReConnectPostSocket(sslsocketfactory, true);
		
			try
			{
				bOk = true;
				//----- main loop -----------------------------------
				while (bOk && !rdpServer.getForceReconnect() && (nBytes = rdpSockInpStream.read(bBuffer)) > 0)
				{
					bOk = PostMessage(ID, bBuffer, nBytes);
				}
				                				                
				logger.info("ServerThread (Post->Gateway/Proxy) endLoop: "+
							"inp/canPost "+nBytes+"/"+bOk);
				if (!bOk)
					rdpServer.forceReconnect("RunServerThread canPost: "+bOk);
			} 						
			catch(IOException e)
			{
				rdpServer.forceReconnect("RunServerThread");
			}

			// Only sets the upstream thread's stop flag; that thread may still be blocked in its
			// read until the sockets below are closed.
			upstreamthread.close();
		} // (ID != null)
	} // (sslsocket != null)
} // if (TestConnection)
	else
	{
		logger.warn("Server thread (rdp --> Gateway) not started -- no connection to Gateway");
		rdpServer.theDesktop.setReConnectForced(false);
	}
	
	// The Close notice is skipped when a reconnect has been forced.
	if (!rdpServer.getForceReconnect())
		SendHTTPClose();	// notify gateway server of close

	rdpServer.setIgnoreForceReconnect(true);
	closeSockets();
	isRunning = false;
	logger.info("Server thread (rdp --> Gateway) finished");
} //run()


/**
 * Sends the Close notice first, while the post socket is still open. Closing the RDP input stream
 * makes a read blocked in run's main loop fail, which ends that loop.
 */
public void close()
{
	if (!rdpServer.getForceReconnect())
		SendHTTPClose();

	try
	{
		rdpServer.setIgnoreForceReconnect(true);
		rdpSockInpStream.close();
	}
	catch(IOException e)
	{
		e.printStackTrace();
	}
	closeSockets();
}


/**
 * Order is RDP socket, control socket, then post socket. Each field is nulled after closing so a
 * second call skips it.
 */
void closeSockets()
{
	logger.info("Close sockets");
	
	try
	{
		if (rdpSock != null)
		{
			rdpSock.close();
			rdpSock = null;
		}

		if (sslsocket != null)
		{
			sslInpStream.close();
			sslOutStream.close();
			
			sslsocket.close();
			sslsocket = null;
		}
		
		if (postSocket != null)
		{
			postSockInpStream.close();
			postSockOutStream.close();
			
			postSocket.close();
			postSocket = null;
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
		sslsocket = null;
	}
}

/**
 * Connect to SSL Gateway Server
 *
 * @param sslSocketFactory
 * 
 * @return Returns the sslSocket. https-server:port or
 *         http-proxy-server:port (SSL Tunneling)
 */
SSLSocket ConnectToSSLGatewayServer(SSLSocketFactory sslSocketFactory)
{
	logger.info ("connect to SSLGatewayServer...");
	
	SSLSocket sslSocket = ConnectSSLSocket(sslSocketFactory);
	
	logger.info ("sslsocket to SSLGatewayServer " + (sslSocket != null ? "yes" : "NO!"));

	return sslSocket;
}

//==========================================================
public boolean RecvHTTPHeader(InputStream inputstream, ArrayList<String> Headers)
{
	int nByte;
	boolean bContinue = true;
	boolean bFirstLine = true;
	String line;
	byte[]  bLine = new byte[4096];
	int i=0, nBytes = 0;

	try
	{
		// reads line by line...
		while (bContinue && (nByte = inputstream.read()) > 0)
		{
			nBytes++;
			bLine[i] = (byte) nByte;
			// Decodes the bytes before the current one, so when '\n' arrives the line holds
			// everything up to, but not including, that newline.
			line = new String(bLine, 0, i, Charset.defaultCharset().displayName());
		
			if (nByte == '\n')
			{
				// An empty line or a lone "\r" marks the end of the header block.
				if (i == 0)
					bContinue = false;	// empty line
				else if (i == 1 && bLine[0] == '\r')
					bContinue = false;	// line with CR only
				else if (bFirstLine)
				{
					// HTTP answer arrived ...			
					bFirstLine = false;

					// example: HTTP/1.1 200 OK
					StringTokenizer st = new StringTokenizer(line);
					String code = "";
					
					if (st.hasMoreTokens())
						st.nextToken();	// HTTP/1.1
					if (st.hasMoreTokens())
						code = st.nextToken(); // 200
					// 407 from a proxy is answered by ConnectSSLSocket's retry.
					if (!code.equals("200") && !code.equals("407"))
					{
						rdpServer.forceReconnect("POSTAnswer: "+line);
					}
				} // firstline

				Headers.add(line);
				logger.debug("HTTP Header: "+line);
					
				// Resets the write index so the next line reuses the buffer.
				i=0;
			} // nByte == '\n'
			else
				i++;
		} // while loop
		
		// Counts every header byte read, including line ends.
		rdpServer.addHTTPInBytes(nBytes);
		
		logger.debug("HTTP Input got (size: "+Headers.size());
		return true;
	}
	catch(Exception e)
	{
		logger.info("error RecvHTTPHeader: "+e);
		return false;
	}
}

/*
 * returns ID from connecthtml
 */
public String ReadID(InputStream inputstream)
{
	String ID = null;
	int nByte = 0;
	byte[] bLine = new byte[4096];
	int i=0, nBytes = 0;
	boolean bContinue = true;
	
	try
	{		
		// reads the first line
		while (bContinue && (nByte =  inputstream.read()) > 0)
		{
			// note: there is no check "line too long"

			nBytes++;
			if (nByte == '\n')
			{
				bContinue = false;
				ID = new String(bLine, 0, i, Charset.defaultCharset().displayName());
				
				logger.debug(ID);					
			}
			else
			{
				bLine[i] = (byte) nByte;
				i++;
			}			
		}
		rdpServer.addHTTPInBytes(nBytes);
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	
	return ID;
} //ReadID

/**
 * SendHTTP
 * 
 * @param str
 *           HTTP Request
 * @param lenBuf
 *           len of data part in bytes
 * @return true if the request was sent
 */
private boolean SendHTTP(OutputStream out, String str, byte[] buf, int lenBuf)
{
	boolean ok = false;
	try
	{
		out.write(str.getBytes());
		
		if (buf != null)
			out.write(buf, 0, lenBuf);

		out.flush();
		rdpServer.addOutBytes(lenBuf);
		rdpServer.addHTTPOutBytes(str.getBytes().length);
		logger.debug("Bytes send to gateway server: "+lenBuf);
		ok = true;
	}
	catch (Exception e)
	{
		// return false
	}
	return ok;
}

/**
 * send data to destination server
 *
 * @param ID
 *           http connection ID
 * @param bBuffer
 *           Data Buffer
 * @param nBytes
 *           Data Len
 * @return true: OK
 */
public boolean PostMessage(String ID, byte[] bBuffer, int nBytes)
{
	logger.debug("PostMessage Sending data to gateway server");
	
	boolean closeConnection;
	
	numPosts++;

	// Send data package to destination server
	ReConnectPostSocket(sslsocketfactory, false);
	
	InputStream in = postSockInpStream;
	OutputStream out = postSockOutStream;
	
	String string = 
		"POST /nmgw/connect.html?Action=Send&ID="+ID+
		" HTTP/1.0\r\n"+
		"Accept: */*\r\n"+
		"Connection: keep-alive\r\n"+
		"User-Agent: NetMan Gateway Client\r\n"+
		"Host: "+GatewayServerName+"\r\n"+
		"Content-Length: "+nBytes+"\r\n"+
		"\r\n";
	
	if (!SendHTTP(out, string, bBuffer, nBytes))
		return false;
	
	numBytes += nBytes;
	
	ArrayList<String> Headers = new ArrayList<String>();
	if (!RecvHTTPHeader(in, Headers))
		return false;
	closeConnection = false;

	for (int i=0; i<Headers.size(); i++)
	{
		String HeaderLine = Headers.get(i);

		if (HeaderLine.startsWith("Connection:"))
		{
			// Splitting on ':', space, CR and LF leaves the header name and then its value, e.g.
			// "Connection: close\r" gives "Connection" and "close".
			StringTokenizer st = new StringTokenizer(HeaderLine, ": \r\n");
			String strValue;
			
			if (st.hasMoreTokens())
				st.nextToken();	// drop header name
			if (st.hasMoreTokens())
			{
				strValue = st.nextToken();
				closeConnection = strValue.compareToIgnoreCase("close") == 0;  
			}
		}
	}

	if (closeConnection)
	{
		logger.info("HTTP Request -- close connection (numPosts/numBytes: "+
				numPosts+"/"+numBytes+")");
		numBytes = 0;
		numPosts = 0;
		ReConnectPostSocket(sslsocketfactory, true);
		in = postSockInpStream;
		out = postSockOutStream;
	}

	return true;
} //PostMessage

//==========================================================
/*
* create a connection to proxy server -- the connection
* is to be switched to SSL
*/
public Socket ProxyConnect(ArrayList<String> Headers)
{
	Socket proxySock = null;
	InputStream proxyIn = null;
	OutputStream proxyOut = null;
	int status = 0;
	
	logger.info("Connect to proxy: "+ProxyServerName+":"+ProxyServerPort);
	
	// first try to connect to proxy server
	try
	{
		proxySock = new Socket( ProxyServerName, ProxyServerPort );
	    proxyIn = proxySock.getInputStream();
	    proxyOut = proxySock.getOutputStream();
	}
	catch(Exception e)
	{		
		e.printStackTrace();
		proxySock = null;
		sslsocket = null;
	}
	
	String strRequest = 
		"CONNECT "+GatewayServerName+":"+
		GatewayServerPort+" HTTP/1.0\r\n"+
		"UserAgent: NetMan Gateway Client\r\n"+
		"Host: "+ProxyServerName+"\r\n";

	if (ProxyAuthentication != null)
	{
		strRequest += "Proxy-Authorization: Basic "+ProxyAuthentication+"\r\n";
	}
	
	strRequest += "\r\n";
	
	if (!SendHTTP(proxyOut, strRequest, null, 0))
	{
		try
		{
			if (proxySock != null)
				proxySock.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	RecvHTTPHeader(proxyIn, Headers);
	if (Headers.size() > 0)
	{
		String line = Headers.get(0);
		status = GetHTTPStatus(line);
	}
	
	logger.debug("Proxy connection status: "+status);
	
	return proxySock;
} //ProxyConnect

/**
 * Does nothing without an ID. Clearing the ID afterwards means run and close together send at most
 * one Close notice.
 */
void SendHTTPClose()
{
	if (ID == null)
		return;
	
	logger.info("Sending close notification to gateway server");
	ReConnectPostSocket(sslsocketfactory, false);
	
	OutputStream out = postSockOutStream;
	
	String string = 
		"GET /nmgw/connect.html?Action=Close&ID="+ID+ 
		" HTTP/1.0\r\n"+
		"Accept: */*\r\n"+
		"User-Agent: NetMan Gateway Client\r\n"+
		"Host: "+GatewayServerName+"\r\n"+
		"\r\n\r\n";
	
	SendHTTP(out, string, null, 0);
	ID = null;
} //SendHTTPClose

/**
 *
 * @param sslSocketFactory
 * 
 * @return SSLSocket to https-server:port, direct or via
 *         http-proxy SSL Tunneling; null on failure
 */
SSLSocket ConnectSSLSocket(SSLSocketFactory sslSocketFactory)
{
	SSLSocket s = null;
	
	logger.info("Connecting PostSocket to SSLSocket or Proxy " +
		GatewayServerName+":"+GatewayServerPort);

	try
	{
	
	if (useProxyServer)
	{
		int status = 0;
		boolean Retry = true;
		Socket proxySocket = null;
		
		logger.debug("Connecting through proxy "+ 
				ProxyServerName+":"+ProxyServerPort);

		while (Retry)
		{
			Retry = false;
			ArrayList<String> Headers = new ArrayList<String>();
			proxySocket = ProxyConnect(Headers);
			if (proxySocket != null)
			{
				if (Headers.size() > 0)
				{
					status = GetHTTPStatus(Headers.get(0));
					if (status == 407)
					{
						logger.info("Proxy authentication required");
						ProxyPasswordChooser dlg = new ProxyPasswordChooser();
						if (dlg.showDialog(null, "Proxy Authentication"))
						{
							setProxyAuthentication(dlg.getUserName(), dlg.getPassword());
							Retry = true;
						}
					}
					
				}
				if (status != 200)
					proxySocket.close();	// 407 retries on a new connection
			}
		}
		if (status == 200)
		{
			logger.info("Switching to SSL");
			s = (SSLSocket) sslSocketFactory.createSocket(
					proxySocket, GatewayServerName, GatewayServerPort, true);
			logger.info("SSL connection established");
		}
	}
	else
	{
		s = (SSLSocket) (sslSocketFactory.createSocket(
				                GatewayServerName, GatewayServerPort));
	}


	logger.debug("Connected to GatewayServer "+GatewayServerName+":"+GatewayServerPort);
	
	// When no tunnel was set up, s is still null here; the resulting exception is caught below and
	// null is returned.
	s.setTcpNoDelay(true);
	}
	catch (Exception e)
	{
		logger.info("Error ConnectSSLSocket: "+e);
		s = null;
	}
	return s;
} //ConnectSSLSocket

/**
 * ReConnectPostSocket
 * reconnects if the connection is closed, on connection timeout, or when keep-alive is off
 *
 * @param sslSocketFactory
 * @param closed
 */
void ReConnectPostSocket(SSLSocketFactory sslSocketFactory, boolean closed)
{
	Date now = new Date();
	boolean bConnectionTimeout = false;
	
	long mSecSinceLastPost = now.getTime()-LastPostDate.getTime();
	bConnectionTimeout = mSecSinceLastPost > 3000;
	if (bConnectionTimeout)
		logger.info ("!!!!!!!Connection Time out !!!!!");
	
	LastPostDate = now;
	if ((bConnectionTimeout || closed || !UseKeepAlive)) 
	{		
		logger.info("New post connection (timeout/socketClosed/!KeepAlive: "+
				bConnectionTimeout+"/"+closed+"/"+(!UseKeepAlive)+")");
		
		try
		{
			if (postSocket != null)
				postSocket.close();
		
			postSocket = ConnectSSLSocket(sslSocketFactory);
			if (postSocket != null)
			{
				postSockInpStream = postSocket.getInputStream();
				postSockOutStream = postSocket.getOutputStream();
			} 
			else
			{
				rdpServer.forceReconnect("ReConnectPostSocket");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	else
		logger.debug("Using existing post connection (mSec since last post: "+mSecSinceLastPost);
}

/**
 *
 * @param strHeaderLine
 * @return (int) HTTP Status
 */
int GetHTTPStatus(String strHeaderLine)
{
	StringTokenizer st = new StringTokenizer(strHeaderLine, " ", false);
	int status = 0;
	String strProtocol = null;
	
	if (st.hasMoreTokens())
	{
	strProtocol = st.nextToken();
	if (st.hasMoreTokens())
		status = Integer.parseInt(st.nextToken());

	}
	return status;
} //GetHTTPStatus

/**
 * 
 * @param Headers
 * @param HeaderName
 * @return (String) Requested Header Value
 */
String GetHTTPHeader(ArrayList<String> Headers, String HeaderName)
{
	String Result = null;
	
	for (int i=1; Result == null && i<Headers.size(); i++)
	{
		String line = Headers.get(i);
		StringTokenizer st = new StringTokenizer(line, ": \r\n", false);
		if (st.hasMoreTokens())
		{
			String key = st.nextToken();
			if (key.compareToIgnoreCase(HeaderName) == 0)
				if (st.hasMoreTokens())
					Result = st.nextToken();  
		}
	}
	return Result;
} //GetHTTPHeader

} //RDPServerThread
