/*
 * Request of type 0x1300 with no fields of its own; getLength returns 2, like the other requests
 * without fields.
 */
package com.fennotor.bluetooth.protocol;

public class BasicUpdateRequest extends Request
{
    private static final long serialVersionUID = 1L;

    @Override
    public int getLength() {
        return 2;
    }

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_BASIC_UPDATE_REQUEST;
    }
}
