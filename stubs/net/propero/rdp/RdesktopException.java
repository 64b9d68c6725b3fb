/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp;

public class RdesktopException extends Exception {
	public RdesktopException(String message) {
		super(message);
	}
}
