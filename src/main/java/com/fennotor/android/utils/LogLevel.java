package com.fennotor.android.utils;

import android.util.Log;

/**
 * The levels that Logger can be set to. getLevel() is on android.util.Log's scale; getName() is
 * what the "loggingLevel" preference stores and fromCode reads back.
 */
public enum LogLevel {
    DEBUG(Log.DEBUG, "debug"),
    INFO(Log.INFO, "info"),
    ERROR(Log.ERROR, "error"),
    // above every android.util.Log level, so nothing is logged
    SILENT(Log.ASSERT + 1, "silent");

    private final int level;
    /**
     * This value is lower-case and differs from Enum.name(). Stored "loggingLevel" values depend
     * on it, so changing it stops fromCode from finding saved levels.
     */
    private final String name;

    LogLevel(int level, String name) {
        this.level = level;
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the level with the given name, or null for a name that none has.
     */
    public static LogLevel fromCode(String name) {
        for (LogLevel logLevel : values()) {
            // A null name never matches, so it gives null.
            if (logLevel.name.equals(name)) {
                return logLevel;
            }
        }
        return null;
    }
}
