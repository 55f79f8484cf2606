package com.fennotor.android.display.http;

import com.fennotor.android.display.api.BaseResponse;
import com.fennotor.android.utils.Logger;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base class for all session commands.  Adds the session cookie header to requests.
 */
public abstract class SessionCommand<T extends BaseResponse> extends ServerCommand<T> {

    /**
     * Provide access to the internal logger.
     */
    private static final Logger logger = Logger.getInstance(SessionCommand.class);

    /**
     * Session manager access.
     */
    private final SessionManager sessionManager;

    /**
     * Basic constructor
     */
    public SessionCommand() {
        // Bound to the singleton at construction, so all session commands share one session id.
        this.sessionManager = SessionManager.getInstance();
    }

    /**
     * Creates the request object
     *
     * @return the authorized request
     * @throws Exception if something goes wrong
     */
    @Override
    protected HttpRequestBase getRequest() throws Exception {
        HttpRequestBase request = super.getRequest();
        String sessionId = sessionManager.getSessionId();
        // The same id goes in both cookies.
        String cookie = "JSESSIONID=" + sessionId + ";" +
                        "BM_AM_SID=" + sessionId;
        request.setHeader("Cookie", cookie);
        return request;
    }

    /**
     * Determines whether or not this session is authorized.
     *
     * @return true if session id is valid
     */
    @Override
    protected boolean isAuthorized() {
        // An empty id or the null from invalidateSession counts as invalid, so the command is
        // repaired before any request is sent.
        return sessionManager.isValidSession();
    }
}
