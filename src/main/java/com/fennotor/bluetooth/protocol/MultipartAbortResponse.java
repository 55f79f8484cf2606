/*
 * Reply packet known only by its type code; it adds no fields or parsing.
 */
package com.fennotor.bluetooth.protocol;

public class MultipartAbortResponse extends Response {

	private static final long serialVersionUID = 1L;

	/**
	 * @see com.fennotor.bluetooth.protocol.Packet#getPacketType()
	 */
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_MULTIPART_ABORT_RESPONSE;
	}
}
