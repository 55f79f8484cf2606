/*
 * Stand-in for com.mindprod.ledatastream.LEDataInputStream, which no package registry serves:
 * a small replacement written for this app. Reads little-endian values straight from the
 * wrapped stream, unbuffered. Only the members the app calls do work; the other DataInput
 * members refuse.
 */
package com.mindprod.ledatastream;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LEDataInputStream implements DataInput {

    private final InputStream in;

    public LEDataInputStream(InputStream in) {
        this.in = in;
    }

    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public int readUnsignedShort() throws IOException {
        int low = readUnsignedByte();
        return low | (readUnsignedByte() << 8);
    }

    public short readShort() throws IOException {
        return (short) readUnsignedShort();
    }

    public int readInt() throws IOException {
        int low = readUnsignedShort();
        return low | (readUnsignedShort() << 16);
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Each of these throws UnsupportedOperationException in this stub, whereas the library's
     * LEDataInputStream implements them by reading from the stream it wraps.
     */
    public int skipBytes(int n) { throw unused(); }
    public boolean readBoolean() { throw unused(); }
    public byte readByte() { throw unused(); }
    public char readChar() { throw unused(); }
    public long readLong() { throw unused(); }
    public float readFloat() { throw unused(); }
    public double readDouble() { throw unused(); }
    public String readLine() { throw unused(); }
    public String readUTF() { throw unused(); }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the app");
    }
}
