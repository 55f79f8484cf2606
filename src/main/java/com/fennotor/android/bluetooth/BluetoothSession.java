/*
 * Owns one armband connection. connect runs a BTCommandConsumer on a single-thread executor that
 * drains a bounded command queue, and shutdown stops it with a shutdown command, a timed wait,
 * then a forced stop. Every connect hands out the same queue instance, which triggerUpload and the
 * update producer also feed. Armband state lives in an atomic reference, and each real change is
 * posted to the handler as message 1; other events go through broadcast. Serial number, firmware
 * version and the disconnecting flag are plain fields set through setters and read by the service.
 */
package com.fennotor.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.fennotor.android.bluetooth.command.BluetoothCommand;
import com.fennotor.android.bluetooth.command.ShutdownCommand;
import com.fennotor.android.bluetooth.command.UploadCommand;
import com.fennotor.android.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages the connection to the FennoTor armband. Commands are queued
 * and executed by a BTCommandConsumer running on a single-thread executor;
 * state changes are reported through the given Handler.
 */
public class BluetoothSession {
    private static final Logger logger = Logger.getInstance(BluetoothSession.class);

    /**
     * Used for each of the two waits in shutdown, so a stuck consumer can hold shutdown for about
     * a minute.
     */
    private static final long SHUTDOWN_TIMEOUT_SEC = 30;

    private final Handler handler;
    private final BluetoothAdapter bluetoothAdapter;
    private BTCommandConsumer consumer;
    private ExecutorService executorService;
    private boolean disconnecting;

    /**
     * Capacity four: add throws IllegalStateException and offer returns false once it is full.
     */
    private final BlockingQueue<BluetoothCommand> commandQueue = new LinkedBlockingQueue<BluetoothCommand>(4);
    /**
     * Atomic so that writes from the consumer thread are seen by IPC reads of getConnectedState.
     */
    private AtomicReference<ArmbandState> armbandState = new AtomicReference<ArmbandState>(ArmbandState.STATE_NONE);

    private String armbandSerialNumber;
	private String armbandFirmwareVersion;

    public BluetoothSession(Handler handler, BluetoothAdapter bluetoothAdapter) {
        this.handler = handler;
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public boolean isRunning() {
        if (consumer != null) {
            logger.d("Checking if running Consumer: " , consumer.toString());
        }
        // False until connect has created a consumer.
        return consumer != null && consumer.isRunning();
    }

    /**
     * Creates the executor lazily. A consumer already monitoring this armband is kept and the
     * queue returned; a consumer for another armband is shut down first, while this lock is held.
     */
    public synchronized BlockingQueue<BluetoothCommand> connect(BluetoothDevice armband) {

        logger.d("Starting up the BTCommandConsumer");
        
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        if (consumer != null) {
            if (consumer.isMonitoring(armband)) {
                logger.d("BTCommandConsumer already found  for device:", armband.getAddress());
                return commandQueue;
            } else {
                shutdown();
            }
        }
        logger.d("Creating a new BTCommandConsumer for device:", armband.getAddress());
        consumer = new BTCommandConsumer(this, armband, commandQueue, bluetoothAdapter);
        executorService.submit(consumer);
        return commandQueue;
    }

    public void shutdown() {
    	// Does nothing before the first connect. Afterwards it replaces the executor and empties
    	// the queue, so a later connect submits to a fresh executor; the consumer field keeps the
    	// old consumer until connect replaces it.
    	if (executorService != null) {
    		logger.d("Shutting down a BTCommandConsumer");
    		
    		try {
				// add, not put, so a full queue cannot block here; the executor shutdown below
				// goes ahead either way.
				commandQueue.add(ShutdownCommand.instance());
			} catch (IllegalStateException e) {
				logger.w(e, "Queue is full, can't shutdown gracefully.");
			}

    		if(!executorService.isShutdown()) {
    			executorService.shutdown();
    		}
    		try {
    			// The first wait lets the consumer finish after taking the shutdown command.
    			// Otherwise it is interrupted, its connection is closed, and there is one more
    			// wait.
    			if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
    				executorService.shutdownNow();
    				consumer.shutdownConnection();
    				if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
    					logger.e("Pool did not terminate");
    				}
    			}
    		} catch (InterruptedException ie) {
    			// (Re-)Cancel if current thread also interrupted
    			executorService.shutdownNow();
    			consumer.shutdownConnection();

    			// Preserve interrupt status
    			Thread.currentThread().interrupt();
    		}			
    		executorService = Executors.newSingleThreadExecutor() ;
    		// Drops leftover commands, including the shutdown command if it was never taken.
    		commandQueue.clear();
    	}
    }

	public void setArmbandState(ArmbandState state) {
        ArmbandState currentState = armbandState.get();
        // A repeat of the current state is dropped. For example, NONE followed by DISCONNECTING
        // keeps NONE and posts nothing, while any other current state followed by DISCONNECTING is
        // replaced and posted.
        if (   currentState == state
               || (   state == ArmbandState.STATE_DISCONNECTING
                      && (   currentState == ArmbandState.STATE_NONE
                             || currentState == ArmbandState.STATE_OFFBODY))) { // "DISCONNECTING" does not overwrite
    		                                                                    // the NONE and OFFBODY states
            // NO-OP
        } else {
            logger.reportMessage(handler, "Armband State update " + state + " -> " + armbandState);
            armbandState.set(state);
            // Message what 1 carries the state's code as arg1; arg2 is -1.
            handler.obtainMessage(1, state.getCode(), -1).sendToTarget();
        }
	}

	public void broadcast(final int type, final Object payload) {        
        handler.obtainMessage(type, payload).sendToTarget();
    }

	public void broadcast(final int type) {        
        handler.obtainMessage(type).sendToTarget();
    }

	public void triggerUpload(boolean clearArmbandOnSuccess, IUploader callback) 
	{
		// Clearing first frees a slot for the upload. offer returns false without an error if the
		// queue has filled again in between.
		commandQueue.clear();
		commandQueue.offer(new UploadCommand(clearArmbandOnSuccess, callback));
	}

	public ArmbandState getConnectedState() {
		return armbandState.get();
	}

	public String getArmbandSerialNumber() {
		return armbandSerialNumber;
	}
	
	void setArmbandSerialNumber(String armbandSerialNumber) {
		this.armbandSerialNumber = armbandSerialNumber;
	}

	public String getArmbandFirmwareVersion() {
		return armbandFirmwareVersion;
	}

	void setArmbandFirmwareVersion(String armbandFirmwareVersion) {
		this.armbandFirmwareVersion = armbandFirmwareVersion;
	}

	public void setUpdateProducer(UpdateProducer updateProducer) {
		// Needs a consumer, so it must be called after connect.
		consumer.setUpdateProducer(updateProducer);
	}

	public boolean isDisconnecting() {
		return disconnecting ;
	}
	
	public void setDisconnecting(boolean disconnecting) {
		this.disconnecting = disconnecting ;
		}
}
