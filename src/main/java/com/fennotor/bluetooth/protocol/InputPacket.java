package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;

/**
 * An InputPacket is a type of packet that does not need to implement the
 * serializeBody method.
 */
public abstract class InputPacket extends Packet {

	private static final long serialVersionUID = 1L;

	/**
	 * This method should not be used, since none of the input packet types
	 * should need to implement serializeBody. Immediately throws an exception.
	 */
	@Override
	final void serializeBody(DataOutput out) throws IOException {
		// Declared final so a response subclass cannot be serialized by mistake.
		throw new IOException("Default response packet not used to serialize.");
	}

}
