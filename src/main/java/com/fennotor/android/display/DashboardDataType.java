package com.fennotor.android.display;

/**
 * Enumeration of the types of values that can be set in a 
 * DashboardDataSet.
 */
public enum DashboardDataType
{
    BURN, 
    CONSUME,
    BALANCE,
    MODERATE, 
    VIGOROUS,
    STEPS,
    SLEEP,
    SLEEP_EFFICIENCY;
}
