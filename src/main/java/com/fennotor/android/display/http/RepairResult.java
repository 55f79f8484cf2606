/*
 * Outcomes of exchanging a saved access token, as returned by OAuthManager.authorize.
 */
package com.fennotor.android.display.http;

public enum RepairResult {
	FAILED,
	UNAUTHORIZED,
	NO_TOKEN_FOUND,
	OK,
}
