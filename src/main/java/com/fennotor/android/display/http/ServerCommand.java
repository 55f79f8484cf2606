package com.fennotor.android.display.http;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.api.ApiResponseCodes;
import com.fennotor.android.display.api.BaseResponse;
import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.utils.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Base class for all http commands.  This contains basic communication http methods that are
 * inherent to mashery
 *
 */
public abstract class ServerCommand<T> implements HttpCommand<T> {

    /**
     * Provide access to the internal logger.
     */
    private static final Logger logger = Logger.getInstance(ServerCommand.class);

    /**
     * Access to the http manager.
     */
    private static final HttpManager httpMgr = DisplayApplication.getSingleton().getHttpManager();

    /** callback object for returning the data */
    private DataCallback<T> receiver;

    /** communicates a need to repair the http session */
    private HttpStateListener httpStateListener;

    /** counter for retries */
    private int retries = 0;

    /**
     * Creates and configures the request (HttpGet or HttpPost)
     *
     * @return the prepared request object
     */
    @SuppressWarnings("deprecation")
    protected HttpRequestBase getRequest() throws Exception {
        HttpRequestBase request;
        if (isPost()) {
            HttpPost httpPost = new HttpPost(this.getRequestURI());
            addPostParameters(httpPost);
            request = httpPost;
            // Headers are set after the POST parameters are added, so any headers
            // addPostParameters set on the request are replaced by getAllHeaders().
            request.setHeaders(getAllHeaders());
        } else {
            request = new HttpGet(this.getRequestURI());
            request.setHeaders(getAllHeaders());
            // For GET the headers are set first, so addQueryParameters may add to them or
            // overwrite them.
            addQueryParameters(request);
        }
        return request;
    }

    /**
     * Hook for adding query parameters to the http command string.
     *
     * @param request the request being executed
     */
    protected void addQueryParameters(HttpRequestBase request) {
    }

    /**
     * Returns true if this command should execute a post rather than a get.
     *
     * @return the boolean value for whether we are a post or not
     */
    protected boolean isPost() {
        return false;
    }

    /**
     * Hook for adding parameters to the post request.
     *
     * @param httpPost the http object
     */
    protected void addPostParameters(HttpPost httpPost) throws Exception {
    }

    /**
     * Constructs the request URI.
     *
     * @return the string value of the complete request URI
     */
    protected String getRequestURI() {
        // The pattern gets one %s for each path parameter. With the default empty array, a pattern
        // holding %s throws MissingFormatArgumentException. The query string from getParameters()
        // is appended after formatting, so a % in it is not treated as a format code.
        return getBaseUrl() + String.format(this.getApiPattern(), this.getPathParameters()) +
                this.getParameters();
    }

    /**
     * Returns the array of objects that will be substituted in the path pattern for the
     * url.
     *
     * @return array of objects for the path
     */
    protected Object[] getPathParameters() {
        return new Object[0];
    }

    /**
     * Constructs and returns the server and base url for this command.
     */
    protected Object getBaseUrl() {
        // Resolved on every call, so a change to the manager's base URL applies to requests built
        // later.
        return httpMgr.getBaseURL();
    }

    /**
     * Collects all headers that are necessary for this command
     *
     * @return array of headers
     */
    protected Header[] getAllHeaders() {
        return new Header[0];
    }

    /**
     * Hook used for extracting parameters from this object to be used within the request url
     * (i.e. GET /foo/bar?param1=1;param2=2 - This method returns the string "?param1=1;param2=2"
     *
     * @return string representation of the parameter list
     */
    protected String getParameters() {
        return "";
    }

    /**
     * Post this request to the prepare method for subclasses to update it
     */
    protected void prepareRequest(HttpRequestBase request) {
    }


    // ----------------------------------------------------
    // Data
    // ----------------------------------------------------

    @Override
    public void setReceiver(DataCallback<T> receiver) {
        this.receiver = receiver;
    }

