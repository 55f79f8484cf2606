package com.fennotor.bluetooth.protocol;

/**
 * Identifies how a parameter value should be interpreted.
 */
public enum ParameterType {
	
	/**
	 * A 16 bit integer value.
	 */
	bit16,
	
	/**
	 * A 32 bit integer value.
	 */
	bit32,
	
	/**
	 * A NULL terminated character string.
	 */
	string,
	
	/**
	 * A collection of bytes.
	 */
	bytes
}
