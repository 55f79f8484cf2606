/*
 * Contract for commands queued for the Bluetooth consumer: each runs against the session's
 * streams, reports failure through onFailed, and carries a retry flag.
 */
package com.fennotor.android.bluetooth.command;

import com.fennotor.android.bluetooth.BluetoothSession;

import java.io.InputStream;
import java.io.OutputStream;

public interface BluetoothCommand {
    public void execute(BluetoothSession session, InputStream bluetoothInputStream,
                        OutputStream bluetoothOutputStream) throws CommandException;

    public void onFailed();

    /**
     * UpdateProducer reads this on failure; when false it stops scheduled updates instead of
     * retrying.
     */
    public boolean isOkToRetry();

    public void setOkToRetry(boolean okToRetry);
}
