package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

/**
 * The response sent by the armband to a FileInfoRequest, carrying the file's
 * unique ID, its length and the maximum chunk size.
 *
 */
public class FileInfoResponse extends Response {
	public static final String UNIQUE_ID = "uniqueID";
	public static final String FILE_LENGTH = "fileLength";
	public static final String MAX_CHUNK_SIZE = "maxChunkSize";
	
	private static final long serialVersionUID = 1L;

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FILE_INFO_RESPONSE;
	}

	/**
	 * Layout: 4-byte ID, 4-byte length, 1-byte chunk size, 9 bytes in all.
	 */
	@Override
	void deserializeBody(DataInput in) throws IOException {
		setIntegerValue(UNIQUE_ID, in.readInt());
		setIntegerValue(FILE_LENGTH, in.readInt());
		// Unsigned, so the chunk size ranges 0 to 255.
		setIntegerValue(MAX_CHUNK_SIZE, in.readUnsignedByte());
	}

	public int getUniqueID() { return getIntegerValue(UNIQUE_ID); }
	public int getFileLength() { return getIntegerValue(FILE_LENGTH); }
	public int getMaximumChunkSize() { return getIntegerValue(MAX_CHUNK_SIZE); }
}
