package com.fennotor.android.display.http;

/**
 * Implemented by classes that are able to receive http callbacks.
 */
public interface HttpStateListener {
	/**
	 * Called with the HTTP status code of the command that failed.
	 */
	void failed (int statusCode, ServerCommand command);
}
