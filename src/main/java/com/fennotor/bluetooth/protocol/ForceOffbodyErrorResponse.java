package com.fennotor.bluetooth.protocol;

public class ForceOffbodyErrorResponse extends ErrorResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * Packet type of the error reply to ForceOffbodyRequest (0x1700).
	 */
	@Override
	public short getPacketType() {
		return 0x17F1;
	}
}
