package com.fennotor.android.bluetooth.command;

import java.io.IOException;

@SuppressWarnings("serial")
public class CommandException extends Exception {
    /**
     * When true, the exchange failed in a way that means the connection should be dropped.
     */
    private final boolean killConnection;

    /**
     * Constructs a new {@code Exception} that includes the current
     * stack trace. Optionally, a boolean can be passed in to tell
     * if the connection is still viable
     */
    public CommandException(String message, boolean killConnection, IOException io) {
        // The IOException is kept as the cause so its stack trace is preserved.
        super(message, io);
        this.killConnection = killConnection;
    }

    public boolean isKillConnection() {
        return killConnection;
    }
}
