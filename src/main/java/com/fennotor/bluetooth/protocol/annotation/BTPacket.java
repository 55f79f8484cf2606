package com.fennotor.bluetooth.protocol.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a packet class with its packet type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BTPacket {
	/**
	 * RUNTIME retention keeps this value readable through reflection on the packet class.
	 */
	int type();
}
