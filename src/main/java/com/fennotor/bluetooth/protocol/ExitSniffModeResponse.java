package com.fennotor.bluetooth.protocol;

/**
 * The response sent to an ExitSniffModeRequest when the armband
 * has successfully been taken out of sniff mode.
 *
 */
public class ExitSniffModeResponse extends Response {
	private static final long serialVersionUID = 1L;

	/**
	 * The success reply shares the request's 0x1B prefix with low byte 01.
	 */
	@Override
	public short getPacketType() {
		return 0x1B01;
	}
}
