package com.fennotor.android.display.api;

/**
 * An API object with a server id; null until the server has assigned one.
 */
public class Identifiable {

	/**
	 * A Long rather than a long, so an object without an id reads null instead of 0.
	 */
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
