package com.fennotor.android.display.api;

/**
 * One user preference: its code and value.
 */
public class Preference {

	/**
	 * Both stay null until set. Nothing here checks them.
	 */
	private String code;
	private String value;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
