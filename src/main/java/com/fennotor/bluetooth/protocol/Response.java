package com.fennotor.bluetooth.protocol;

/**
 * Super-type for all Response packets. A response's length is the one read from the wire.
 */
public abstract class Response extends InputPacket {
	private static final long serialVersionUID = 1L;

	/**
	 * The length stays 0 until setLength is called.
	 */
	private int length;

	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public int getLength() {
		return length;
	}
}
