/*
 * Shows a spinner with a text label for either an upload or an armband reset; both views start
 * hidden. The data manager comes from the application context. While the window is visible the
 * view listens for armband state changes and caches the latest state. showArmbandReset uses that
 * cached state to decide whether to show or hide. A change to Connected hides the spinner unless
 * the manager reports an upload still running.
 */
package com.fennotor.android.display.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennotor.android.display.ArmbandDataListener;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

public class UploadProgressView extends FrameLayout implements ArmbandDataListener {
    
    private ProgressBar progressSpinner;
    private TextView progressSpinnerTextView;
    private ArmbandDataManager dataManager = null;
    /**
     * Starting at None means showArmbandReset hides rather than shows until a state change has
     * been received.
     */
    private ArmbandStatus armbandState = ArmbandStatus.None;
    
    public UploadProgressView(Context context) {
        super(context);
        init();
    }
    
    public UploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.upload_progress, this);
        
        progressSpinner = (ProgressBar) findViewById(R.id.progress_spinner);
        progressSpinnerTextView = (TextView) findViewById(R.id.progress_spinner_textview);
        progressSpinnerTextView.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.GONE);

        // onWindowVisibilityChanged and armbandStateChanged use dataManager without a null check,
        // so they rely on this branch having set it.
        Context context = getContext().getApplicationContext();
        // The data manager comes from the application, whichever context the view was inflated with.
        if (context instanceof DisplayApplication) {
            DisplayApplication app = (DisplayApplication) context;
            dataManager = app.getArmbandDataManager();
        }
    }
    
    /**
     * No armband state is consulted here. The spinner stays up until hideProgress, or a change to
     * Connected while no upload is running.
     */
    public void showUpload() {
        progressSpinner.setVisibility(View.VISIBLE);
        progressSpinnerTextView.setText(R.string.progress_spinner_text_upload);
        progressSpinnerTextView.setVisibility(View.VISIBLE);
    }
    
    public void showArmbandReset() {
        // In these three states a reset spinner is not shown, for example with the initial None
        // state. Any other state shows the armband text and spinner.
        if (armbandState == ArmbandStatus.None || armbandState == ArmbandStatus.NotSetUp
                || armbandState == ArmbandStatus.Waiting) {
            hideProgress();
        }
        else {
            progressSpinnerTextView.setText(R.string.progress_spinner_text_armband);
            progressSpinner.setVisibility(View.VISIBLE);
            progressSpinnerTextView.setVisibility(View.VISIBLE);
        }
    }
    
    public void hideProgress() {
        progressSpinnerTextView.setVisibility(View.GONE);
        progressSpinner.setVisibility(View.GONE);
    }
    
    @Override
    public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState) {
        this.armbandState = newState;
        // Only a change to Connected can hide the spinner, and only when no upload is in progress;
        // other states leave it as it is.
        if (newState == ArmbandStatus.Connected) {
            if (!dataManager.isUploading()) {
                hideProgress();
            }
        }
    }
    
    /**
     * Changes that happen while the window is hidden are not received, so armbandState may lag
     * behind until the next change after the view is shown again.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            dataManager.addArmbandDataListener(this);
        }
        else {
            dataManager.removeArmbandDataListener(this);
        }
    }
    
    /**
     * Data, error and service callbacks are not used by this view.
     */
    @Override
    public void armbandDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source) {}
    
    @Override
    public void armbandYesterdayDataUpdated(DashboardDataSet dashboardDataSet, ArmbandDataManager.UpdateSource updateSource) {}
    
    @Override
    public void armbandTodayDataUpdated(DashboardDataSet dashboardDataSet, ArmbandDataManager.UpdateSource updateSource) {}
    
    @Override
    public void armbandError(UpdateErrorResponse response) {}
    
    @Override
    public void armbandServiceReady(ArmbandDataManager dataManager) {}
    
    @Override
    public void armbandServiceGone() {}
    
}
