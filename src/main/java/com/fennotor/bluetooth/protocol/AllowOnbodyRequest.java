/*
 * Request of type 0x1a00 with no fields of its own, sent by Envelope as a frame with length byte
 * 2.
 */
package com.fennotor.bluetooth.protocol;

public class AllowOnbodyRequest extends Request
{
    private static final long serialVersionUID = 1L;

    @Override
    public int getLength() {
        // Same value as the other requests without fields; AnnounceRequest, which also writes a
        // two-byte vendor ID, returns 4.
        return 2;
    }

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ALLOW_ONBODY_REQUEST;
    }
}
