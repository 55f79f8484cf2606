package com.fennotor.bluetooth.protocol;

/**
 * The response sent by the armband in the case that it is not able to process
 * the FileInitRequest.
 *
 */
public class FileInitErrorResponse extends ErrorResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * Packet type of the error reply to FileInitRequest (0x1900).
	 */
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FILE_INIT_ERROR_RESPONSE;
	}
}