    /**
     * Prepare and execute the http command.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        try {
            if (isAuthorized()) {
                HttpRequestBase request = getRequest();
                HttpClient httpClient = httpMgr.getClient();

                if (logger.isDebugEnabled()) {
                    logger.d("Sending request = " + request.getURI().toString());
                }

                // Runs after the debug log, so headers or URI changes made here do not appear in
                // the "Sending request" line.
                this.prepareRequest(request);

                try {
                    HttpResponse httpResponse = httpClient.execute(request);
                    if (checkHttpStatus(httpResponse)) {
                        // The body is parsed only when the HTTP status passes isSuccess. A 2xx
                        // body can still carry an API error code, which is checked next.
                        T entity = getParser().parse(httpResponse.getEntity().getContent());
                        ApiResponseCodes responseCode = getResponseFromBody(entity);
                        // An access error found in the body goes to the state listener, not the
                        // receiver, so the caller can repair the session and retry. The listener
                        // must be set before run() or this throws NullPointerException, which the
                        // outer catch reports as -1.
                        if (responseCode.invalidAccess()){
                            logger.w("Response contained an authorization error.");
                            this.httpStateListener.failed(HttpURLConnection.HTTP_UNAUTHORIZED, this);
                        } else if (responseCode.isSuccess()) {
                            onSuccess(entity);
                        } else {
                            logger.w("Response contained an unauthorized error.");
                            HttpEntity responseEntity = httpResponse.getEntity();
                            // The content was already read by the parser. This only releases the
                            // connection back to the client.
                            responseEntity.consumeContent();
                            onError(responseCode.getCode());
                        }
                    } else if (isAuthenticationError(httpResponse)) {
                        logger.w("Message failed with an authorization exception.");
                        // release the connection before the repair sends its own requests
                        httpResponse.getEntity().consumeContent();
                        this.httpStateListener.failed(HttpURLConnection.HTTP_UNAUTHORIZED, this);
                    } else {
                        logger.w(getCommandName() + " http status was not successful.  Consuming the response.");
                        logger.w("Error: ", httpResponse.getEntity().toString());
                        HttpEntity responseEntity = httpResponse.getEntity();
                        responseEntity.consumeContent();
                        onError(httpResponse.getStatusLine().getStatusCode());
                    }
                } catch (ConnectTimeoutException cte) {
                    // Aborting releases the connection held by this request before the error is
                    // reported.
                    request.abort();
                    logger.e("Connect timeout during server command execution");
                    onError(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                }
            } else {
                // With no valid session the request is never built or sent. Only the listener is
                // told.
                this.httpStateListener.failed(HttpURLConnection.HTTP_UNAUTHORIZED, this);
            }
        } catch (IOException e) {
            logger.e(e, "Socket exception during server command execution");
            // -1 marks a transport or internal failure rather than a server status.
            onError(-1);
        } catch (Exception e) {
            logger.e(e, getCommandName() + " error while executing request");
            onError(-1);
        }
    }

    /**
     * Parse and return the response code from the entity
     * @param entity to parse
     * @return response code contained in the body
     */
    protected ApiResponseCodes getResponseFromBody(T entity) {
        // Defaults to SUCCESS when the entity is not a BaseResponse or has no status, so such
        // bodies always reach onSuccess.
        ApiResponseCodes responseCode = ApiResponseCodes.SUCCESS;
        if (entity instanceof BaseResponse) {
            BaseResponse baseResponse = (BaseResponse)entity;
            if (baseResponse.getStatus() != null) {
                responseCode = ApiResponseCodes.fromCode(baseResponse.getStatus().getCode());
            }
        }
        return responseCode;
    }

