package com.fennotor.android.bluetooth.command;

import com.fennotor.android.bluetooth.BluetoothSession;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A queue marker that carries no state, so one shared instance is used for all shutdowns.
 */
public class ShutdownCommand implements BluetoothCommand {
    // safe to use a singleton, since it is stateless
    private static final ShutdownCommand INSTANCE = new ShutdownCommand();

    // just use the singleton
    private ShutdownCommand() {
    }

    /** 
     * A no-op. When pulled from the queue, the consumer instance
     * should realize it should exit and stop processing.
     */
    @Override
    public void execute(BluetoothSession session, InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) {
        // Does nothing, so the consumer must recognise this command itself to stop.
        return;
    }

    @Override
    public void onFailed() {
        return;
    }

    /**
     * no-op
     */
    @Override
    public void setOkToRetry(boolean okToRetry) {
        return;
    }
    
    /**
     * @return always false, since we do not want to try to execute
     */
    @Override
    public boolean isOkToRetry() {
        // Always false, so a failure of this command is never retried.
        return false;
    }
    
    /** 
     * Returns a singleton fir this stateless command.
     * @return a ShutdownCommand
     */
    public static BluetoothCommand instance() {
        return INSTANCE;
    }
}
