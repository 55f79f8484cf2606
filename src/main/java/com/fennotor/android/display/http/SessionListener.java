package com.fennotor.android.display.http;

/**
 * Notifies classes that are interested in when a session becomes invalid
 *
 */
public interface SessionListener {
    /**
     * Called when the session has been determined to be invalid.
     */
    void onIllegalAccess();
}
