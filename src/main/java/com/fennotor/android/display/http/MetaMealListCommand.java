/*
 * Session command that fetches meal metadata for one date from /api/v1/meal/meta/list, with the
 * reply parsed by MetaMealListResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.MetaMealListResponse;
import com.fennotor.android.display.api.MetaMealListResponseParser;

public class MetaMealListCommand extends SessionCommand<MetaMealListResponse> {
	private static final String API_PATTERN = "/api/v1/meal/meta/list";

    private String date;
    
    public MetaMealListCommand(String date) {
    	this.date = date;
    }

    public String getCommandName() {
    	return "MetaMealListCommand";
    }
    
    @Override
    protected String getApiPattern() {
    	return API_PATTERN;
    }

    @Override
    protected String getParameters() {
    	StringBuilder buf = new StringBuilder();
    	buf.append("?");
    	// The query is "?date=" plus the date string, unencoded; a null date yields "?date=null".
    	buf.append("date").append("=").append(date);
        return buf.toString();
    }

	@Override
	protected MetaMealListResponseParser getParser() {
		return new MetaMealListResponseParser();
	}
}
