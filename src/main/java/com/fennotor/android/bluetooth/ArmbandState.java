package com.fennotor.android.bluetooth;

/**
 * The state of the link to the armband, as the session reports it. The code is what travels in
 * the BLUETOOTH_SERVICE_STATE broadcast and through IBluetoothService.getBluetoothState().
 */
public enum ArmbandState {
    /**
     * The code, not the ordinal, is what goes out in the broadcast, so a state's code must never
     * change.
     */
    STATE_NONE(0),
    STATE_LISTEN(1),
    STATE_CONNECTING(2),
    STATE_CONNECTED(3),
    STATE_COMMUNICATING(4),
    STATE_OFFBODY(5),
    STATE_DISCONNECTING(6);

    private final int code;

    ArmbandState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code reads as STATE_NONE, so callers can compare the result without a null check.
     */
    public static ArmbandState fromCode(int code) {
        // This is a linear scan. The first state with a matching code wins, so codes must stay
        // unique.
        for (ArmbandState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return STATE_NONE;
    }
}
