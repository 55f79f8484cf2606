/*
 * Fetches sleep data for one date. The base class fills the date into the %s of the pattern below,
 * sends a GET with the JSON Accept header, and hands the body to a new SleepResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.display.api.SleepResponse;
import com.fennotor.android.display.api.SleepResponseParser;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Retrieves Sleep data from the server.
 *
 */
public class SleepDataCommand extends MasheryCommand<SleepResponse> {

    private String date;

    public SleepDataCommand(String date){
        super();
        this.date = date;
    }

    /** {@inheritDoc} */
    @Override
    public String getCommandName() {
        // Passed to the receiver callbacks and used in log lines, so it names this command in
        // results.
        return "SleepCommand";
    }

    /** {@inheritDoc} */
    @Override
    protected String getApiPattern() {
        return "/v2/sleep/day/period/%s";
    }

    /** {@inheritDoc} */
    @Override
    protected ResponseParser<SleepResponse> getParser() {
        return new SleepResponseParser();
    }

    @Override
    protected Header[] getAllHeaders() {
        return new Header[]{new BasicHeader("Accept", "application/json")};
    }

    @Override
    protected String[] getPathParameters() {
        // String.format in getRequestURI puts this single element into the pattern's one %s.
        return new String[]{date};
    }
}
