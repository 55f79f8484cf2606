package com.fennotor.android.display.api;

/**
 * Base of all server responses. A response with no status counts as success.
 */
public class BaseResponse {

	private Status status;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public boolean isSuccess() {
		// Compares raw codes, so a status whose code attribute was missing (0) counts as a
		// failure.
		return status == null || status.getCode() == ApiResponseCodes.SUCCESS.getCode();
	}
}
