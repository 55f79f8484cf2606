package com.fennotor.bluetooth.protocol;

import com.fennotor.bluetooth.protocol.annotation.BTPacket;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The annotation type must be kept equal to getPacketType.
 */
@BTPacket(type = 0x1610)
public class SetParameterRequest extends Request {
	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_ID = "parameterID";
	public static final String PAYLOAD_LENGTH = "payloadLength";
	public static final String OPTIONAL_INDEX = "optionalIndex";
	public static final String PAYLOAD = "payload";
	
	@Override
	public int getLength() {
		// 4 bytes plus the stored payload length plus 2; for a bit32 parameter that gives 4 + 4 +
		// 2 = 10.
		return ((4 * 1) + getIntegerValue(PAYLOAD_LENGTH) + 2);
	}

	/**
	 * Must run after every change to the ID or the payload, so that the length byte matches what
	 * serializeBody writes.
	 */
	private void setPayloadLength() {
		int len = 0;
		// An unknown ID gives a length of 0.
		ParameterID id = getParameterID();
		if (id != null) {
			int parameterType = id.getValue() & 0x000F;
			switch (parameterType) {
				case 0:
					len += 2;
					break;
				case 1:
					len += 4;
					break;
				case 2:
					String s = getStringValue();
					if (s != null) {
						// Adds one byte for the terminating zero. Bytes use the default charset,
						// the same as serializeBody, so the counts agree.
						len += s.getBytes().length + 1;
					}
					break;
				case 3:
					byte[] bytes = getValue();
					if (bytes != null) {
						len += bytes.length;
					}
					break;
			}
		}
		setIntegerValue(PAYLOAD_LENGTH, len);
	}
	
	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_SET_PARAMETER_REQUEST;
	}

	/**
	 * Sets the parameter ID.
	 *
	 * @param id the parameter ID for this request.
	 */
	public void setParameterID(ParameterID id) {
		setIntegerValue(PARAMETER_ID, id.getValue());
		// Setting the ID first and the value afterwards also works, because each setter recomputes
		// the length.
		setPayloadLength();
	}
	
	/**
	 * Gets the parameter ID of this packet.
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

	public int getOptionalIndex() {
		return getIntegerValue(OPTIONAL_INDEX);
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
	 * Sets the value of the parameter as an integer.  The type of the parameter,
	 * 16-bit versus 32-bit, will determine what the data serializes to. There
	 * is only one setter for 16 or 32-bit ints, for simplicity.
	 *
	 * @param value the value to set for this parameter.
	 */
	public void setIntegerValue(int value) {
		setIntegerValue(PAYLOAD, value);
		setPayloadLength();
	}
	
	/**
	 * Sets the value of the parameter as a string.
	 *
	 * @param value the value to set for this parameter.
	 */
	public void setStringValue(String value) {
		setStringValue(PAYLOAD, value);
		setPayloadLength();
	}

	/**
	 * Sets the value of the parameter as an array of bytes.
	 *
	 * @param value the value to set for this parameter.
	 */
	public void setValue(byte[] value) {
		setByteArrayValue(PAYLOAD, value);
		setPayloadLength();
	}
	
	/**
	 * @see com.fennotor.bluetooth.protocol.Packet#serializeBody(DataOutput)
	 */
	@Override
	void serializeBody(DataOutput out) throws IOException {
		out.writeShort(getIntegerValue(PARAMETER_ID));
		out.writeByte(getIntegerValue(OPTIONAL_INDEX));
		// Written as one byte, so a string or byte payload longer than 255 bytes wraps.
		out.writeByte(getIntegerValue(PAYLOAD_LENGTH));
		
		ParameterID id = getParameterID();
		if (id != null) {
			int parameterType = id.getValue() & 0x000F;
			switch (parameterType) {
				case 0:
					// An integer payload on a string- or byte-type ID is not written; the choice
					// follows the ID's type, not the value that was stored.
					out.writeShort(getIntegerValue());
					break;
				case 1:
					out.writeInt(getIntegerValue());
					break;
				case 2:
					String s = getStringValue();
					if (s != null) {
						// Null-terminate the encoded bytes, matching the payload length.
						byte[] raw = s.getBytes();
						byte[] bytes = Arrays.copyOf(raw, raw.length + 1);
						bytes[raw.length] = 0;
						out.write(bytes);
					}
					break;
				case 3:
					// A null payload writes nothing, which still agrees with a length of 0.
					byte[] bytes = getValue();
					if (bytes != null) {
						out.write(bytes);
					}
					break;
			}
		}
	}
}
