/*
 * Fetches the list of frequent foods from a fixed session-based endpoint with no parameters, and
 * parses the reply with FrequentFoodResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.FrequentFoodResponse;
import com.fennotor.android.display.api.FrequentFoodResponseParser;

/**
 * A command for getting the list of frequent foods.
 */
public class FrequentFoodCommand extends SessionCommand<FrequentFoodResponse> {
    private static final String PATTERN = "/api/v1/food/frequent";
    
    @Override
    public String getCommandName() {
        return "FrequentFoodCommand";
    }

    @Override
    protected String getApiPattern() {
        return PATTERN;
    }
    
    @Override
    protected FrequentFoodResponseParser getParser() {
        return new FrequentFoodResponseParser();
    }
}
