/*
 * Contract for reading a response body from an InputStream into one T, with read failures
 * surfacing as IOException.
 */
package com.fennotor.android.display.api;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseParser<T> {
	
	public T parse(InputStream in) throws IOException;

}
