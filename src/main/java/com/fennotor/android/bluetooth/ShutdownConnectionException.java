/*
 * Checked exception that carries only a message string.
 */
package com.fennotor.android.bluetooth;

public class ShutdownConnectionException extends Exception {
	public ShutdownConnectionException(final String msg) {
		super(msg);
		}
	}
