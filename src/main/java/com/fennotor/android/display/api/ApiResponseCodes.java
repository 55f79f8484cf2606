package com.fennotor.android.display.api;

/**
 * Codes in the HTTP status line or in a response body's status.
 */
public enum ApiResponseCodes {

	SUCCESS(200),
	UNAUTHORIZED(401),
	DUPLICATE_FOOD_NAME(409);

	private final int code;

	private ApiResponseCodes(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		return this == SUCCESS;
	}

	/**
	 * Only 401 counts as an access failure; 409 does not.
	 */
	public boolean invalidAccess() {
		return this == UNAUTHORIZED;
	}

	/**
	 * Returns null for a code that is not listed.
	 */
	public static ApiResponseCodes fromCode(int code) {
		// A code outside the three listed, such as 500, gives null, so callers check for null
		// before isSuccess.
		for (ApiResponseCodes value : values()) {
			if (value.code == code) {
				return value;
			}
		}
		return null;
	}
}
