/*
 * Fetches per-minute burn intensity for one day. The constructor's date becomes the path
 * parameter, the Accept header asks for JSON, and BurnResponseParser turns the body into a
 * BurnResponse.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.BurnResponse;
import com.fennotor.android.display.api.BurnResponseParser;
import com.fennotor.android.display.api.ResponseParser;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Command for making a request for the expended calories data.
 */
public class BurnDataCommand extends MasheryCommand<BurnResponse> {
    private String date;
    
    public BurnDataCommand(String date) {
        this.date = date;
    }

    @Override
    public String getCommandName() {
        return "BurnCommand";
    }

    @Override
    protected String getApiPattern() {
        return "/v2/burn/day/intensity/minute/intensity/%s";
    }
    
    @Override
    protected ResponseParser<BurnResponse> getParser() {
        return new BurnResponseParser();
    }
    
    @Override
    protected Header[] getAllHeaders() {
        return new Header[] { new BasicHeader("Accept", "application/json") };
    }

    @Override
    protected String[] getPathParameters() {
        // One element, filling the single %s in getApiPattern; the placeholders and this array
        // must stay the same length.
        return new String[] {date};
    }
}
