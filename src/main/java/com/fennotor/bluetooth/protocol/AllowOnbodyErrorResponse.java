/*
 * Binds packet type 0x1af1 to the shared ErrorResponse behaviour, so Envelope.createPacket builds
 * this class when that code is read.
 */
package com.fennotor.bluetooth.protocol;

public class AllowOnbodyErrorResponse extends ErrorResponse
{
    private static final long serialVersionUID = 1L;

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ALLOW_ONBODY_ERROR_RESPONSE;
    }
}
