/*
 * Checked exception for packet parsing and other packet problems. It can carry the Packet involved
 * and an ErrorResponse, each filled by the constructors that take it or by its setter later, and
 * null otherwise.
 */
package com.fennotor.android.bluetooth;

import com.fennotor.bluetooth.protocol.ErrorResponse;
import com.fennotor.bluetooth.protocol.Packet;

/**
 * Exception for problems with parsing Packet bytes and other problems with Packets in general.
 */
public class PacketException extends Exception {

    private static final long serialVersionUID = 1L;

    private Packet packet = null;
    private ErrorResponse errorResponse = null;

    public PacketException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PacketException(String detailMessage, ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public PacketException(String detailMessage, Packet packet) {
        this.packet = packet;
    }

    public PacketException(String detailMessage, Packet packet, ErrorResponse errorResponse) {
        this.packet = packet;
        this.errorResponse = errorResponse;
    }

    public PacketException(String detailMessage, Throwable throwable, ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

    public PacketException(String detailMessage, Throwable throwable, Packet packet) {
        this.packet = packet;
    }

    public PacketException(String detailMessage, Throwable throwable, Packet packet,
            ErrorResponse errorResponse) {
        this.packet = packet;
        this.errorResponse = errorResponse;
    }

    public PacketException(Throwable e) {
        super(e);
    }

    public Packet getPacket() {
        // Null unless a constructor or setPacket supplied a packet.
        return packet;
    }

    public void setPacket(Packet packet) {
        this.packet = packet;
    }

    public ErrorResponse getErrorPacket() {
        // Returns the ErrorResponse field; null unless a constructor or setErrorPacket supplied
        // one.
        return errorResponse;
    }

    public void setErrorPacket(ErrorResponse errorResponse) {
        this.errorResponse = errorResponse;
    }

}
