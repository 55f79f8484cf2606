package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The set connectability timeout is used to restrict when the armband is discoverable to other
 * bluetooth devices.
 */
public class SetConnectabilityTimeoutRequest extends Request {

	private static final long serialVersionUID = 1L;
	
	public static final String TIMEOUT_IN_MINUTES = "timeoutInMinutes";
	
	@Override
	void serializeBody(DataOutput out) throws IOException {
		// The timeout is sent in 16 bits, so a value above 65535 is truncated.
		out.writeShort(getIntegerValue(TIMEOUT_IN_MINUTES));
	}

	@Override
	public int getLength() {
		// Fixed at 4 because the body is one short.
		return 4;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_SET_CONNECTABILITY_TIMEOUT_REQUEST;
	}

	/**
	 * Gets the connectability timeout.
	 * 
	 * @return the connectability timeout in minutes.
	 */
	public int getTimeoutInMinutes() {
		return getIntegerValue(TIMEOUT_IN_MINUTES);
	}

	/**
	 * Sets the connectability timeout.
	 * 
	 * @param timeoutInMinutes the timeout in minutes.
	 */
	public void setTimeoutInMinutes(int timeoutInMinutes) {
		setIntegerValue(TIMEOUT_IN_MINUTES, timeoutInMinutes);
	}
}
