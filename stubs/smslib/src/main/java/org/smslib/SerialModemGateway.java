/* Stand-in for SMSLib and the GSM modem: only what the SMS step calls. */
package org.smslib;

/** A GSM modem on a serial port. */
public class SerialModemGateway {
	private final String comPort;
	private final int baudRate;

	public SerialModemGateway(String id, String comPort, int baudRate, String manufacturer, String model) {
		this.comPort = comPort;
		this.baudRate = baudRate;
	}

	String getComPort() {
		return comPort;
	}

	int getBaudRate() {
		return baudRate;
	}
}
