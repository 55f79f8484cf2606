package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

/**
 * Response to a get-parameter request; the payload is decoded according to the low four bits of
 * the parameter ID.
 */
public class GetParameterResponse extends Response {

	private static final long serialVersionUID = 1L;
	
	public static final String OPTIONAL_INDEX = "optionalIndex";
	public static final String PAYLOAD_LENGTH = "payloadLength";
	public static final String PARAMETER_ID = "parameterID";
	public static final String PAYLOAD = "payload";
	
	private ParameterType parameterType;
	
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_GET_PARAMETER_RESPONSE;
	}

	/**
	 * @see com.fennotor.bluetooth.protocol.Packet#deserializeBody(DataInput)
	 */
	@Override
	void deserializeBody(DataInput in) throws IOException {
		
		// Parse out generic fields.
		int parameterID = (int)in.readShort();
		setIntegerValue(PARAMETER_ID, parameterID);
		setIntegerValue(OPTIONAL_INDEX, in.readUnsignedByte());
		int payloadLength = in.readUnsignedByte();
		setIntegerValue(PAYLOAD_LENGTH, payloadLength);
		
		// What parameter type is this?
		int parameterType = parameterID & 0x000F;
		
		// Chunk out values based on this parameter type.
		switch (parameterType) {
			case 0:
				this.parameterType = ParameterType.bit16;
				// A length mismatch throws before any payload bytes are read, leaving the stream
				// positioned at the payload.
				if (payloadLength == 2) {
					// The unsigned read keeps 16-bit values in the range 0 to 65535.
					setIntegerValue(PAYLOAD, in.readUnsignedShort());
				} else {
					throw new IOException("Unexpected payload length for 16-bit (2 bytes) payload.  Got " + payloadLength + " bytes.");
				}
				break;
			case 1:
				this.parameterType = ParameterType.bit32;
				if (payloadLength == 4) {
					// readInt is signed, so a 32-bit value above 0x7FFFFFFF comes back negative.
					setIntegerValue(PAYLOAD, in.readInt());
				} else {
					throw new IOException("Unexpected payload length for 32-bit (4 bytes) payload.  Got " + payloadLength + " bytes.");
				}
				break;
			case 2:
				this.parameterType = ParameterType.string;
				// A zero length yields an empty string; any terminating zero the device sends
				// stays in the string.
				byte[] stringBytes = new byte[payloadLength];
				in.readFully(stringBytes);
				// Decodes with the platform default charset.
				setStringValue(PAYLOAD, new String(stringBytes));
				break;
			case 3:
				this.parameterType = ParameterType.bytes;
				// Special case for the 3-byte date we get from the armband.
				if (parameterID == ParameterID.Birthdate.getValue()) {
					if (payloadLength == 3) {
						byte[] birthdayBytes = new byte[3];
						in.readFully(birthdayBytes);
						setByteArrayValue(PAYLOAD, birthdayBytes);
					} else {
						throw new IOException("Unexpected payload length for armband birthday (3 bytes) payload.  Got " + payloadLength + " bytes.");
					}
				} else {
					byte[] bytes = new byte[payloadLength];
					in.readFully(bytes);
					setByteArrayValue(PAYLOAD, bytes);
				}
				break;
			default:
				// Types 4 to 15 read no payload, so those bytes stay unread in the stream and
				// PAYLOAD is never set.
				break;
		}
	}
	
	/**
	 * Gets an integer payload.
	 * 
	 * @return an integer.
	 */
	public int getIntegerValue() {
		return getIntegerValue(PAYLOAD);
	}
	
	/**
	 * Gets a string payload.
	 * 
	 * @return A String.
	 */

	public String getStringValue() {
		return getStringValue(PAYLOAD);
	}
	
	/**
	 * Gets the raw bytes of the value field.
	 *
	 * @return a byte array containing the value.
	 */
	public byte[] getValue() {
		return getByteArrayValue(PAYLOAD);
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
			ParameterID pID = ParameterID.get(getIntegerValue(PARAMETER_ID));
			if (pID == null) {
				return Integer.toHexString(getIntegerValue(PARAMETER_ID));
			}
			return pID.name() + " (" + Integer.toHexString(getIntegerValue(PARAMETER_ID)) + ")";
		}

		// Otherwise, do the default
		return super.valueToDisplayString(field);
	}
	
	/**
	 * Gets the parameter type of this response.
	 * 
	 * @return the parameter type.
	 */
	public ParameterType getParameterType() {
		// Stays null until deserializeBody has run, and stays null for a type outside 0 to 3.
		return parameterType;
	}
}
