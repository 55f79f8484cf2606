/*
 * Runs one armband's command loop. Each command taken from the queue runs over an RFCOMM socket
 * that is opened and announced on demand, and the loop ends on a ShutdownCommand or an interrupt.
 * Connection progress and the armband's serial number and firmware go to the session. A failed
 * connect fails only that command, and a CommandException with the kill flag closes the socket so
 * that the next command reconnects.
 */
package com.fennotor.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fennotor.android.bluetooth.command.BluetoothCommand;
import com.fennotor.android.bluetooth.command.CommandException;
import com.fennotor.android.bluetooth.command.ShutdownCommand;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.AnnounceRequest;
import com.fennotor.bluetooth.protocol.AnnounceResponse;
import com.fennotor.bluetooth.protocol.Envelope;
import com.fennotor.bluetooth.protocol.InputPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

/**
 * Runs on the session's executor: takes the queued commands one at a time and runs each over the
 * RFCOMM socket to one armband, connecting on demand. The only code that opens the socket.
 */
public class BTCommandConsumer implements Runnable {
    private static final Logger logger = Logger.getInstance(BTCommandConsumer.class);

    // the Serial Port Profile record that the armband offers
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // sent in the Announce request; the armband answers an unknown one with an error
    private static final int VENDOR_ID = 0x0001;

    private final BluetoothSession session;
    private final BluetoothDevice armband;
    private final BlockingQueue<BluetoothCommand> commandQueue;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Read from other threads through isRunning and isMonitoring; only the loop's finally block
     * clears it, so it never turns true again.
     */
    private volatile boolean running = true;
    /**
     * Non-null means connect has at least created the socket, and the loop treats that as
     * connected, so every failure path must clear it through shutdownConnection.
     */
    private volatile BluetoothSocket socket;
    /**
     * The streams of the current socket; only connect and the commands that run hands them to use
     * them, all on the loop thread.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * May be set from another thread; the finally block stops its updates when the loop ends.
     */
    private volatile UpdateProducer updateProducer;

    public BTCommandConsumer(BluetoothSession session, BluetoothDevice armband,
                             BlockingQueue<BluetoothCommand> commandQueue, BluetoothAdapter bluetoothAdapter) {
        this.session = session;
        this.armband = armband;
        this.commandQueue = commandQueue;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * True from construction until the loop has ended.
     */
    public boolean isRunning() {
        return running;
    }

    public boolean isMonitoring(BluetoothDevice device) {
        // False for every device once the loop has ended, even for the armband it was built for.
        return running && armband.equals(device);
    }

    public void setUpdateProducer(UpdateProducer updateProducer) {
        this.updateProducer = updateProducer;
    }

    @Override
    public void run() {
        try {
            // Runs until takeCommand throws: a ShutdownCommand or an interrupt leaves through the
            // catches below and then the finally block.
            while (true) {
                BluetoothCommand command = takeCommand();
                try {
                    // Returns at once while the socket is open, so only the first command after a
                    // close pays for the connection and the announce.
                    connect();
                } catch (IOException e) {
                    logger.w(e, "Could not connect to the armband ", armband.getAddress());
                    // connect may have assigned the socket before failing, so it must be cleared
                    // here or the next connect would skip opening it; only this command fails and
                    // the loop goes on.
                    shutdownConnection();
                    session.setArmbandState(ArmbandState.STATE_NONE);
                    command.onFailed();
                    continue;
                }
                try {
                    command.execute(session, in, out);
                } catch (CommandException e) {
                    logger.w(e, "Command failed: ", command.getClass().getSimpleName());
                    // Without the kill flag the socket stays open and the next command reuses it.
                    if (e.isKillConnection()) {
                        shutdownConnection();
                    }
                }
            }
        } catch (ShutdownConnectionException e) {
            logger.d(e.getMessage());
        } catch (InterruptedException e) {
            logger.d("Interrupted while waiting for a command");
        } finally {
            // The session is marked disconnecting while the socket closes and updates stop, then
            // set back to STATE_NONE; running turns false before that last state, so isRunning and
            // isMonitoring already answer false when it is reported.
            session.setDisconnecting(true);
            session.setArmbandState(ArmbandState.STATE_DISCONNECTING);
            shutdownConnection();
            // the producer would only queue commands that nobody takes
            if (updateProducer != null) {
                updateProducer.shutdownUpdates();
            }
            running = false;
            session.setArmbandState(ArmbandState.STATE_NONE);
            session.setDisconnecting(false);
        }
    }

    private BluetoothCommand takeCommand() throws InterruptedException, ShutdownConnectionException {
        // Blocks until a command is queued; a ShutdownCommand is never executed, it only ends the
        // loop.
        BluetoothCommand command = commandQueue.take();
        if (command instanceof ShutdownCommand) {
            throw new ShutdownConnectionException("Shutdown requested for armband " + armband.getAddress());
        }
        return command;
    }

    /**
     * Opens the socket unless it is open, then announces the app and hands the armband's serial
     * number and firmware ("major.minor.service") to the session.
     */
    private void connect() throws IOException {
        if (socket != null) {
            return;
        }
        session.setArmbandState(ArmbandState.STATE_CONNECTING);
        // discovery slows a connection down
        bluetoothAdapter.cancelDiscovery();
        // The socket is assigned before connecting, so any IOException below leaves it non-null
        // and the caller's catch has to clear it.
        socket = armband.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        socket.connect();
        in = socket.getInputStream();
        out = socket.getOutputStream();

        AnnounceRequest announce = new AnnounceRequest();
        announce.setVendorID(VENDOR_ID);
        // One announce round trip: anything but an AnnounceResponse as the first reply fails the
        // connect.
        Envelope.serialize(announce, out);
        InputPacket reply = Envelope.deserialize(in);
        if (!(reply instanceof AnnounceResponse)) {
            throw new IOException("The armband did not announce itself: " + reply);
        }
        AnnounceResponse armbandInfo = (AnnounceResponse) reply;
        session.setArmbandSerialNumber(Integer.toString(armbandInfo.getSerialNumber()));
        // With major 2, minor 1 and service 7 the version reads "2.1.7"; the serial number is
        // stored in its decimal form.
        session.setArmbandFirmwareVersion(armbandInfo.getFimrwareVersionMajor() + "."
                + armbandInfo.getFimrwareVersionMinor() + "." + armbandInfo.getFimrwareVersionService());
        // Set only after the announce succeeds, so a failed announce never reports connected.
        session.setArmbandState(ArmbandState.STATE_CONNECTED);
    }

    /**
     * Closes the socket; the next command connects anew.
     */
    public void shutdownConnection() {
        // The field is cleared before closing, so even if close throws, the next connect opens a
        // new socket.
        BluetoothSocket closing = socket;
        socket = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                logger.w(e, "Error closing the bluetooth socket");
            }
        }
    }
}
