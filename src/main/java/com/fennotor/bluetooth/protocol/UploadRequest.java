package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Used to initiate a data upload from the armband.
 */
public class UploadRequest extends Request {

	private static final long serialVersionUID = 1L;

	public static final String OFFSET = "offset";
	public static final String LENGTH = "length";

	@Override
	public int getLength() {
		// 2 + 4 + 1; the body is the 4-byte offset and the 1-byte record count.
		return 2 + 4 + 1;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_UPLOAD_REQUEST;
	}

	@Override
	void serializeBody(DataOutput out) throws IOException {
		out.writeInt(getIntegerValue(OFFSET));
		out.writeByte(getIntegerValue(LENGTH));
	}

	/**
	 * Sets the offset atop the range of available upload records. An offset of 0
	 * is the first record.
	 *
	 * @param offset the offset.
	 */
	public void setOffset(int offset) {
		setIntegerValue(OFFSET, offset);
	}
	
	/**
	 * Sets the number of records to synchronize in this upload process.
	 *
	 * @param length the number of records.
	 */
	public void setLength(byte length) {
		// The byte is sign-extended when stored, but writeByte sends the original 8 bits either
		// way.
		setIntegerValue(LENGTH, length);
	}
}
