package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

/**
 * An OutputPacket is a type of packet that does not need to implement the
 * deserializeBody method.
 */
public abstract class OutputPacket extends Packet {

	private static final long serialVersionUID = 1L;

	/**
	 * This method should not be used, since none of the output packet types
	 * should need to implement deserializeBody. Immediately throws an exception.
	 */
	@Override
	final void deserializeBody(DataInput in) throws IOException {
		// Declared final so a request subclass cannot be read from a stream by mistake.
		throw new IOException("Default response packet not used to deserialize.");
	}

}
