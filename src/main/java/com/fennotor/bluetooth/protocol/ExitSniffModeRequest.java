package com.fennotor.bluetooth.protocol;

/**
 * The request used to take the armband &quot;out&quot; of sniff mode.
 */
public class ExitSniffModeRequest extends Request {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Two bytes: the packet type alone, with no body.
	 */
	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_EXIT_SNIFF_MODE_REQUEST;
	}
}
