package com.fennotor.bluetooth.protocol;

/**
 * The response sent by the armband in reply to a FileInitRequest.
 */
public class FileInitResponse extends Response {
	private static final long serialVersionUID = 1L;

	/**
	 * Success reply to FileInitRequest; it carries no body fields.
	 */
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FILE_INIT_RESPONSE;
	}

}
