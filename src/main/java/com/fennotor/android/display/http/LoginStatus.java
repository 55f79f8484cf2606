package com.fennotor.android.display.http;

/**
 * Represents the various outcomes of a login attempt.
 */
public enum LoginStatus {
    /**
     * Declaration order sets each ordinal(). New outcomes added at the end keep existing ordinals.
     */
    SUCCESS,
    INVALID_CREDENTITALS,
    TIMEOUT,
    ERROR,
    OAUTH_COMMUNICATION_ERROR
}
