package com.fennotor.android.display.api;

/**
 * One item of a day's summary.
 */
public class SummaryDataItem {
}
