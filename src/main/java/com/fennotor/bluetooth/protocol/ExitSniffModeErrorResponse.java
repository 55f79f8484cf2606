package com.fennotor.bluetooth.protocol;

/**
 * The response sent in reply to an ExitSniffModeRequest in the case of an error.
 *
 */
public class ExitSniffModeErrorResponse extends ErrorResponse {
	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_EXIT_SNIFF_MODE_ERROR_RESPONSE;
	}
}
