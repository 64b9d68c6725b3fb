/*
 * Runs the client side of the "nmrdp2" virtual channel, through which commands go to the server as
 * fixed 257-byte packets: one type byte followed by the command text, zero padded. Any incoming
 * packet triggers a ticket attempt through SendTicket. In multi-screen seamless mode every ticket
 * attempt first sends one bounds record per screen. The ticket command itself goes out at most
 * once, guarded by NetManTicketSend, until SendNewTicket clears that guard and supplies a new
 * ticket.
 */
package com.lorletec.rdp;

import java.awt.Insets;
import java.awt.Rectangle;
import java.io.IOException;

import net.propero.rdp.Common;
import net.propero.rdp.RdesktopException;
import net.propero.rdp.RdpPacket;
import net.propero.rdp.RdpPacket_Localised;
import net.propero.rdp.crypto.CryptoException;
import net.propero.rdp.rdp5.VChannel;

import org.apache.log4j.Logger;

public class CommandChannel extends VChannel
{
	static Logger logger = Logger.getLogger(CommandChannel.class);
	private boolean NetManTicketSend  = false;
	private String  NetManTicket      = null;
	
	public CommandChannel(Common common, String Ticket, boolean inReconnect)
	{
		super(common);
		
		NetManTicket      = Ticket;
		NetManTicketSend  = false;
		// On reconnect the guard starts as set, so the stored ticket is not sent again unless
		// SendNewTicket replaces it.
		if (inReconnect){
			NetManTicketSend = true;
		}

		logger.info("Commandchannel created -- NetManTicketSend: " + NetManTicketSend);
	}
	
	public int flags(){
		return -1073741824;
	}
	
	public String name(){
		return "nmrdp2";
	}
	
	public void process(RdpPacket data) throws RdesktopException, IOException, CryptoException
	{
		logger.info("Commandchannel -- Packet received");
		// The packet content is not read; its arrival alone prompts the ticket send.
		SendNetManTicket();
	}
	
	public void SendCommand(int nType, String strCommand) throws RdesktopException, IOException, CryptoException
	{	
		// Layout: byte 0 holds nType, bytes 1 to 256 the command; e.g. SendCommand(0, "abc")
		// yields 0,'a','b','c' then 253 zero bytes. Commands longer than 256 characters run past
		// the buffer and throw.
		byte [] buffer = new byte[257];

		buffer[0] = (byte)nType;
		
		byte[] b = strCommand.getBytes();
		int ii = 0;
		for (ii = 0; ii < strCommand.length(); ii++)
		{
			buffer[ii+1] = b[ii];
		}
		for (int jj = ii + 1; jj < 257; jj++)
		{
			buffer[jj] = 0;
		}
		
		RdpPacket_Localised out = new RdpPacket_Localised(257);
		out.copyFromByteArray(buffer, 0, 0, 257);
		out.markEnd();
		send_packet(out);
	}
	
	public void SendNetManTicket()
	{
		SendTicket(NetManTicket);
	}
	
	public void SendGraphicDeviceContexts()
	{
		Rectangle bb = new Rectangle();
		Insets   ins = new Insets(0, 0, 0, 0);
		String strCmd;
		boolean primary = false;
		
		for (int ii = 0; ii < common.options.nScreens; ii++)
		{
			bb = common.options.muMoBounds[ii];
			ins = common.options.muMoInsets[ii];
			// A screen counts as primary only when its bounds start at the origin.
			primary = (bb.x == 0 && bb.y == 0);
			
			// Record: primary flag, then left, top, right and bottom of the screen, then the same
			// four edges shrunk by the insets; e.g. bounds x=1920 y=0 w=1280 h=1024 with a
			// 40-pixel bottom inset give "0,1920,0,3200,1024,1920,0,3200,984".
			strCmd = primary ? "1," : "0,";
			//bb, Inset
			strCmd = strCmd + bb.x + "," + bb.y + "," + (bb.x + bb.width) + "," + (bb.y + bb.height) + "," + 
					 (bb.x + ins.left) + "," + (bb.y + ins.top) + "," + (bb.x + bb.width - ins.right) + "," + (bb.y + bb.height - ins.bottom);
			try
			{
				logger.info("Sending (MuMo) GraphicDeviceContexts: " + strCmd);
				SendCommand(5, strCmd);
			} catch (Exception e)
			{
				logger.error("Failed to send (MuMo) GraphicDeviceContexts:  " + e);
			}
			// Set after each screen, whether or not its send succeeded.
			common.options.muMoInsetsByServer = true;
			logger.info("(MuMo) GraphicDeviceContexts send - muMoInsetsByServer: " + common.options.muMoInsetsByServer);
		}

		
	}
	
	public void SendNewTicket(String strTicket)
	{
		NetManTicketSend = false;
		NetManTicket     = strTicket;
		SendTicket(strTicket);
	}
	
	public void SendTicket(String strTicket)
	{
		String strCommand;
		
		// The screen records are sent on every call, independent of the once-only ticket guard.
		if (common.options.nScreens > 1 && common.options.seamless)
		{
			SendGraphicDeviceContexts();
		}
		if (!NetManTicketSend)
		{
			logger.info("Sending ticket");
			if (strTicket != null)
			{
				strCommand = "nmchttp.exe /T:" + strTicket;
				logger.info("Sending NetMan Ticket (Send)");
				try
				{
					SendCommand(0, strCommand);
					logger.debug("NetMan ticket sent");
					// The guard is set only after a successful send, so a failed send or a null
					// ticket leaves it clear for the next attempt.
					NetManTicketSend = true;
				} catch (Exception e)
				{
					logger.error("Failed to send ticket: " + e);
				}
			}
		} else
		{
			logger.info("NetMan ticket NOT send (do once)!");
		}
	}
}
