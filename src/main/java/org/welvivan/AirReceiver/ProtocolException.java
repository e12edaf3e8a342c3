/*
 * Checked base exception for protocol errors, carrying only a descriptive message.
 */
package org.welvivan.AirReceiver;

public class ProtocolException extends Exception {
	public ProtocolException(String message) {
		super(message);
	}
}
