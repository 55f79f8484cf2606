/*
 * Builds and owns the app's single Apache HttpClient setup: timeouts, a thread-safe connection
 * manager with http and https schemes, an in-memory cookie store, and an executor that runs
 * ServerCommand objects. The active Environment is read from the "prefs" shared preferences before
 * the connection manager exists, so the https scheme registered in initConnectionManager already
 * matches it. Later environment changes re-register https on the same manager. The base URLs and
 * the auth host are worked out from the current environment on every call, so they follow
 * setCurrentEnvironment without rebuilding the client.
 */
package com.fennotor.android.display.http;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fennotor.android.utils.Logger;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.impl.cookie.RFC2109SpecFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;

public class HttpManager {
    private static final Logger logger = Logger.getInstance(HttpManager.class);
    
    public static final int SOCKET_TIMEOUT = 20000;
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final String DEFAULT_PROTOCOL = "http://";
    
    /**
     * Public and non-final, so it can be reassigned at runtime; getEnvironment falls back to it,
     * and to PRODUCTION if it names no Environment constant.
     */
    public static String DEFAULT_ENVIRONMENT = Environment.PRODUCTION.toString();
    
    private final BasicHttpParams httpParams;
    private final ThreadSafeClientConnManager manager;
    private final HttpThreadPoolExecutor executor;
    private final DefaultHttpClient httpClient;
    /**
     * PRODUCTION only until the constructor's first loadEnvironmentFromSettings call replaces it
     * with the stored environment.
     */
    private Environment currentEnv = Environment.PRODUCTION;
    
    
    
    public HttpManager(Context context) {
        // Must run first: setCurrentEnvironment sees manager still null here and skips
        // re-registering https, and initConnectionManager below then picks the https socket
        // factory for the loaded environment.
        loadEnvironmentFromSettings(context);
        httpParams = initHttpParams();
        manager = initConnectionManager();
        // One core thread and up to ten, with extra threads ending after ten idle seconds; submit
        // also installs this executor as each command's HttpStateListener.
        executor = new HttpThreadPoolExecutor(context, 1, 10, 10, TimeUnit.SECONDS);
        
        httpClient = new DefaultHttpClient(manager, httpParams);
        
        // This stanza of code is important since we need to be able to grab the cookies sent back from the server in 
        // order to keep the session alive.
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
        // The client's custom registry knows only these two cookie specs, so the cookie policy set
        // above has to name one of them.
        CookieSpecRegistry cookieSpec = new CookieSpecRegistry();
        cookieSpec.register("rfc2109", new RFC2109SpecFactory());
        cookieSpec.register("best-match", new BestMatchSpecFactory());
        httpClient.setCookieSpecs(cookieSpec);
        // Cookies live only in this in-memory store for the life of the client; nothing here
        // persists them.
        CookieStore cookieStore = new BasicCookieStore();
        httpClient.setCookieStore(cookieStore);
    }

    public String getBaseDataURL() {
    	return DEFAULT_PROTOCOL + currentEnv.dataApiHostName;
    }
    
    public String getBaseURL() {
        return DEFAULT_PROTOCOL + getHostServer();
    }
    
    public String getHostServer() {
        return currentEnv.activityMgrHostName;
    }
    
    private BasicHttpParams initHttpParams() {
        BasicHttpParams params = new BasicHttpParams();
        logger.d("Setting connection timeout to " + CONNECTION_TIMEOUT);
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        logger.d("Setting socket timeout to " + SOCKET_TIMEOUT);
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, SOCKET_TIMEOUT);
        return params;
    }
    
    private ThreadSafeClientConnManager initConnectionManager() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", getSSLSocketFactory(), 443));
        // Built with the same params object as the client, so connections use the same connect
        // timeout (5000 ms) and socket timeout (20000 ms).
        return new ThreadSafeClientConnManager(httpParams, schemeRegistry);
    }
    
    public HttpClient getClient() {
        return httpClient;
    }
    
    private SocketFactory getSSLSocketFactory() {
        SocketFactory sslSocketFactory;
        // Hosts that isTrustedHost rejects get the standard SSL factory with browser-compatible
        // hostname checking; trusted hosts get a FakeSocketFactory instead.
        if (!currentEnv.isTrustedHost()) {
            logger.d("Environment " + currentEnv + " is not to be trusted without SSL.");
            SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            sslSocketFactory = ssf;
        }
        else {
            logger.d("Environment " + currentEnv + " is a trusted host.  Using a fake socket factory.");
            sslSocketFactory = new FakeSocketFactory();
        }
        return sslSocketFactory;
    }
    
    public Environment getCurrentEnvironment() {
    	return currentEnv;
    }
    
    public void setCurrentEnvironment(Environment params) {
        // Identity comparison on enum constants, so setting the current environment again does
        // nothing.
        if (params != currentEnv) {
            logger.d("Environment changed to ", params.summaryString());
            this.currentEnv = params;
            // Null only during the constructor's first load, before initConnectionManager has run;
            // registering "https" again replaces the earlier scheme so that https trust follows
            // the new environment.
            if (manager != null) {
                // https trust follows the environment (see getSSLSocketFactory)
                manager.getSchemeRegistry().register(new Scheme("https", getSSLSocketFactory(), 443));
            }
        }
    }

    public String getAuthHost() {
    	return currentEnv.activityMgrHostName;  //TODO figure out how to get the auth host from oauth
    }
    
    public void submit(ServerCommand command) {
        // The command is given the executor as its listener, so it can report failures to
        // HttpThreadPoolExecutor.failed for retry or session repair.
        command.setHttpStateListener(executor);
        executor.submit(command);
    }
    
    public void loadEnvironmentFromSettings(Context ctx) {
        logger.d("Loading environment from the given context...");
        // Reads the private "prefs" file; getEnvironment then looks up its environmentName key.
        final SharedPreferences prefs = ctx.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        loadEnvironmentFromSettings(prefs);
    }
    
    public void loadEnvironmentFromSettings(SharedPreferences prefs) {
        logger.d("Loading environment from the given settings...");
        Environment envParams = getEnvironment(prefs);
        logger.d("Environment loaded from the settings: " + envParams);
        setCurrentEnvironment(envParams);
    }
    
    public static Environment getEnvironment(SharedPreferences prefs) {
        // Missing key gives DEFAULT_ENVIRONMENT; a stored name that matches no Environment
        // constant makes valueOf throw and falls through to the default below.
        String env = prefs.getString("environmentName", DEFAULT_ENVIRONMENT);
        Environment envParams;
        try {
        	envParams = Environment.valueOf(env);
        }
        catch (IllegalArgumentException e) {
        	logger.w("Unrecognized environment[" + env + "] in shared preferences, defaulting to "
        	        + DEFAULT_ENVIRONMENT);
            // DEFAULT_ENVIRONMENT is checked again because it can be reassigned to a name that is
            // not a valid constant, in which case PRODUCTION is used.
            try {
            	envParams = Environment.valueOf(DEFAULT_ENVIRONMENT);
            }
            catch (IllegalArgumentException e2) {
            	logger.e("Default environment is not even valid... using production environment");
            	envParams = Environment.PRODUCTION;
            }
        }
        return envParams;
    }
}
