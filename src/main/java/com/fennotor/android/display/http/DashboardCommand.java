/*
 * Fetches the summary for one day. The date passed to the constructor fills the %s in the summary
 * path, the Accept header requests JSON, and SummaryResponseParser builds the SummaryData.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.display.api.SummaryData;
import com.fennotor.android.display.api.SummaryResponseParser;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Command for making a request for the dashboard data.
 */
public class DashboardCommand extends MasheryCommand<SummaryData> {
    private String date;
    public DashboardCommand(String date) {
        this.date = date;
    }

    /**
     * Declared as Object[] rather than String[]; its single element is the date, matching the one
     * placeholder in the pattern.
     */
    @Override
    protected Object[] getPathParameters() {
        return new Object[] {date};
    }

    @Override
    protected String getApiPattern() {
        return "/v2/summary/day/%s";
    }

    @Override
    protected Header[] getAllHeaders() {
        return new Header[] { new BasicHeader("Accept", "application/json") };
    }

    @Override
    protected ResponseParser<SummaryData> getParser() {
        return new SummaryResponseParser();
    }

    @Override
    public String getCommandName() {
        return "DashboardCommand";
    }
}
