/*
 * Response for packet type 0x1a01 with no fields of its own, created by Envelope.createPacket.
 */
package com.fennotor.bluetooth.protocol;

public class AllowOnbodyResponse extends Response
{
    private static final long serialVersionUID = 1L;

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ALLOW_ONBODY_RESPONSE;
    }
}
