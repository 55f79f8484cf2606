package com.fennotor.android.display.data;

public interface Constants {
    /**
     * 300 seconds, equal to DAO.DEFAULT_TTL_MS expressed in seconds.
     */
    public static final int TIME_TO_LIVE_SECONDS = 300; //5 minutes x 60 seconds
}
