/*
 * Plain holder for one day's figures: sleep minutes and efficiency, moderate and vigorous activity
 * minutes, calories burned and consumed with their balance, steps, a date string and the last sync
 * time. Setters store values unchecked, and the summary parser fills every field.
 */
package com.fennotor.android.display.api;

import java.util.Date;

public class SummaryData {

    private int sleepMinutes;
    /**
     * Not clamped here, unlike the efficiency setter in the sleep detail data, so values outside
     * 0..1 are kept.
     */
    private float sleepEfficiency;
    private int moderateActivity;
    private int vigorousActivity;
    private int expenditure;
    private int consumption;
    /**
     * Not computed by this class; the parser sets it to expenditure minus consumption, so the
     * three stay consistent only if they are updated together.
     */
    private int balance;
    private int steps;
    /**
     * Null when the payload has no sync time or the time cannot be parsed.
     */
    private Date lastSyncDate;
    private String date;

    public int getSleepMinutes() {
        return sleepMinutes;
    }
    public void setSleepMinutes(int sleepMinutes) {
        this.sleepMinutes = sleepMinutes;
    }
    public float getSleepEfficiency() {
        return sleepEfficiency;
    }
    public int getModerateActivity() {
        return moderateActivity;
    }
    public void setModerateActivity(int moderateActivity) {
        this.moderateActivity = moderateActivity;
    }
    public int getVigorousActivity() {
        return vigorousActivity;
    }
    public void setVigorousActivity(int vigorousActivity) {
        this.vigorousActivity = vigorousActivity;
    }
    public int getExpenditure() {
        return expenditure;
    }
    public void setExpenditure(int expenditure) {
        this.expenditure = expenditure;
    }
    public int getConsumption() {
        return consumption;
    }
    public void setConsumption(int consumption) {
        this.consumption = consumption;
    }
    public int getBalance() {
        return balance;
    }
    public void setBalance(int balance) {
        this.balance = balance;
    }
    public int getSteps() {
        return steps;
    }
    public void setSteps(int steps) {
        this.steps = steps;
    }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public Date getLastSyncDate() {
        return lastSyncDate;
    }
    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public void setSleepEfficiency(float sleepEfficiency) {
        this.sleepEfficiency = sleepEfficiency;
    }
}
