/*
 * Sets only the packet type. The reason code is decoded by ErrorResponse.
 */
package com.fennotor.bluetooth.protocol;

public class FileInfoErrorResponse extends ErrorResponse {
	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FILE_INFO_ERROR_RESPONSE;
	}
}
