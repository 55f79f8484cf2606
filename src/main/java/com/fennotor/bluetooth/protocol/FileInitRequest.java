package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The request sent to move to the file initialization mode, guarded by
 * the unique ID and the length of the targeted file.
 *
 */
public class FileInitRequest extends Request {
	public static final String UNIQUE_ID_GUARD = "uniuqeIDGuard";
	public static final String FILE_LENGTH_GUARD = "fileLengthGuard";

	private static final long serialVersionUID = 1L;

	/**
	 * 2 type bytes plus two 4-byte guards = 10.
	 */
	@Override
	public int getLength() {
		return 10;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_FILE_INIT_REQUEST;
	}
	
	/**
	 * Both guards must be set before serializing; their order is fixed by the wire layout.
	 */
	@Override
	void serializeBody(DataOutput out) throws IOException {
		out.writeInt(getIntegerValue(UNIQUE_ID_GUARD));
		out.writeInt(getIntegerValue(FILE_LENGTH_GUARD));
	}

	public void setUniqueIDGuard(int uniqueIDGuard) {
		setIntegerValue(UNIQUE_ID_GUARD, uniqueIDGuard);
	}
	public void setFileLengthGuard(int fileLengthGuard) {
		setIntegerValue(FILE_LENGTH_GUARD, fileLengthGuard);
	}
	

}
