package com.fennotor.bluetooth.protocol;

/**
 * The response sent to an ExitSniffModeRequest when the armband
 * has successfully been taken out of sniff mode.
 *
 */
public class ExitSniffModeResponse extends Response {
	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_EXIT_SNIFF_MODE_RESPONSE;
	}
}
