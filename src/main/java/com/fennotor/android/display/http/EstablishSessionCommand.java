/*
 * Requests a session from /api/v1/session through OAuthCommand, unlike the food and meal commands
 * here, which extend SessionCommand. SessionResponseParser turns the reply into a SessionResponse.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.SessionResponse;
import com.fennotor.android.display.api.SessionResponseParser;
import com.fennotor.android.utils.Logger;

public class EstablishSessionCommand extends OAuthCommand<SessionResponse> {
    private static final String PATTERN = "/api/v1/session";
    
    private static final Logger logger = Logger.getInstance(EstablishSessionCommand.class);

    @Override
    public String getCommandName() {
        return "EstablishSessionCommand";
    }

    @Override
    protected String getApiPattern() {
        return PATTERN;
    }
    
    @Override
    protected SessionResponseParser getParser() {
        return new SessionResponseParser();
    }
}
