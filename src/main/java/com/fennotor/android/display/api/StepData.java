package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One day's steps: the total and the count of each hour, from midnight.
 */
public class StepData {

	private String date;
	private int totalSteps;
	/**
	 * One count per hour, in the order added. getHours returns this list itself, so a caller's
	 * change shows here.
	 */
	private final List<Integer> hours = new ArrayList<Integer>();

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(int totalSteps) {
		this.totalSteps = totalSteps;
	}

	public List<Integer> getHours() {
		return hours;
	}

	public void addStepHour(int steps) {
		hours.add(steps);
	}
}
