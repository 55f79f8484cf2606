package com.fennotor.bluetooth.protocol;

/**
 * The request used to query the armband about the current state of the file (offload) system.
 */
public class FileInfoRequest extends Request {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Two bytes: only the packet type is sent.
	 */
	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FILE_INFO_REQUEST;
	}
}
