package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ApiResponseCodes;
import com.fennotor.android.display.api.SessionResponse;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintain session information and perform
 * on-demand reauthorization if necessary
 *
 */
public class SessionManager implements DataCallback<SessionResponse>, HttpStateListener {

    /** Single instance of this object */
    private static SessionManager sInstance;

    /** Configure the logger for this class */
    static private final Logger logger = Logger.getInstance(SessionManager.class);
    /**
     * Written by the callbacks during repairSession and read right after, so it only reflects the
     * last establish call.
     */
    private ApiResponseCodes responseCode;

    /**
     * Synchronized so two threads cannot both create an instance.
     */
    public static synchronized SessionManager getInstance() {
        if (sInstance == null) {
            logger.d("creating new instance");
            sInstance = new SessionManager();
        }

        return sInstance;
    }

    /**
     * Starts empty, which isValidSession treats as "no session".
     */
    private String sessionId = "";

    // Access is guarded by synchronizing on the list itself
    private final List<SessionListener> sessionListeners = new ArrayList<SessionListener>();

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sets null, which isValidSession treats as "no session".
     */
    public synchronized void invalidateSession() {
        sessionId = null;
    }

    /**
     * Establishes the session with the service api.
     *
     * @return true if the session was established
     */
    public boolean establishSession() {
        // Runs a network call synchronously on the calling thread.
        return repairSession() == RepairResult.OK;
    }

    /**
     * Repair a broken session
     * assumes a valid OAuth signature
     */
    public RepairResult repairSession() {
        invalidateSession();
        // perform unsigned establish session call
        logger.d("Sending establish session command");
        EstablishSessionCommand establishSessionCmd = new EstablishSessionCommand();
        establishSessionCmd.setReceiver(this);
        establishSessionCmd.setHttpStateListener(this);
        // run() returns only after a callback has set responseCode. When no callback sets it, the
        // value from an earlier call remains.
        establishSessionCmd.run();
        return responseCode == ApiResponseCodes.SUCCESS ? RepairResult.OK:
               responseCode == ApiResponseCodes.UNAUTHORIZED ? RepairResult.UNAUTHORIZED : RepairResult.FAILED;
    }

    // ------------------------------------------------------------------------------------------
    // Session listener
    // ------------------------------------------------------------------------------------------
    /**
     * Adds a session listener.
     */
    public void addSessionListener(SessionListener sessionListener) {
        synchronized(sessionListeners) {
            this.sessionListeners.add(sessionListener);
        }
    }

    /**
     * Removes a session listener
     */
    public void removeSessionListener(SessionListener sessionListener) {
        synchronized(sessionListeners) {
            this.sessionListeners.remove(sessionListener);
        }
    }

    /**
     * notify the listeners that a command received an illegal access
     */
    public void notifyError() {
        // Listeners are copied under the lock and notified outside it, so a listener may add or
        // remove listeners without deadlock or ConcurrentModificationException.
        List<SessionListener> listeners = new ArrayList<SessionListener>();
        synchronized(sessionListeners) {
            listeners.addAll(sessionListeners);
        }
        for (SessionListener listener : listeners) {
            try {
                if (listener != null) {
                    listener.onIllegalAccess();
                }
            } catch (Exception e) {
                logger.w(e, "error notifying illegal access");
            }
        }
    }

    /**
     * Determines whether we have a "valid" session
     *
     * @return boolean based on whether we have something in the sessionId member
     */
    public boolean isValidSession() {
        return sessionId != null && !"".equals(sessionId);
    }

    // ------------------------------------------------------------------------------------------
    // DataCallback implementation
    // ------------------------------------------------------------------------------------------

    /**
     * Our command returned an error, store the response code
     */
    @Override
    public void onCommandError(String methodName, DataLoadException ex) {
        responseCode = ApiResponseCodes.fromCode(ex.getResponseCode());
    }

    /**
     * Our command returned some data, update the internal state variables
     */
    @Override
    public void onCommandSuccess(String methodName, SessionResponse data) {
        logger.i("Received establish session response");
        String id = data.getSessionId();
        logger.d("Session: " + id);
        // The session id is stored even when the body status is not a success.
        responseCode = ApiResponseCodes.fromCode(data.getStatus().getCode());

        // store the session id
        this.sessionId = id;
    }

    /**
     * Error accessing mashery services
     *
     * @param status        http response code
     * @param serverCommand the command that failed
     */
    @Override
    public void failed(int status, ServerCommand serverCommand) {
        logger.d("Error during establish session");
        responseCode = ApiResponseCodes.fromCode(status);
    }

    /**
     * Status for the establish session call
     * @return response code
     */
    public ApiResponseCodes getResponseCode(){
        return responseCode;
    }

}
