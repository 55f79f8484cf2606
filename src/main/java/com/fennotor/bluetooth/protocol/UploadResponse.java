package com.fennotor.bluetooth.protocol;

import com.fennotor.bluetooth.protocol.annotation.BTPacket;

import java.io.DataInput;
import java.io.IOException;

/**
 * This the response packet corresponding to an in-progress upload action.
 */
@BTPacket(type = 0x1801)
public class UploadResponse extends Response {

	private static final long serialVersionUID = 1L;

	public static final String OFFSET = "offset";
	public static final String PAYLOAD_LENGTH = "payloadLength";
	public static final String FINAL_SEGMENT_FLAG = "finalSegmentFlag";
	public static final String PAYLOAD = "payload";

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_UPLOAD_RESPONSE;
	}

	@Override
	void deserializeBody(DataInput in) throws IOException {
		setIntegerValue(OFFSET, in.readInt());
		// The unsigned byte limits a segment to 255 payload bytes.
		int payloadLength = in.readUnsignedByte();
		setIntegerValue(PAYLOAD_LENGTH, payloadLength);
		setIntegerValue(FINAL_SEGMENT_FLAG, in.readUnsignedByte());
		// The flag byte is read before the payload because it comes before it on the wire. A
		// length of 0 gives an empty array, not null.
		byte[] payload = new byte[payloadLength];
		// Throws EOFException if the stream ends before payloadLength bytes have arrived.
		in.readFully(payload);
		setByteArrayValue(PAYLOAD, payload);
	}

	/**
	 * Gets the offset atop the range of available upload records. An offset of 0
	 * is the first record.
	 *
	 * @return the offset.
	 */
	public int getOffset() {
		return getIntegerValue(OFFSET);
	}

	/**
	 * Gets the payload length field for this packet.
	 * 
	 * @return the payload length.
	 */
	public int getPayloadLength() {
		return getIntegerValue(PAYLOAD_LENGTH);
	}

	/**
	 * Gets the final segment flag field for this packet, which is used to indicate
	 * whether this is the last segment for this batch of upload records.
	 *
	 * @return the final segment flag.
	 */
	public FinalSegmentFlag getFinalSegmentFlag() {
		int flag = getIntegerValue(FINAL_SEGMENT_FLAG);
        // An unset flag reads as 0 before the lookup.
        return FinalSegmentFlag.get(flag);
	}
	
	/**
	 * Gets the upload record payload as a byte array.
	 *
	 * @return a byte array containing the upload record payload.
	 */
	public byte[] getPayload() {
		return getByteArrayValue(PAYLOAD);
	}
}
