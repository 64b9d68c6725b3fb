/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp;

/** The bytes of one channel frame: data[0 .. end). */
public class RdpPacket {
	public byte[] data;
	public int end = 0;

	public RdpPacket(int capacity) {
		data = new byte[capacity];
	}
}
