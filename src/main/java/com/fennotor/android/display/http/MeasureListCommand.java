/*
 * Session command with no arguments that fetches /api/v1/measure/list and parses the reply with
 * MeasureListResponseParser. It doesn't override getParameters, so its query is whatever
 * SessionCommand supplies.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.MeasureListResponse;
import com.fennotor.android.display.api.MeasureListResponseParser;

public class MeasureListCommand extends SessionCommand<MeasureListResponse> {
	private static final String PATTERN = "/api/v1/measure/list";
    
    public MeasureListCommand(){}
    
    public String getCommandName() {
    	return "MeasureListCommand";
    }
    
    @Override
    protected String getApiPattern() {
    	return PATTERN;
    }
    
	@Override
	protected MeasureListResponseParser getParser() {
		return new MeasureListResponseParser();
	}
}
