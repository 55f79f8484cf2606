package com.fennotor.android.display.api;

/**
 * A stretch of one sleep state: its first minute (index into the day's minutes) and its length in
 * minutes.
 */
public class SleepPeriod {

	public enum State {
		ASLEEP, LYING, AWAKE;

		/**
		 * The state of the given name, in any case; null for a null or unknown name.
		 */
		public static State toState(String name) {
			for (State state : values()) {
				// equalsIgnoreCase is false for null, so a null name falls through to the null
				// return.
				if (state.name().equalsIgnoreCase(name)) {
					return state;
				}
			}
			return null;
		}
	}

	/**
	 * E.g. minuteIndex 60 with duration 30 covers the day's minutes 60 to 89.
	 */
	private int minuteIndex;
	private int duration;
	private State state;

	public int getMinuteIndex() {
		return minuteIndex;
	}

	public void setMinuteIndex(int minuteIndex) {
		this.minuteIndex = minuteIndex;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}
}
