/*
 * Turns the asynchronous HttpManager into a blocking call. upload builds an
 * ArmbandDataUploadCommand, registers itself as its receiver, submits it and waits on lock.
 * onCommandSuccess or onCommandError then records the outcome in response and done and notifies.
 * Each upload resets that shared state first. Every failure path (an error callback, a null
 * success body, a timeout or an exception) sends a failure broadcast and makes upload return null.
 */
package com.fennotor.android.display.http;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.fennotor.android.bluetooth.IUploader;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.utils.Logger;

import java.util.Map;

/**
 * Uploads armband data by submitting an upload command to the {@link HttpManager} and waiting for its response.
 * A failure is broadcast to the application.
 */
public class ArmbandDataUploader implements IUploader, DataCallback<String> {
    
    private final static Logger LOGGER = Logger.getInstance(ArmbandDataUploader.class);
    
    /** The maximum amount of time that we will wait for an upload to complete. */
    private static final long MAX_WAIT_TIME = 1000l * 60l * 10l + 10000l;
    
    private final Context ctx;
    private final String uploadUrl;
    private final HttpManager httpManager;
    /**
     * Monitor shared by the thread waiting in upload and by whichever callback wakes it.
     */
    private final Object lock = new Object();
    private String response;
    /**
     * Set by either callback so that a notified wake-up can be told apart from a wait that simply
     * ran out of time.
     */
    private boolean done;
    
    public ArmbandDataUploader(final Context ctx, final String uploadUrl, final HttpManager httpManager) {
        this.ctx = ctx;
        this.uploadUrl = uploadUrl;
        this.httpManager = httpManager;
    }
    
    @Override
    public String upload(final byte[] data, final Map headers) throws RemoteException {
        LOGGER.d("The uploader is submitting an upload request to the HttpManager.");
        final ArmbandDataUploadCommand command = new ArmbandDataUploadCommand(uploadUrl, data, headers);
        command.setReceiver(this);
        
        try {
            synchronized (lock) {
                response = null;
                done = false;
                // Submitting while holding lock means a callback that fires before wait is reached
                // blocks on lock until wait releases it, so its notify is not lost.
                httpManager.submit(command);
                
                // Waits at most 610000 ms, ten minutes plus ten seconds, which is the upload
                // command's socket timeout plus its connect timeout.
                lock.wait(MAX_WAIT_TIME);
                // Checking response alone would not show completion, because an error callback
                // leaves it null.
                if (!done) {
                    LOGGER.e("Upload failed: no response within the maximum wait time.");
                    broadcastFailure();
                    return null;
                }
                LOGGER.d("Upload response received, finished waiting.");                
            }
            
            return response;
        } catch (final Exception e) {
            // Catches exceptions thrown by submit and an interrupted wait.
            onUploadFailed(e);
            return null;
        }
    }

    @Override
    public void onCommandError(final String name, final DataLoadException error) {
        LOGGER.d("The upload command failed with error response code = " + error.getResponseCode());
        LOGGER.e(String.format("Upload response returned an error: %s (%d)", error.getMessage(), error.getResponseCode()));
        onUploadFailed(error);
        done = true;
        
        synchronized (lock) {
            lock.notify();
        }
    }
    
    @Override
    public void onCommandSuccess(final String name, final String data) {
        response = data;
        done = true;
        
        // A null body still sets done, so upload returns null without broadcasting a second time.
        if (response == null) {
            LOGGER.e("Upload failed: no response received from the server.");
            broadcastFailure();
        }
        
        synchronized (lock) {
            lock.notify();
        }
    }

    private void onUploadFailed(final Exception e) {
        LOGGER.e(e, "Upload failed");
        broadcastFailure();
    }

    private void broadcastFailure() {
        ctx.sendBroadcast(new Intent("BLUETOOTH_SERVICE_UPLOAD_FAIL"));
    }
    
    @Override
    public IBinder asBinder() {
        return null;
    }
}
