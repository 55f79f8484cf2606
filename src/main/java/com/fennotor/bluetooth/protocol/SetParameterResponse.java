/*
 * Reply to a set-parameter request: deserializeBody reads a two-byte parameter ID and then a
 * one-byte index into the value map, and the getters read them back.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

public class SetParameterResponse extends Response {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Element names.
	 */
	public static final String PARAMETER_ID = "parameterID";
	public static final String OPTIONAL_INDEX = "optionalIndex";

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_SET_PARAMETER_RESPONSE;
	}

	@Override
	void deserializeBody(DataInput in) throws IOException {
		// Read unsigned, so IDs up to 0xFFFF stay positive and can match ParameterID values.
		setIntegerValue(PARAMETER_ID, in.readUnsignedShort());
		setIntegerValue(OPTIONAL_INDEX, in.readUnsignedByte());
	}
	
	/**
	 * Gets the parameter ID of this response.
	 * 
	 * @return the parameter ID.
	 */
	public ParameterID getParameterID() {
		// Null when the ID is not a known ParameterID.
		return ParameterID.get(getIntegerValue(PARAMETER_ID));
	}
	
	public int getOptionalIndex() {
		return getIntegerValue(OPTIONAL_INDEX);
	}
}