    /**
     * A null response or a missing status line counts as failure instead of throwing.
     */
    private boolean checkHttpStatus(HttpResponse response) {
        boolean success = false;
        if (logger.isDebugEnabled()) {
            logger.d("Checking http status for response from " + this.getCommandName());
        }
        if (response == null) {
            logger.w("response was null for " + this.getCommandName());
        } else if (response.getStatusLine() == null) {
            logger.w("response did not contain a status line for " + this.getCommandName());
        } else {
            int statusCode = response.getStatusLine().getStatusCode();
            if (logger.isDebugEnabled()) {
                logger.d("status code: " + statusCode + " for " + this.getCommandName());
            }
            success = isSuccess(statusCode);
        }
        return success;
    }

    /**
     * Specifically tests for whether or not the response has an error that would relate to an
     * authorization problem.
     *
     * @param response to test
     * @return boolean true if 401 authorization error
     */
    private boolean isAuthenticationError(HttpResponse response) {
        return (response != null && response.getStatusLine() != null &&
                HttpURLConnection.HTTP_UNAUTHORIZED == response.getStatusLine().getStatusCode());
    }

    /**
     * Test for bad status codes.  Override this method to test for additional error codes.
     *
     * @return boolean indicating a bad status code was NOT received
     */
    protected boolean isSuccess(int status) {
        logger.d("HTTP Status = " + status);

        ApiResponseCodes code = ApiResponseCodes.fromCode(status);

        // A status unknown to ApiResponseCodes (fromCode returns null) is treated as a failure.
        return (code != null && code.isSuccess());
    }

    /**
     * Notify the data receiver that an error occurred.
     */
    private void onError(int code) {
        // With no receiver set, errors are dropped silently.
        if (receiver != null) {
            try {
                receiver.onCommandError(getCommandName(), new DataLoadException(code,
                        "Bad status code reported by server"));
                logger.d("Got result from command " + code, getCommandName());
            } catch (Exception ex) {
                /*
                 * In case of error in callback, catch it here, don't
                 * want to allow exception to go back to calling thread
                 * and/or crash the application
                 */
                logger.w(ex, "exception during command receiver error notification");
            }
        }
    }

    /**
     * Notify the data receiver that we loaded the data.
     * @param response response object to return
     */
    protected void onSuccess(T response) {
        if (receiver != null) {
            try {
                receiver.onCommandSuccess(getCommandName(), response);
            }
            catch (Exception ex) {
                /*
                 * In case of error in callback, catch it here, don't
                 * want to allow exception to go back to calling thread
                 * and/or crash the application.
                 */
                logger.w(ex, "exception during command receiver notification");
            }
        }
    }

    /**
     * Notify the receiver that the call failed.
     * @param responseCode response code from the result
     * @param status repair status
     */
    protected void notifyFailure(int responseCode, RepairResult status) {
        // Unlike onError and onSuccess, this neither checks for a null receiver nor catches
        // exceptions from the callback.
        receiver.onCommandError(getCommandName(), new DataLoadException(responseCode, status, "Call failed."));
    }

    /**
     * Each class is responsible for returning its api pattern.
     *
     * Example:
     *     For a command at /v2.0/account/authorize/{token}/mobile?auth={signature}
     *     The call to this method will return: /v2.0/account/authorize/%s/mobile?auth=%s
     *
     * @return the api pattern
     */
    protected abstract String getApiPattern();

    /**
     * Return the parser for this command - must be implemented by subclasses
     * @return parser
     */
    protected abstract ResponseParser<T> getParser();

    /**
     * Determine if the request is authorized.
     * @return boolean indicating whether the request is authorized or not.
     */
    protected abstract boolean isAuthorized();

    // ----------------------------------------------------------------------
    // Package level use
    // ----------------------------------------------------------------------
    /** Sets the listener notified about authorization failures. */
    void setHttpStateListener(HttpStateListener httpStateListener) {
        this.httpStateListener = httpStateListener;
    }

    /**
     * Get the count of the number of retries for this command.
     * @return current number of retries for this command
     */
    int getRetries()
    {
        return retries;
    }

    /**
     * Increments the number of times that we have tried this command
     */
    public void incrementRetries(){
        // Not synchronized. The count is only reliable when one thread handles a command.
        retries++;
    }
}
