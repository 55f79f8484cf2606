/*
 * Outbound request with no body: it keeps Packet's empty serializeBody, so serializing writes
 * nothing.
 */
package com.fennotor.bluetooth.protocol;

public class MultipartAbortRequest extends Request {

	private static final long serialVersionUID = 1L;

	/**
	 * @see com.fennotor.bluetooth.protocol.Packet#getLength()
	 */
	@Override
	public int getLength() {
		// Fits the other requests' length of body size plus two: here 0 + 2.
		return 0x02;
	}

	/**
	 * @see com.fennotor.bluetooth.protocol.Packet#getPacketType()
	 */
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_MULTIPART_ABORT_REQUEST;
	}
}
