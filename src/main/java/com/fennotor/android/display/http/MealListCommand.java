/*
 * Session command that fetches the meal list for one date from /api/v1/meal/list and parses the
 * reply with MealListResponseParser.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.MealListResponse;
import com.fennotor.android.display.api.MealListResponseParser;

public class MealListCommand extends SessionCommand<MealListResponse> {
	private static final String PATTERN = "/api/v1/meal/list";
    
    private String date;
    
    public MealListCommand(String date) {
    	this.date = date;
    }

    public String getCommandName() {
    	return "MealListCommand";
    }
    
    @Override
    protected String getApiPattern() {
    	return PATTERN;
    }
    
    @Override
    protected String getParameters() {
    	StringBuilder buf = new StringBuilder();
    	buf.append("?");
    	// The date is appended as given, without encoding, so it has to be in the server's
    	// expected form already; a null date becomes "?date=null".
    	buf.append("date").append("=").append(date);
        return buf.toString();
    }

	@Override
	protected MealListResponseParser getParser() {
		return new MealListResponseParser();
	}
}
