/*
 * Parsed just like UploadResponse (offset, length, final flag, payload); only the type code
 * differs.
 */
package com.fennotor.bluetooth.protocol;

public class MultipartUploadResponse extends UploadResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * @see com.fennotor.bluetooth.protocol.Packet#getPacketType()
	 */
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_MULTIPART_UPLOAD_RESPONSE;
	}
}
