/*
 * Maps the session's ArmbandState onto the states the app shows.
 */
package com.fennotor.android.display;

import com.fennotor.android.bluetooth.ArmbandState;

/**
 * The armband's state as the app shows it.
 */
public enum ArmbandStatus {
    None, Connecting, Connected, Communicating, Disconnecting, NotSetUp, OffBody, Waiting;

    public static ArmbandStatus fromArmbandState(ArmbandState state) {
        if (state == null) {
            return None;
        }
        // STATE_NONE and a null state both give None, and NotSetUp never comes from this mapping;
        // STATE_LISTEN, for example, shows as Waiting.
        switch (state) {
            case STATE_LISTEN:
                return Waiting;
            case STATE_CONNECTING:
                return Connecting;
            case STATE_CONNECTED:
                return Connected;
            case STATE_COMMUNICATING:
                return Communicating;
            case STATE_OFFBODY:
                return OffBody;
            case STATE_DISCONNECTING:
                return Disconnecting;
            default:
                return None;
        }
    }
}
