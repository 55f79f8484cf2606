package com.fennotor.android.display.api;

/**
 * The day estimate that day-estimate-resp returns after an estimate is saved.
 */
public class DayEstimateResponse extends BaseResponse {

	/**
	 * The root element's name. The parser matches its own copy of the same literal.
	 */
	public static final String TAG_NAME = "day-estimate-resp";

	private DayEstimate dayEstimate;

	public DayEstimate getDayEstimate() {
		return dayEstimate;
	}

	public void setDayEstimate(DayEstimate dayEstimate) {
		this.dayEstimate = dayEstimate;
	}
}
