/*
 * Parser that is fed named result strings through putResults and then turns them into one T with
 * parse.
 */
package com.fennotor.android.display.api;

import java.util.Map;

public interface MultiResponseParser<T> {
	
	public void putResults(Map<String, String> results);
	public T parse();

}
