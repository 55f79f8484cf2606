/*
 * Posts a date and an energy value to the session-based meal estimate endpoint and parses the food
 * estimate with DayEstimateResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.DayEstimateResponse;
import com.fennotor.android.display.api.DayEstimateResponseParser;

/**
 * Command for getting the food estimate for a day from the given energy.
 */
public class DayEstimateCommand extends SessionCommand<DayEstimateResponse> {
    private static final String PATTERN = "/api/v1/meal/day/estimate";
    private String date;
    private int energy;
        
    public DayEstimateCommand(String date, int energy) {
        this.date = date;
        this.energy = energy;
    }
    
    @Override
    public String getCommandName() {
        return "DayEstimateCommand";
    }

    @Override
    protected String getApiPattern() {
        return PATTERN;
    }

    @Override
    protected boolean isPost() {
        return true;
    }
    
    @Override
    protected String getParameters() {
        // Joins both fields into one parameter string in a fixed order; for example, energy 2000
        // gives ?date=<date>&energy=2000, with the date appended exactly as the caller supplied
        // it.
        StringBuffer buf = new StringBuffer();
        buf.append("?date=").append(date);
        buf.append("&energy=").append(energy);

        return buf.toString();
    }
    
    protected DayEstimateResponseParser getParser() {
        return new DayEstimateResponseParser();
    }
}
