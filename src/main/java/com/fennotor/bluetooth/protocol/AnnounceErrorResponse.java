/*
 * Gives ErrorResponse the packet type 0x10f1, so Envelope.createPacket instantiates this class for
 * that code.
 */
package com.fennotor.bluetooth.protocol;

public class AnnounceErrorResponse extends ErrorResponse
{
    private static final long serialVersionUID = 1L;

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ANNOUNCE_ERROR_RESPONSE;
    }
}
