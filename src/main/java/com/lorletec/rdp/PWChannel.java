/*
 * Runs the "nmrdp4" virtual channel, which carries no data of its own: any packet arriving on it
 * makes the shared CommandChannel attempt its ticket send, subject to that channel's once-only
 * guard.
 */
package com.lorletec.rdp;

import java.io.IOException;

import net.propero.rdp.Common;
import net.propero.rdp.RdesktopException;
import net.propero.rdp.RdpPacket;
import net.propero.rdp.crypto.CryptoException;
import net.propero.rdp.rdp5.VChannel;

import org.apache.log4j.Logger;

public class PWChannel extends VChannel
{
	static Logger logger = Logger.getLogger(PWChannel.class);
	private CommandChannel cmdChannel;
	
	public PWChannel(Common common, CommandChannel cmdChannel)
	{
		super(common);
		
		this.cmdChannel = cmdChannel;
	}
	
	public int flags(){
		return -1073741824;
	}

	public String name(){
		return "nmrdp4";
	}
	
	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException
	{
		logger.info("PWD-channel -- Packet received");
		cmdChannel.SendNetManTicket();
	}
}
