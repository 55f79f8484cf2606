package com.fennotor.android.display.api;

/**
 * A day's consumption estimate: the averages (all days, same day of the week), a light and a large
 * day, the value logged for the day, the value a week ago, and whether to warn.
 */
public class DayEstimate {

	/**
	 * Plain values with no range checks. A field never set reads 0.
	 */
	private int average;
	private int averageDOW;
	private int small;
	private int large;
	private int logged;
	private int weekAgo;
	/**
	 * Stays false unless set.
	 */
	private boolean warning;

	public int getAverage() {
		return average;
	}

	public void setAverage(int average) {
		this.average = average;
	}

	public int getAverageDOW() {
		return averageDOW;
	}

	public void setAverageDOW(int averageDOW) {
		this.averageDOW = averageDOW;
	}

	public int getSmall() {
		return small;
	}

	public void setSmall(int small) {
		this.small = small;
	}

	public int getLarge() {
		return large;
	}

	public void setLarge(int large) {
		this.large = large;
	}

	public int getLogged() {
		return logged;
	}

	public void setLogged(int logged) {
		this.logged = logged;
	}

	public int getWeekAgo() {
		return weekAgo;
	}

	public void setWeekAgo(int weekAgo) {
		this.weekAgo = weekAgo;
	}

	public boolean isWarning() {
		return warning;
	}

	public void setWarning(boolean warning) {
		this.warning = warning;
	}
}
