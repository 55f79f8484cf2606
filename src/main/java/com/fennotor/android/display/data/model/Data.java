/*
 * Base holder for a time-to-live value that starts at zero and is inherited by Goals and
 * Preferences.
 */
package com.fennotor.android.display.data.model;

public class Data {
	private long timeToLive = 0;

	public long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}	
}
