/*
 * Stand-in for com.mindprod.ledatastream.LEDataOutputStream, which no package registry serves:
 * a small replacement written for this app. Writes little-endian values straight to the
 * wrapped stream, unbuffered (it is never flushed). Only the members the app calls do work;
 * the other DataOutput members refuse.
 */
package com.mindprod.ledatastream;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class LEDataOutputStream implements DataOutput {

    private final OutputStream out;

    public LEDataOutputStream(OutputStream out) {
        this.out = out;
    }

    public void writeByte(int v) throws IOException {
        out.write(v);
    }

    public void writeShort(int v) throws IOException {
        out.write(new byte[] {(byte) v, (byte) (v >> 8)});
    }

    public void writeInt(int v) throws IOException {
        out.write(new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)});
    }

    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    /**
     * In this stub these throw, unlike the library class, which writes each value as DataOutput
     * requires.
     */
    public void write(int b) { throw unused(); }
    public void write(byte[] b, int off, int len) { throw unused(); }
    public void writeBoolean(boolean v) { throw unused(); }
    public void writeChar(int v) { throw unused(); }
    public void writeLong(long v) { throw unused(); }
    public void writeFloat(float v) { throw unused(); }
    public void writeDouble(double v) { throw unused(); }
    public void writeBytes(String s) { throw unused(); }
    public void writeChars(String s) { throw unused(); }
    public void writeUTF(String s) { throw unused(); }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the app");
    }
}
