package com.fennotor.android.display;

import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

/**
 * Told by the ArmbandDataManager of the armband service, its state and its live values.
 */
public interface ArmbandDataListener {

    void armbandServiceReady(ArmbandDataManager dataManager);

    void armbandServiceGone();

    /**
     * Carries the live values. Today and yesterday each have their own callback.
     */
    void armbandDataUpdated(DashboardDataSet data, ArmbandDataManager.UpdateSource source);

    void armbandTodayDataUpdated(DashboardDataSet data, ArmbandDataManager.UpdateSource source);

    void armbandYesterdayDataUpdated(DashboardDataSet data, ArmbandDataManager.UpdateSource source);

    /**
     * Both arguments are the app's ArmbandStatus, not the session's ArmbandState codes.
     */
    void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState);

    void armbandError(UpdateErrorResponse response);
}
