package com.fennotor.android.display;

/**
 * Told when an EventAsyncTask starts and when it finishes.
 */
public interface AsyncTaskListener {

    /**
     * The task is typed with wildcards, so one listener serves tasks of any parameter types.
     */
    void onStart(EventAsyncTask<?, ?, ?> task);

    void onFinished(EventAsyncTask<?, ?, ?> task);
}
