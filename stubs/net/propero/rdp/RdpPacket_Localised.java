/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp;

public class RdpPacket_Localised extends RdpPacket {
	private int position = 0;

	public RdpPacket_Localised(int capacity) {
		super(capacity);
	}

	public void copyFromByteArray(byte[] array, int arrayOffset, int memOffset, int length) {
		System.arraycopy(array, arrayOffset, data, memOffset, length);
		position = Math.max(position, memOffset + length);
	}

	public void markEnd() {
		end = position;
	}
}
