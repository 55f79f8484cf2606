/*
 * Adds the api_key query parameter to a request and points these commands at the data API host
 * rather than the activity host. prepareRequest appends the key first and only then defers to
 * OAuthCommand.prepareRequest, so signing sees the URI that already carries the key.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.utils.Logger;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class MasheryCommand<T> extends OAuthCommand<T> {
    private static final Logger logger = Logger.getInstance(MasheryCommand.class);

    private static final String API_KEY_NAME = "api_key";

    @Override
    protected void prepareRequest(HttpRequestBase request) {
    	// The key is added only when the request's HttpParams hold no api_key. The URL gets
    	// "?api_key=" whatever query it already has.
    	if (request.getParams().getParameter(API_KEY_NAME) == null) {
    		String url = request.getURI().toString();
    		// The api key is appended as-is, without URL encoding.
    		url += "?" + API_KEY_NAME + "=" + OAuthManager.getInstance().getApiKey();
    		try {
        		request.setURI(new URI(url));
        	}
        	catch (URISyntaxException e) {
        		// On a bad URI the request keeps its previous URI and still goes on to signing.
        		logger.e(e, e.getMessage());
        	}
    	}
    	super.prepareRequest(request);
    }
    
    protected String getBaseUrl() {
    	return DisplayApplication.getSingleton().getHttpManager().getBaseDataURL();
    }
}
