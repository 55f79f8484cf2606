/*
 * Fetches the list of custom entered foods from a fixed session-based endpoint with no parameters,
 * and parses the reply with FoodListResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.FoodListResponse;
import com.fennotor.android.display.api.FoodListResponseParser;

/**
 * A command for getting the list of custom entered foods.
 */
public class CustomFoodListCommand extends SessionCommand<FoodListResponse> {
    private static final String PATTERN = "/api/v1/food/list";
    
    @Override
    public String getCommandName() {
        return "CustomFoodListCommand";
    }

    @Override
    protected String getApiPattern() {
        return PATTERN;
    }
    
    @Override
    protected FoodListResponseParser getParser() {
        return new FoodListResponseParser();
    }
}
