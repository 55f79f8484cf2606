/*
 * Holds the look of each armband state, picked for an ArmbandStatus by ordinal. This enum and
 * ArmbandStatus must therefore keep the same members in the same order: OffBody, ordinal 6, maps
 * to OFF_BODY.
 */
package com.fennotor.android.display;

import android.view.View;

/**
 * How an armband state is shown: its text, text colour and icon, whether the battery shows,
 * whether the icon blinks and whether the time of the last update stands in for the text.
 */
public enum ArmbandGuiStatus {
    /**
     * NONE has no text resource (0) and is the only entry that shows the last-update time instead
     * of text; its battery is hidden.
     */
    NONE(0, R.color.status_none, R.drawable.status_off, View.INVISIBLE, false, true),
    /**
     * CONNECTING, COMMUNICATING, DISCONNECTING and WAITING blink their icon; the other four do
     * not.
     */
    CONNECTING(R.string.armband_connecting, R.color.status_connecting, R.drawable.status_seeking, View.INVISIBLE, true, false),
    CONNECTED(R.string.armband_connected, R.color.status_live, R.drawable.status_on, View.VISIBLE, false, false),
    COMMUNICATING(R.string.armband_busy, R.color.status_communicating, R.drawable.status_linking, View.VISIBLE, true, false),
    DISCONNECTING(R.string.armband_disconnecting, R.color.status_disconnecting, R.drawable.status_seeking, View.INVISIBLE, true, false),
    NOT_SET_UP(R.string.armband_not_configured_status, R.color.status_notsetup, R.drawable.status_off, View.VISIBLE, false, false),
    OFF_BODY(R.string.armband_offbody, R.color.status_offbody, R.drawable.status_paused, View.VISIBLE, false, false),
    WAITING(R.string.armband_waiting, R.color.status_waiting, R.drawable.status_seeking, View.INVISIBLE, true, false);

    private final int textId;
    private final int textColorId;
    private final int iconId;
    /**
     * A View visibility constant: VISIBLE for connected, busy, not set up and off-body, INVISIBLE
     * for the rest.
     */
    private final int batteryVisibility;
    private final boolean animate;
    private final boolean showFuzzyTime;

    ArmbandGuiStatus(int textId, int textColorId, int iconId, int batteryVisibility, boolean animate,
            boolean showFuzzyTime) {
        this.textId = textId;
        this.textColorId = textColorId;
        this.iconId = iconId;
        this.batteryVisibility = batteryVisibility;
        this.animate = animate;
        this.showFuzzyTime = showFuzzyTime;
    }

    /** A null state (no state known yet) shows as None. */
    public static ArmbandGuiStatus createArmbandStatus(ArmbandStatus status) {
        // Adding, removing or reordering a member of either enum shifts this mapping, and an
        // ArmbandStatus with more members would index past the end.
        return status == null ? NONE : values()[status.ordinal()];
    }

    public int getTextId() {
        return textId;
    }

    public int getTextColorId() {
        return textColorId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getBatteryVisibilty() {
        return batteryVisibility;
    }

    public boolean isAnimate() {
        return animate;
    }

    public boolean isShowFuzzyTime() {
        return showFuzzyTime;
    }
}
