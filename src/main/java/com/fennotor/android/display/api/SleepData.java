/*
 * A SummaryDataItem that also carries two nested SummaryDataItem values, lyingDown and efficiency,
 * each set and read on its own and null until set.
 */
package com.fennotor.android.display.api;

public class SleepData extends SummaryDataItem {
    private SummaryDataItem lyingDown;
    private SummaryDataItem efficiency;

    public SummaryDataItem getLyingDown() {
	return lyingDown;
    }

    public void setLyingDown(SummaryDataItem lyingDown) {
	this.lyingDown = lyingDown;
    }

    public SummaryDataItem getEfficiency() {
	return efficiency;
    }

    public void setEfficiency(SummaryDataItem efficiency) {
	this.efficiency = efficiency;
    }
}
