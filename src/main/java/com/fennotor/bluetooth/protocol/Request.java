package com.fennotor.bluetooth.protocol;

/**
 * Super-type for all Request packets
 */
public abstract class Request extends OutputPacket {
	private static final long serialVersionUID = 1L;
}
