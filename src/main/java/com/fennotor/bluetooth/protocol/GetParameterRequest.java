package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Request for one armband parameter; the body is a two-byte parameter ID followed by a one-byte
 * optional index.
 */
public class GetParameterRequest extends Request {
	private static final long serialVersionUID = 1L;
	
	public static final String PARAMETER_ID = "parameterID";
	public static final String OPTIONAL_INDEX = "optionalIndex";
	
	@Override
	public int getLength() {
		// Fixed at 5 because the body never varies in size.
		return 5;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_GET_PARAMETER_REQUEST;
	}

	/**
	 * @see com.fennotor.bluetooth.protocol.Packet#serializeBody(DataOutput)
	 */
	@Override
	public void serializeBody(DataOutput out) throws IOException {
		// writeShort keeps only the low 16 bits of the stored ID, and an unset field writes as 0.
		out.writeShort(getIntegerValue(PARAMETER_ID));
		// writeByte keeps only the low 8 bits, so an index above 255 wraps; an unset index is sent
		// as 0.
		out.writeByte(getIntegerValue(OPTIONAL_INDEX));
	}
	
	/**
	 * Sets the parameterID of the parameter to be retrieved. 
	 * 
	 * @param id the parameter ID.
	 */
	public void setParameterID(ParameterID id) {
		// Stores the numeric ID rather than the enum, so the value map holds plain integers; a
		// null id throws here.
		setIntegerValue(PARAMETER_ID, id.getValue());
	}

	/**
	 * Gets the parameter ID of this request.
	 *
	 * @return the parameter ID.
	 */
	public ParameterID getParameterID() {
		return ParameterID.get(getIntegerValue(PARAMETER_ID));
	}

	/**
	 * Sets the optional index value field, the use of which depends on the
	 * parameter in question.
	 *
	 * @param index the optional index value.
	 */
	public void setOptionalIndex(int index) {
		setIntegerValue(OPTIONAL_INDEX, index);
	}

	/**
	 * Gets the optional index value of this request.
	 *
	 * @return the optional index value of this request.
	 */
	public int getOptionalIndex() {
		return getIntegerValue(OPTIONAL_INDEX);
	}
	
	/**
	 * Returns a string version of the given field value.
	 *
	 * @param field the name of the field.
	 * @return the value of the field as a string.
	 */
	@Override
	protected String valueToDisplayString(String field) {
		
		// If this is a parameter ID, include the parameter name.
		if (PARAMETER_ID.equals(field)) {
			// ParameterID.get returns null for an ID with no enum constant, and pID.name() would
			// then throw.
			ParameterID pID = ParameterID.get(getIntegerValue(PARAMETER_ID));
			return pID.name() + " (" + Integer.toHexString(getIntegerValue(PARAMETER_ID)) + ")";
		}
		
		return super.valueToDisplayString(field);
	}
}
