/*
 * A request with no body fields, identified by its packet type, with getLength returning 2.
 */
package com.fennotor.bluetooth.protocol;

public class FactoryRequest extends Request {
	
	private static final long serialVersionUID = 1L;

	@Override
	public int getLength() {
		return 2;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FACTORY_REQUEST;
	}
}
