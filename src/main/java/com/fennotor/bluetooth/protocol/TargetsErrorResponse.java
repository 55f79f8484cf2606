/*
 * Error reply parsed by ErrorResponse; it adds only its own type code.
 */
package com.fennotor.bluetooth.protocol;

public class TargetsErrorResponse extends ErrorResponse {

	private static final long serialVersionUID = 1L;
	
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_TARGETS_ERROR_RESPONSE;
	}
}
