/*
 * The five callbacks a dashboard data source calls with merged, Bluetooth and HTTP data sets, or
 * with an error from either channel.
 */
package com.fennotor.android.display;

import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

public interface DashboardDataListener {
    public void dataUpdated(DashboardDataSet dataSet);
    public void bluetoothDataUpdated(DashboardDataSet dataSet);
    public void httpDataUpdated(DashboardDataSet dataSet);
    public void bluetoothError(UpdateErrorResponse errorResponse);
    public void httpError(String dataSetId, DataLoadException e);
}
