/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp.rdp5;

import java.io.IOException;

import net.propero.rdp.Common;
import net.propero.rdp.RdesktopException;
import net.propero.rdp.RdpPacket;
import net.propero.rdp.RdpPacket_Localised;
import net.propero.rdp.crypto.CryptoException;

/** A virtual channel: frames the server sends under name() go to process(). */
public abstract class VChannel {
	public Common common;

	public VChannel(Common common) {
		this.common = common;
	}

	public abstract int flags();

	public abstract String name();

	public abstract void process(RdpPacket data) throws RdesktopException, IOException, CryptoException;

	/** Writes one frame on this channel; safe to call from any thread. */
	public void send_packet(RdpPacket_Localised data) throws RdesktopException, IOException, CryptoException {
		common.sendFrame(name(), data.data, data.end);
	}
}
