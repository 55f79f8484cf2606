/*
 * A response identified only by its packet type. deserializeBody reads nothing, so no body bytes
 * are consumed.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

public class ForceOffbodyResponse extends Response {
	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FORCE_OFFBODY_RESPONSE;
	}

	@Override
	void deserializeBody(DataInput in) throws IOException {
		//has no body itself
	}

	
}
