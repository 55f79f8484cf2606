package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

/**
 * Parameter error body: the common error fields are read first, then the parameter ID and the
 * optional index.
 */
public class ParameterErrorResponse extends ErrorResponse {

	private static final long serialVersionUID = 1L;
	
	public static final String OPTIONAL_INDEX = "optionalIndex";
	public static final String PARAMETER_ID = "parameterID";
	
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_PARAMETER_ERROR_RESPONSE;
	}

	@Override
	void deserializeBody(DataInput in) throws IOException {
		// The superclass fields must be read first because they come before the parameter fields
		// on the wire.
		super.deserializeBody(in);
		// Read unsigned here, unlike GetParameterResponse, so a high ID stays positive.
		setIntegerValue(PARAMETER_ID, in.readUnsignedShort());
		setIntegerValue(OPTIONAL_INDEX, in.readUnsignedByte());
	}
	
	/**
	 * Gets the parameter ID of this response.
	 * 
	 * @return the parameter ID.
	 */
	public ParameterID getParameterID() {
		// Returns null for an ID with no enum constant.
		return ParameterID.get((Integer)getIntegerValue(PARAMETER_ID));
	}
	
	/**
	 * Gets the optional index of this response.
	 * 
	 * @return the optional index.
	 */
	public int getOptionalIndex() {
		return (Integer)getIntegerValue(OPTIONAL_INDEX);
	}
}
