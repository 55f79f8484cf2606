/*
 * Gives ErrorResponse the packet type 0x1cf1, so Envelope.createPacket creates this class when
 * that code is read.
 */
package com.fennotor.bluetooth.protocol;

public class EnterSniffModeErrorResponse extends ErrorResponse
{
    private static final long serialVersionUID = 1L;

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ENTER_SNIFF_MODE_ERROR_RESPONSE;
    }
}
