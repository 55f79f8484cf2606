package com.fennotor.android.display.http;

import com.fennotor.android.display.data.DataCallback;

/**
 * Command for making an HTTP request and returning the response to its receiver.
 *
 * @param <T> the type of the response
 */
public interface HttpCommand<T> extends Runnable {
    /**
     * The receiver must be set before the command runs, because it is the one that gets the
     * response.
     */
    public void setReceiver(DataCallback<T> receiver);
    public String getCommandName();
}
