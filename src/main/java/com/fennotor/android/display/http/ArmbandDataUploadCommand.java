package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.util.IOUtil;
import com.fennotor.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Responsible for making the request to upload armband data to the upload URL.
 */
public class ArmbandDataUploadCommand extends OAuthCommand<String> {
    
    /** The time limit (in milliseconds) to wait for the TCP socket on the client side to be ready. (10 seconds, maximum) **/
    public static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /** The time limit (in milliseconds) to wait between data packets before aborting. (10 minutes, maximum) **/
    public static final int SO_TIMEOUT_MILLIS = 60 * 10 * 1000;
    private final static Logger logger = Logger.getInstance(ArmbandDataUploadCommand.class);
    
    private final String uploadUrl;   
    private final byte[] data;
    private final Map<String, Object> headers;
    
    /**
     * Creates an instance configured to upload the given data to the specified URL, using the given headers.
     * @param uploadUrl The upload URL.
     * @param data The data to upload.
     * @param headers The headers to add to the request; a value may be a single String or a List of Strings.
     */
    public ArmbandDataUploadCommand(final String uploadUrl, final byte[] data, final Map<String, Object> headers) {
        this.uploadUrl = uploadUrl;
        this.data = data;
        this.headers = headers;
    }
    
    @Override
    protected String getApiPattern() {
        // Returns null because the request URI comes from getRequestURI, which is overridden below
        // to use the upload URL.
        return null;
    }
    
    @Override
    protected ResponseParser<String> getParser() {
        return new ResponseParser<String>() {
            // The whole response body is returned as a String with no further parsing.
            public String parse(final InputStream input) throws IOException {
                logger.d("Parsing the upload response.");
                return IOUtil.toString(input);
            }
        };
    }
    
    @Override
    public String getCommandName() {
        return getClass().getSimpleName();
    }

    @Override
    protected boolean isPost() {
        return true;
    }
    
    @Override
    protected void addPostParameters(final HttpPost httpPost) throws Exception {
        // The superclass parameters are added first, and then the raw armband bytes replace any
        // entity it set.
        super.addPostParameters(httpPost);
        
        httpPost.setEntity(new ByteArrayEntity(data));
    }
    
    @Override
    protected void prepareRequest(final HttpRequestBase request) {
        // Headers and client params are applied before the superclass prepares the request, so
        // whatever the superclass sets afterwards takes effect last.
        addRequestHeaders(request);
        applyHttpClientParams(request);
        
        super.prepareRequest(request);
    }

    private void addRequestHeaders(final HttpRequestBase request) {
        logger.d("Adding headers to the upload request.");
        // A null or empty header map is allowed, and the request is then sent with no extra
        // headers.
        if (headers == null || headers.isEmpty()) {
            logger.d("No headers were found.");
            return;
        }
        
        for (Map.Entry<String, Object> header : headers.entrySet()) {
            addHeaderToRequest(request, header.getKey(), header.getValue());
        }
    }
    
    @SuppressWarnings("unchecked")
    private void addHeaderToRequest(final HttpRequestBase request, final String headerName, final Object headerValue) {
        // A List value is expanded into one header per element, so one name can repeat. Any value
        // that is neither a List nor a String fails the cast below with a ClassCastException.
        if (headerValue instanceof List) {
            logger.d("Multiple values were found for header ", headerName, ".  Processing them all.");
            for (String value : (List<String>) headerValue) {
                addHeaderToRequest(request, headerName, value);
            }
        } else {
            logger.i(String.format("Adding header: %s - %s", headerName, headerValue));
            request.addHeader(headerName, (String) headerValue);
        }
    }

    /**
     * Expect-continue is turned off, so the body is sent without waiting for a 100 response.
     * SO_TIMEOUT_MILLIS allows 600000 ms (10 minutes) between packets for large uploads.
     */
    protected void applyHttpClientParams(final HttpRequestBase request) {
        logger.d("Applying the upload request parameters (settings).");
        HttpParams params = request.getParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT_MILLIS);
        // Waits up to 30000 ms for a pooled connection when these params reach the connection
        // manager.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        ConnManagerParams.setTimeout(params, 30000);
    }
    
    @Override
    protected String getRequestURI() {
        return uploadUrl;
    }
}
