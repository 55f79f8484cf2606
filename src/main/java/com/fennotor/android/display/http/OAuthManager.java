/*
 * Signs HTTP requests with OAuth and manages the account's access token through one shared
 * instance, whose TokenHandler holds all token state. login runs the whole three-legged flow in
 * one call: it fetches a request token, posts the username and password to the authorization URL,
 * then trades the request token for an access token. authorize exchanges a saved access token for
 * a fresh one that has an expiry. Every consumer built for signing takes its credentials from the
 * TokenHandler. The outcomes of login, clearing and reauthorizing are announced to receivers
 * through an authentication update broadcast.
 */
package com.fennotor.android.display.http;

import android.content.Context;
import android.content.Intent;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.account.AccessToken;
import com.fennotor.android.utils.Logger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.http.HttpParameters;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

/**
 * OAuth Manager class
 *
 */
public class OAuthManager {
    private static final Logger logger = Logger.getInstance(OAuthManager.class);

    /**
     * The only store of the token, secret and expiry; it is created with the instance and read by
     * every consumer this class builds.
     */
    private TokenHandler tokenHandler;

    // OAuth consumer information
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET"; 

    private static final String AUTH_PROTOCOL		= "https://";
    private static final String AUTHORIZE_WEBSITE	= "/account/authorizeRequestToken.do?authorizing=true";
    private static final String REQUEST_TOKEN_ENDPOINT = "/account/requestToken.do";
    private static final String ACCESS_TOKEN_ENDPOINT = "/account/exchangeToken.do";
    /**
     * Read timeout in milliseconds, applied only to the credentials POST during login.
     */
    private static final int SOCKET_TIMEOUT = 30000;
    
    /**
     * Created lazily on the first getInstance call; the synchronized getter stops two threads from
     * each creating one.
     */
    private static OAuthManager instance;

    /**
     * Returns the singleton instance.
     */
    public synchronized static OAuthManager getInstance() {
        if (instance == null) {
            instance = new OAuthManager();
        }
        return instance;
    }

    private OAuthManager() {
        tokenHandler = new TokenHandler();
    }
    
    /**
     * Broadcasts go out through the application context held by DisplayApplication, not through
     * any caller's context.
     */
    private Context getContext() {
        return DisplayApplication.getSingleton().getApplicationContext();
    }

    /**
     * Indicates whether the user has a valid token for communicating with the online server.
     */
    public synchronized boolean isAuthenticated() {
        // The answer comes only from the TokenHandler's expiry check, not from the last broadcast
        // that was sent.
        return ! tokenHandler.isTokenExpired();
    }
    
    /**
     * Signs a request using OAuth.
     * @param request -- the request to sign
     */
    public void sign(HttpRequest request) {
        try {
            // A new consumer is built on each call so it carries the current token. Any signing
            // exception is only logged, so the caller gets no signal and sends the request as it
            // stands.
            createOAuthConsumer().sign(request);
        } catch (Exception e) {
            logger.e(e, "Error signing request");
        }
    }
    
