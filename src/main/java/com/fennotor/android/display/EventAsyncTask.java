package com.fennotor.android.display;

import android.os.AsyncTask;

public abstract class EventAsyncTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {
	
    /**
     * The listener is optional. When it is null, the start and finish callbacks are skipped.
     */
    private AsyncTaskListener listener;

    /**
     * Action done before the asynchronous blocking work to be executed
     * in the ThreadPool starts.
     */
    @Override
    protected void onPreExecute() {
    	if(listener != null) {
    		listener.onStart(this);
    	}
    }
    
    /**
     * Action done after the blocking work in ThreadPool is finished
     */
    @Override
    protected void onPostExecute(T3 result) {
    	if(listener != null) {
    		// This runs only when the task finishes normally, so a cancelled task never reports
    		// onFinished.
    		listener.onFinished(this);
    	}
    }

    public void setListener(AsyncTaskListener listener) {
        this.listener = listener;
    }

}
