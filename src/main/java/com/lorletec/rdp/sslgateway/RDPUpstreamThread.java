/*
 * Copies data read from the gateway's SSL stream to the RDP client's output stream on its own
 * thread, using a 4096-byte buffer. The loop runs until close sets the flag, a write fails, or a
 * read returns no data. A read exception has already forced a reconnect inside recvFromSSL; a
 * write failure forces one after the loop.
 */
package com.lorletec.rdp.sslgateway;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class RDPUpstreamThread extends Thread
{
	static  Logger logger = Logger.getLogger(RDPUpstreamThread.class);
	
	InputStream inSSL;
	OutputStream outRDP;
	RDPServer rdpServer;
		
	/**
	 * Volatile so that a close() from another thread is seen by the loop.
	 */
	volatile boolean stopp = false;
	
public RDPUpstreamThread(InputStream inSSL, OutputStream outRDP, RDPServer r)
{
	logger.info("create RDPUpstream thread");
	this.inSSL = inSSL;
	this.outRDP = outRDP;
	rdpServer = r;
}

// stops the receive loop before its next read
public void close()
{
	stopp = true;	
}

private int recvFromSSL(byte[] bBuffer)
{
	int nBytes = 0;
	try
	{
		// An exception leaves nBytes at 0, which ends the loop in run.
		nBytes = inSSL.read(bBuffer);
	}
	catch(Exception e)
	{
		logger.info("Error recvFromSSL: "+e);
		rdpServer.forceReconnect("(RDP-GATEWAY)-Thread recvFromSSL");
	}
	return nBytes;
}

private int sendToRDP(byte[] bBuffer, int nBytes)
{
	int nOuts = 0;
	try
	{
		outRDP.write(bBuffer, 0, nBytes);
		outRDP.flush();
		nOuts = nBytes;
	}
	catch(Exception e)
	{
		e.printStackTrace();
		// -1 marks a failed write and stops the loop in run.
		nOuts = -1;
	}
	return nOuts;
}


public void run()
{
	int nBytes = 0;
	int nOuts = 0;
	byte[]  bBuffer = new byte[4096];

	logger.info("RDP-Stream (SSL->RDPClient) thread started");
	while (!stopp && nOuts != -1 && (nBytes = recvFromSSL(bBuffer)) > 0)
	{
		rdpServer.addInBytes(nBytes);
		logger.debug("Bytes received from SSL gateway server: "+nBytes);
		nOuts = sendToRDP(bBuffer, nBytes);
	}
	logger.info("(Gateway/Proxy-SSL->RDP) endLoop: inp/out/stopped "+
			nBytes+"/"+nOuts+"/"+stopp);

	// a read error has already forced the reconnect in recvFromSSL
	if (nOuts == -1)
		rdpServer.forceReconnect("RunServerThread out/(SSL-GATEWAY/Proxy->RDP)cannot send");
	
	logger.info ("RDPUpstream thread finished");
}

} //RDPUpstreamThread
