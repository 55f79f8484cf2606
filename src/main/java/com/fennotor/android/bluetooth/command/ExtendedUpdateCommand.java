package com.fennotor.android.bluetooth.command;

import com.fennotor.android.bluetooth.ArmbandState;
import com.fennotor.android.bluetooth.BluetoothSession;
import com.fennotor.android.bluetooth.UpdateProducer;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.Envelope;
import com.fennotor.bluetooth.protocol.ErrorResponse;
import com.fennotor.bluetooth.protocol.ExtendedUpdateRequest;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;
import com.fennotor.bluetooth.protocol.InputPacket;
import com.fennotor.bluetooth.protocol.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This object represents a simple extended update command the is scheduled and executed by the
 * {@link com.fennotor.android.bluetooth.UpdateProducer}.
 */
public class ExtendedUpdateCommand implements BluetoothCommand {
    //used for logging
    private static final Logger logger = Logger.getInstance(ExtendedUpdateCommand.class);
    //whether or not this is the first extended update we are sending.
    private final boolean firstUpdate;
    //the object that will make callback's based on this extended update.
    private UpdateProducer updateProducer;
    //whether or not we retry failed attempts to send the extended update.
    private boolean okToRetry = true;

    /**
     * Creates an instance of the extended update command.
     *
     * @param updateProducer the update producer to make callbacks to.
     * @param first          whether or not this is the first extended update we are sending.
     */
    public ExtendedUpdateCommand(UpdateProducer updateProducer, boolean first) {
        // Only commands marked first restart the producer's schedule on success and end the loop
        // on initial failure.
        firstUpdate = first;
        this.updateProducer = updateProducer;
    }

    @Override
    public void execute(BluetoothSession session, InputStream bluetoothInputStream, OutputStream bluetoothOutputStream) throws CommandException {
        // A successful read sets the state to CONNECTED and calls onSuccess even when the packet
        // is an error or an unexpected type; those cases are only logged.
        InputPacket incomingPacket;
        logger.d("Sending ExtendedUpdateRequest");
        try {
            //create and send an extended update request.
            Envelope.serialize(new ExtendedUpdateRequest(), bluetoothOutputStream);
            //wait for a response.
            incomingPacket = Envelope.deserialize(bluetoothInputStream);
            //broadcast the reception of the extended update response.
            session.broadcast(2, incomingPacket);
            // This state change happens before the producer callback, so onSuccess sees a
            // connected session.
            session.setArmbandState(ArmbandState.STATE_CONNECTED);
            //make the callback into the scheduler.
            if (updateProducer != null) updateProducer.onSuccess(this);
            //if we get an error report it.
            if (incomingPacket instanceof ErrorResponse) {
                logger.e("Got an error packet", incomingPacket.toString());
            } else if (!(incomingPacket instanceof Response)) {
                logger.e("Did not get a response packet", incomingPacket.toString());
            }
            //if we get something other than an extended update response report it.
            if (!(incomingPacket instanceof ExtendedUpdateResponse)) {
                logger.e("Did not get an ExtendedUpdateResponse", incomingPacket.toString());
            }
        } catch (IOException e) {
            logger.e(e, "IOExceptions making an ExtendedUpdateRequest");
            //callback into the scheduler notifying it of the exception.
            if (updateProducer != null) updateProducer.onFailedToRun(this);
            // Every IOException is reported with killConnection true.
            throw new CommandException("Error Communicating with the armband", true, e);
        } finally {
            // release reference to update producer
            updateProducer = null;
        }
    }

    @Override
    public void onFailed() {
        // If execute already ran, updateProducer is null and the producer is not notified a second
        // time.
        if (updateProducer != null) updateProducer.onFailedToRun(this);
        // release reference to update producer
        updateProducer = null;
    }

    /**
     * Returns whether this message is an initial extended update message.
     *
     * @return true if this is initial extended update message
     */
    public boolean isFirst() {
        return firstUpdate;
    }

    @Override
    public boolean isOkToRetry() {
        return okToRetry;
    }

    @Override
    public void setOkToRetry(boolean okToRetry) {
        this.okToRetry = okToRetry;
    }
}
