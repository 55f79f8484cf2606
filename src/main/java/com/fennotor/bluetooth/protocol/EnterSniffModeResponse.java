/*
 * Response for packet type 0x1c01 with no fields of its own, built by Envelope.createPacket.
 */
package com.fennotor.bluetooth.protocol;

public class EnterSniffModeResponse extends Response
{
    private static final long serialVersionUID = 1L;

    @Override
    public short getPacketType()
    {
        return Envelope.PACKET_TYPE_ENTER_SNIFF_MODE_RESPONSE;
    }
}
