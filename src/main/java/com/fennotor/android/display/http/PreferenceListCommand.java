/*
 * Session command that requests the preference list from one fixed API path and parses the reply
 * into a PreferenceListResponse, using a new parser for each call.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.PreferenceListResponse;
import com.fennotor.android.display.api.PreferenceListResponseParser;

public class PreferenceListCommand extends SessionCommand<PreferenceListResponse> {

    private static final String PATTERN = "/api/v1/preference/list";

    @Override
    public String getCommandName() {
        return "PreferenceListCommand";
    }

    @Override
    protected String getApiPattern() {
        return PATTERN;
    }

    @Override
    protected PreferenceListResponseParser getParser() {
        return new PreferenceListResponseParser();
    }

}
