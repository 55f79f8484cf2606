/*
 * Fetches step data for one date the same way as the sleep command: the date fills the %s of the
 * pattern, the request asks for JSON, and a new StepResponseParser reads the body.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.display.api.StepResponse;
import com.fennotor.android.display.api.StepResponseParser;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Retrieves Step data from the server.
 *
 */
public class StepDataCommand extends MasheryCommand<StepResponse> {

    private String date;

    public StepDataCommand(String date){
        super();
        this.date = date;
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName() {
        return "StepDataCommand";
    }

    /** {@inheritDoc} */
    @Override
    protected String getApiPattern() {
        return "/v2/step/day/hour/%s";
    }

    /** {@inheritDoc} */
    @Override
    protected ResponseParser<StepResponse> getParser() {
        return new StepResponseParser();
    }

    @Override
    protected Header[] getAllHeaders() {
        return new Header[]{new BasicHeader("Accept", "application/json")};
    }

    @Override
    protected String[] getPathParameters() {
        // This single element replaces the pattern's one %s, so a null date would appear in the
        // path as the text null.
        return new String[]{date};
    }
}
