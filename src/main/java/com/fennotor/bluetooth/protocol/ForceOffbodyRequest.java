/*
 * Builds a request whose two-byte body carries a timeout held in the shared value store.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;

public class ForceOffbodyRequest extends Request {
	public static final String TIMEOUT = "timeout";
	
	private static final long serialVersionUID = 1L;

	@Override
	public int getLength() {
		// 4 is 2 plus the two-byte timeout, matching the bodyless requests that return 2.
		return 4;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FORCE_OFFBODY_REQUEST;
	}

	@Override
	void serializeBody(DataOutput out) throws IOException {
		// writeShort keeps only the low 16 bits, so 70000 goes out as 4464.
		out.writeShort(getIntegerValue(TIMEOUT));
	}

	public void setTimeout(int timeout) {
		setIntegerValue(TIMEOUT, timeout);
	}
	
	public int getTimeout() {
		return getIntegerValue(TIMEOUT);
	}
}
