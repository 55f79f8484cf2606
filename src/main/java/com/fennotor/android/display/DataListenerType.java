package com.fennotor.android.display;

/**
 * Who holds a reference on the armband's live updates, with the update period in seconds that
 * it wants. The armband is polled at the shortest period among the references held.
 */
public enum DataListenerType {
    APP(20),
    WIDGET(60),
    WORKOUT(5),
    ARMBAND_RESET(10),
    BACKGROUND(300);

    /**
     * Seconds between updates. The shortest period among held references wins, so a WORKOUT
     * reference (5) overrides BACKGROUND (300).
     */
    private final int updatePeriod;

    DataListenerType(int updatePeriod) {
        this.updatePeriod = updatePeriod;
    }

    public int getUpdatePeriod() {
        return updatePeriod;
    }
}
