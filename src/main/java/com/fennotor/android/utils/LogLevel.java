package com.fennotor.android.utils;

import android.util.Log;

/**
 * The app's log levels, on android.util.Log's scale; SILENT is above every level Log writes.
 */
public enum LogLevel {
    DEBUG(Log.DEBUG, "DEBUG"),
    INFO(Log.INFO, "INFO"),
    ERROR(Log.ERROR, "ERROR"),
    SILENT(Log.ASSERT + 1, "SILENT");

    private final int level;
    private final String name;

    private LogLevel(int level, String name) {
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
     * Returns null for a null or unknown name.
     */
    public static LogLevel fromCode(String code) {
        for (LogLevel logLevel : values()) {
            if (logLevel.name.equals(code)) {
                return logLevel;
            }
        }
        return null;
    }
}
