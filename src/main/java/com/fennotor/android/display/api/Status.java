package com.fennotor.android.display.api;

/**
 * The status a server response carries: a code and its message.
 */
public class Status {

	/**
	 * Final: a status never changes once made.
	 */
	private final int code;
	private final String message;

	public Status(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
