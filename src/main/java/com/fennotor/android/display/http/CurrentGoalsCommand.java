/*
 * Fetches the current goals from a fixed path with no path parameters, asks for JSON, and parses
 * the body into a Goals model with GoalsResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.display.data.model.Goals;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/** 
 * Command for making a request to the Data API for Goals data.
 */
public class CurrentGoalsCommand extends MasheryCommand<Goals> {

    @Override
    protected String getApiPattern() {
        return "/v2/goal/current";
    }
    
    @Override
    protected ResponseParser<Goals> getParser() {
        return new GoalsResponseParser();
    }

    @Override
    public String getCommandName() {
        return "CurrentGoalsCommand";
    }
    
    @Override
    protected Header[] getAllHeaders() {
        return new Header[] { new BasicHeader("Accept", "application/json") };
    }
}
