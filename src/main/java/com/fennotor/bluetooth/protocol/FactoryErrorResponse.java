/*
 * Sets only the packet type. ErrorResponse decodes the reason, and its equals compares packet type
 * too.
 */
package com.fennotor.bluetooth.protocol;

public class FactoryErrorResponse extends ErrorResponse {
	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FACTORY_ERROR_RESPONSE;
	}
}
