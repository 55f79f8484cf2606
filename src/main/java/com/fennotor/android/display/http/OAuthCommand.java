/*
 * Adds OAuth to server commands. The request gets the header set from getAllHeaders and is signed
 * by OAuthManager in prepareRequest, and the command counts as authorized only while OAuthManager
 * reports an authenticated user. Subclasses that change the URI in prepareRequest must do so
 * before calling this version, so the signature covers the final request.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.utils.Logger;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class OAuthCommand<T> extends ServerCommand<T> {
    private static final Logger logger = Logger.getInstance(OAuthCommand.class);

    private final OAuthManager oAuthManager = OAuthManager.getInstance();

    @Override
    protected HttpRequestBase getRequest() throws Exception {
        HttpRequestBase request = super.getRequest();
        // setHeaders replaces any headers the base request already had with this array, so by
        // default the request carries none at this point.
        request.setHeaders(getAllHeaders());
        return request;
    }

    @Override
    protected void prepareRequest(HttpRequestBase request) {
        // Signing happens before ServerCommand's own preparation runs.
        OAuthManager.getInstance().sign(request);
        super.prepareRequest(request);
    }

    protected Header[] getAllHeaders() {
        return new Header[0];
    }

    @Override
    protected boolean isAuthorized() {
        return oAuthManager.isAuthenticated();
    }
}
