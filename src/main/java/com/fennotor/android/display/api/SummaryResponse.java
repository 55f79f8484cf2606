/*
 * Wraps one SummaryData as a BaseResponse; the data stays null until setSummaryData is called.
 */
package com.fennotor.android.display.api;

public class SummaryResponse extends BaseResponse {
	
	private SummaryData summaryData;

	public SummaryData getSummaryData() {
		return summaryData;
	}

	public void setSummaryData(SummaryData summaryData) {
		this.summaryData = summaryData;
	}
}
