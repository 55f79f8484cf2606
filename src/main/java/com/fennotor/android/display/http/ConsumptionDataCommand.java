/*
 * Fetches the meal consumption data for one day. The date given to the constructor becomes the
 * only path parameter, the Accept header asks for JSON, and ConsumptionResponseParser builds the
 * ConsumptionResponse.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ConsumptionResponse;
import com.fennotor.android.display.api.ConsumptionResponseParser;
import com.fennotor.android.display.api.ResponseParser;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Command for making a request for the day's consumption (meal) data.
 */
public class ConsumptionDataCommand extends MasheryCommand<ConsumptionResponse> {
    private String date;
    
    public ConsumptionDataCommand(String date) {
        this.date = date;
    }

    @Override
    public String getCommandName() {
        return "MealDayDataCommand";
    }

    @Override
    protected String getApiPattern() {
        return "/v2/consumption/day/micro/meal/micro/%s";
    }
    
    @Override
    protected ResponseParser<ConsumptionResponse> getParser() {
        return new ConsumptionResponseParser();
    }
    
    @Override
    protected Header[] getAllHeaders() {
        return new Header[] { new BasicHeader("Accept", "application/json") };
    }

    @Override
    protected String[] getPathParameters() {
        // The single element fills the one %s in getApiPattern; adding a placeholder means adding
        // an element here in the same order.
        return new String[] {date};
    }
}
