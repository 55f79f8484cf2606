/*
 * Decodes a body of eight two-byte values into one integer list stored under RESERVED.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FactoryResponse extends Response {
	
    private static final long serialVersionUID = 1L;
    public final static String RESERVED = "reserved"; 
	
	@Override
	void deserializeBody(DataInput in) throws IOException {
		List<Integer> reserved = new ArrayList<Integer>();
		for(int i=0; i<8; i++) {
			// readShort sign-extends each value, so 0xFFFF is stored as -1.
			reserved.add(new Integer(in.readShort()));
		}
		setIntegerListValue(RESERVED, reserved);
	}

	@Override
	public int getLength() {
		// 18 is the 16 body bytes read above plus 2, the length the bodyless packets report.
		return 18;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FACTORY_RESPONSE;
	}
}
