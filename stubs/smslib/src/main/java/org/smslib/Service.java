/* Stand-in for SMSLib and the GSM modem: only what the SMS step calls. */
package org.smslib;

/**
 * Sends messages through its modem gateway. The modem is a device: here each message handed to it is
 * printed with the port and the recipient, and what a modem refuses is refused.
 */
public class Service {
	private SerialModemGateway gateway;
	private boolean started;

	public void addGateway(SerialModemGateway gateway) {
		this.gateway = gateway;
	}

	/** Opens the modem's port: there must be a gateway with a port and a baud rate. */
	public void startService() throws Exception {
		if (gateway == null || gateway.getComPort() == null || gateway.getComPort().length() == 0 || gateway.getBaudRate() <= 0) {
			throw new Exception("No modem found on port " + (gateway == null ? null : gateway.getComPort()));
		}
		started = true;
	}

	public void stopService() {
		started = false;
	}

	/** False when the service is not started or the message has no recipient. */
	public boolean sendMessage(OutboundMessage message) {
		if (!started || message.getRecipient() == null || message.getRecipient().trim().length() == 0) {
			return false;
		}
		System.out.println("SMS via " + gateway.getComPort() + " to " + message.getRecipient() + ": " + message.getText());
		return true;
	}
}
