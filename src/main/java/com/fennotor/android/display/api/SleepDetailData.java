/*
 * Holds one day's sleep summary: a date string, totals for sleep and lying, an efficiency fraction
 * kept within 0..1, and an ordered list of SleepPeriod entries that the parser adds one at a time.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SleepDetailData {

    private static final Logger logger = Logger.getInstance(SleepDetailData.class);
    
    private String date;
    private int totalSleep;
    private int totalLying;
    private float efficiency;
    private final List<SleepPeriod> periods = new ArrayList<SleepPeriod>();

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    
    public int getTotalSleep() {
        return totalSleep;
    }
    
    public void setTotalSleep(int totalSleep) {
        this.totalSleep = totalSleep;
    }
    
    public int getTotalLying() {
        return totalLying;
    }
    
    public void setTotalLying(int totalLying) {
        this.totalLying = totalLying;
    }
    
    public float getEfficiency() {
        return efficiency;
    }
    
    /**
     * Out-of-range values are logged and clamped, not rejected: 1.25 is stored as 1 and -0.1 as 0,
     * while values within 0..1 pass unchanged.
     */
    public void setEfficiency(float efficiency) {
        if (efficiency < 0) {
            logger.w("Efficiency value of " + efficiency + " is invalid.  Setting it to zero.");
            efficiency = 0;
        } else if (efficiency > 1) {
            logger.w("Efficiency value of " + efficiency + " is invalid.  Setting it to 1.");
            efficiency = 1;
        }
        this.efficiency = efficiency;
    }
    
    /**
     * Returns the internal list itself, so changes made by the caller change this object.
     */
    public List<SleepPeriod> getPeriods() {
        return periods;
    }
    
    /**
     * Replaces the contents in place and keeps the same list, so a list obtained earlier from
     * getPeriods sees the new entries.
     */
    public void setPeriods(List<SleepPeriod> days) {
        this.periods.clear();
        this.periods.addAll(days);
    }
    
    public void addPeriod(SleepPeriod day) {
        periods.add(day);
    }
}
