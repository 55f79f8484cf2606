/*
 * Sets only the packet type. ErrorResponse decodes the reason code.
 */
package com.fennotor.bluetooth.protocol;

public class ForceOffbodyErrorResponse extends ErrorResponse {
	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FORCE_OFFBODY_ERROR_RESPONSE;
	}
}
