/*
 * Checked protocol error for a malformed packet, carrying only a message.
 */
package org.welvivan.AirReceiver;

public class InvalidPacketException extends ProtocolException {
	public InvalidPacketException(String message) {
		super(message);
	}
}
