/*
 * Plain holder filled by BurnResponseParser. The date is the response's start date, totalEnergy
 * holds calories and the other totals hold minutes per intensity or not worn, and the minute list
 * grows through addBurnMinute.
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One day's burn: its totals and its minutes from midnight.
 */
public class BurnData {

	private String date;
	private int totalEnergy;
	/**
	 * Defaults to 0 when the parser finds no value.
	 */
	private float averageMets;
	private int totalVigorous;
	private int totalModerate;
	private int totalSedentary;
	private int totalNotWorn;
	/**
	 * Final and created with the object, so getBurnMinutes never returns null; an empty list means
	 * no minutes were read.
	 */
	private final List<BurnMinute> burnMinutes = new ArrayList<BurnMinute>();

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getTotalEnergy() {
		return totalEnergy;
	}

	public void setTotalEnergy(int totalEnergy) {
		this.totalEnergy = totalEnergy;
	}

	public float getAverageMets() {
		return averageMets;
	}

	public void setAverageMets(float averageMets) {
		this.averageMets = averageMets;
	}

	public int getTotalVigorous() {
		return totalVigorous;
	}

	public void setTotalVigorous(int totalVigorous) {
		this.totalVigorous = totalVigorous;
	}

	public int getTotalModerate() {
		return totalModerate;
	}

	public void setTotalModerate(int totalModerate) {
		this.totalModerate = totalModerate;
	}

	public int getTotalSedentary() {
		return totalSedentary;
	}

	public void setTotalSedentary(int totalSedentary) {
		this.totalSedentary = totalSedentary;
	}

	public int getTotalNotWorn() {
		return totalNotWorn;
	}

	public void setTotalNotWorn(int totalNotWorn) {
		this.totalNotWorn = totalNotWorn;
	}

	public List<BurnMinute> getBurnMinutes() {
		// Returns the live list rather than a copy, so a caller that changes it changes this day's
		// data.
		return burnMinutes;
	}

	public void addBurnMinute(BurnMinute minute) {
		burnMinutes.add(minute);
	}
}
