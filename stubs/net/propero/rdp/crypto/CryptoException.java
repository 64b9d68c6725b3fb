/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp.crypto;

public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}
}
