/* Stand-in: part of the plain replacement for the RDP session engine (see README, "Stand-ins"). */
package net.propero.rdp;

public class OrderException extends Exception {
	public OrderException(String message) {
		super(message);
	}
}