    private OAuthConsumer createOAuthConsumer() {
        OAuthConsumer consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET) {
            // A random UUID string serves as the nonce, so each signature gets its own.
            @Override
            protected String generateNonce() {
                return UUID.randomUUID().toString();
            }
        };
        // The TokenHandler attaches its stored credentials, and the consumer it returns is the one
        // used for signing.
        return tokenHandler.addCredentials(consumer);
    }

    /**
     * Logs in with the given credentials and stores the obtained access token.
     *
     * @param username
     * @param password
     * 
     * @return the status of the login attempt
     */
    public synchronized LoginStatus login(String username, String password) {
        LoginStatus status;
        try {
            // remove any previous credentials
            clearAccessToken();

            // handle all of the "get a request token, get an access token" work for us
            HttpManager httpMgr = DisplayApplication.getSingleton().getHttpManager();
            // The same client is handed to the provider below, so every step of the flow runs
            // through it.
            HttpClient httpClient = httpMgr.getClient();
            OAuthConsumer oAuthConsumer = createOAuthConsumer();
            // All three endpoints hang off this https root on the auth host, unlike reauthorize,
            // which uses the general base URL.
            String baseUrl = AUTH_PROTOCOL + httpMgr.getAuthHost();
            CommonsHttpOAuthProvider oAuthProvider = new CommonsHttpOAuthProvider(
                    baseUrl + REQUEST_TOKEN_ENDPOINT, baseUrl + ACCESS_TOKEN_ENDPOINT, baseUrl
                            + AUTHORIZE_WEBSITE, httpClient);

            logger.d("Obtaining request token from " + oAuthProvider.getRequestTokenEndpointUrl());
            // Signpost fetches a signed request token and returns the authorization URL carrying
            // it; after this call the consumer holds the request token.
            String authorizationURL = oAuthProvider.retrieveRequestToken(oAuthConsumer, "");
            String token = oAuthConsumer.getToken();
            logger.d("Request token = " + token);

            // now login using the username and password
            HttpPost httpPost = new HttpPost(authorizationURL);
            // The credentials go to the authorization URL as a UTF-8 form body with two fields,
            // username and password.
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("username", username));
            nvps.add(new BasicNameValuePair("password", password));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            // If this 30-second read timeout expires, the SocketTimeoutException maps to TIMEOUT
            // below.
            httpPost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
            logger.d("Authorizing request token at " + authorizationURL);
            
            HttpResponse response = httpClient.execute(httpPost);
            logger.d("Status = " + response.getStatusLine().getStatusCode());
            System.out.println("********* RESPONSE STATUS CODE = " + response.getStatusLine().getStatusCode() + " *********");
            
            // This is done before branching because neither outcome reads the body.
            response.getEntity().consumeContent(); // ensure the connection is released back to the manager

            // Any other status, such as 302, moves on to the access-token exchange, and that
            // exchange then decides success.
            if (response.getStatusLine().getStatusCode() == 200) {
            	// a 200 means the authorization was not granted
            	status = LoginStatus.INVALID_CREDENTITALS;
            } else {
            	logger.d("Obtaining access token from " + oAuthProvider.getAccessTokenEndpointUrl());
                try {
                    // No verifier is passed; on success the consumer's token and secret are
                    // replaced by the access token pair.
                    oAuthProvider.retrieveAccessToken(oAuthConsumer, null);
                } catch (Exception e) {
                    // Any failure here, network errors included, is reported as
                    // INVALID_CREDENTITALS rather than ERROR, after broadcasting false.
                    logger.w(e, "unable to obtain access token from request token " + token);
                    setAuthenticated(false);
                    return LoginStatus.INVALID_CREDENTITALS;
                }
                token = oAuthConsumer.getToken();
                logger.d("Access token = " + token);
                // Login stores no expiry (null), whereas reauthorize stores one.
                tokenHandler.updateTokenValues(token, oAuthConsumer.getTokenSecret(), null);

                // On success receivers see two broadcasts: false from the clear at the start, then
                // true here.
                setAuthenticated(true);
                status = LoginStatus.SUCCESS;
            }
        } catch (SocketTimeoutException e) {
        	// SocketTimeoutException and ClientProtocolException are both IOException subclasses,
        	// so their catches must come before the IOException catch or the compiler rejects
        	// them.
        	logger.w("Timeout exception during login with timeout set to " + SOCKET_TIMEOUT);
        	setAuthenticated(false);
        	status = LoginStatus.TIMEOUT;        
        } catch (ClientProtocolException e) {
            logger.e(e, "client protocol error during login");
            setAuthenticated(false);
            status = LoginStatus.ERROR;
        } catch (IOException e) {
            logger.e(e, "IO error during login");
            setAuthenticated(false);
            status = LoginStatus.ERROR;
        } catch (OAuthCommunicationException oauthException) {
            // In this try, the request-token fetch is the call that declares this exception;
            // access-token failures are already handled above.
            status = handleOauthException(oauthException);
        } catch (Exception e) {
            // Everything else, runtime exceptions included, becomes ERROR with a false broadcast.
            logger.e(e, "error during login");
            setAuthenticated(false);
            status = LoginStatus.ERROR;
        }
        return status;
    }

    /**
     * Handles the case of an OAuthCommunicationException raised during login
     * by checking the cause of the exception.
     *  
     * @param oauthException
     * @return LoginStatus - OAUTH_COMMUNICATION_ERROR if the cause is itself an
     * OAuthCommunicationException; ERROR otherwise.
     */
    public LoginStatus handleOauthException(OAuthCommunicationException oauthException) {
        // False is broadcast before the cause is checked, so both possible results also announce
        // the logged-out state.
        logger.e(oauthException, "OAuth communication problem - checking the cause.");
        setAuthenticated(false);
        // For now the only available information is the cause of the
        // exception.
        if (oauthException.getCause() instanceof OAuthCommunicationException) {
            return LoginStatus.OAUTH_COMMUNICATION_ERROR;
        } else {
            return LoginStatus.ERROR;
        }
    }

    /**
     * Returns the system based value to identify the DISPLAY system requesting the access token
     */
    public String getApiKey() {
        // The same value as the consumer key that signs every request.
        return CONSUMER_KEY;
    }

    /**
     * Exchanges the saved access token for a new one. Returns UNAUTHORIZED if no
     * token is saved.
     */
    public synchronized RepairResult authorize() {
    	RepairResult result;
    	
        // When no token is stored there is no network call and no broadcast. Any other state,
        // expired or not, goes to the exchange.
        if (tokenHandler.getState() == TokenHandler.TokenState.NO_TOKEN) {
            logger.d("Access token was not available.");
            result = RepairResult.UNAUTHORIZED;
        } else {
            logger.d("Exchanging a saved access token = " + tokenHandler);
        	result = reauthorize();
        }
        return result;
    }
    
    /**
     * Get the state of the token
     */
    public synchronized TokenHandler.TokenState getTokenState() {
        return tokenHandler.getState();
    }

    /**
     * Reauthorizes the credentials by exchanging the saved access token for a new one.
     * The outcome is sent via the authentication update broadcast.
     * 
     * @return the result of the exchange
     */
    private RepairResult reauthorize() {
        // Starts as FAILED so the non-200, missing-field and exception paths return it unless
        // changed; isSuccess turns true only together with OK.
        RepairResult state = RepairResult.FAILED;
    	boolean isSuccess = false;
        logger.d("Access token " + tokenHandler
                + " expired at " + tokenHandler.getExpiresAt() + ".  Reauthorizing");
        OAuthConsumer oAuthConsumer = createOAuthConsumer();

        HttpManager httpMgr = DisplayApplication.getSingleton().getHttpManager();
        // The exchange is a signed GET to the general base URL, not to the https auth host used at
        // login.
        HttpGet exchangeToken = new HttpGet(httpMgr.getBaseURL() + ACCESS_TOKEN_ENDPOINT);
        try {
            HttpClient httpClient = DisplayApplication.getSingleton().getHttpManager().getClient();
            // Signing with the stored access token is what authorizes the exchange.
            oAuthConsumer.sign(exchangeToken);
            logger.d("Exchanging token using: " + exchangeToken.getURI());
            HttpResponse response = httpClient.execute(exchangeToken);
            if (response.getStatusLine().getStatusCode() == 200) {
                // The body is read as form-encoded pairs, for example
                // oauth_token=a&oauth_token_secret=b&xoauth_token_expiration_time=3600.
                HttpParameters responseParams = OAuth.decodeForm(response.getEntity().getContent());
                if (responseParams.containsKey(OAuth.OAUTH_TOKEN)
                        && responseParams.containsKey(OAuth.OAUTH_TOKEN_SECRET)) {
                    // update our credentials
                    String token = responseParams.getFirst(OAuth.OAUTH_TOKEN);
                    String tokenSecret = responseParams.getFirst(OAuth.OAUTH_TOKEN_SECRET);
                    // The expiration arrives in seconds and is stored in milliseconds, so 3600
                    // becomes 3,600,000. If the field is missing or not numeric, the parse throws,
                    // the catch below keeps FAILED, and the old token stays stored.
                    long expires = Long.parseLong(responseParams.getFirst("xoauth_token_expiration_time")) * 1000;
                    tokenHandler.updateTokenValues(token, tokenSecret, expires);
                    logger.d("Exchange succeeded: " + tokenHandler + " expires at " + expires);
                    isSuccess = true;
                    state = RepairResult.OK;
                } else {
                    logger.w("Exchange token response did not contain a "
                            + "new token or secret.");
                }
            } else if (response.getStatusLine().getStatusCode() == 401) {
            	// a 401 means the saved token is no longer valid
                response.getEntity().consumeContent();
                // This calls the TokenHandler directly rather than clearAccessToken, so only the
                // single false broadcast at the end goes out.
                tokenHandler.clearAccessToken();
                state = RepairResult.UNAUTHORIZED;
            } else {
                logger.w("Unable to exchange token, status code = "
                        + response.getStatusLine().getStatusCode());
                response.getEntity().consumeContent();
                state = RepairResult.FAILED;
            }
        } catch (Exception ioex) {
            // Any exception leaves the state FAILED and the stored token untouched.
            logger.w(ioex);
            ioex.printStackTrace();
        }
        // Every path out of the exchange broadcasts; the value is true only when new credentials
        // were stored.
        setAuthenticated(isSuccess);
        return state;
    }

    /**
     * Receivers learn the new state only from the boolean extra; nothing is stored in this class.
     */
    private void setAuthenticated(boolean authenticated) {
        logger.d("Sending authentication update broadcast " + authenticated);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.fennotor.android.AUTHENTICATION_UPDATE");
        broadcastIntent.putExtra("com.fennotor.android.intent.extra.authenticated", authenticated);
        getContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Delegates to the TokenHandler without taking the instance lock.
     */
    public AccessToken getAccessToken() {
    	return tokenHandler.getAccessToken();
    }

    /**
     * Removes all authorization information, including access tokens
     */
    public synchronized void clearAccessToken() {
    	// The token is removed before the broadcast, so receivers reacting to false already find
    	// no token.
    	tokenHandler.clearAccessToken();
        setAuthenticated(false);
    }

}
