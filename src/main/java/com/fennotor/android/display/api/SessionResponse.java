/*
 * Holds the session id that SessionResponseParser reads from the root element's sessionId
 * attribute.
 */
package com.fennotor.android.display.api;

/**
 * The session that session-resp establishes.
 */
public class SessionResponse extends BaseResponse {

	public static final String TAG_NAME = "session-resp";

	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
