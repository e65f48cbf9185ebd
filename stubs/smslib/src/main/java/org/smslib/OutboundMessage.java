/* Stand-in for SMSLib and the GSM modem: only what the SMS step calls. */
package org.smslib;

public class OutboundMessage {
	private final String recipient;
	private final String text;

	public OutboundMessage(String recipient, String text) {
		this.recipient = recipient;
		this.text = text;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getText() {
		return text;
	}
}
