/*
 * Gives every ArmbandDataListener callback an empty body. Subclasses override only the events they
 * need; ArmbandInteractionButtonHandler overrides just armbandStateChanged.
 */
package com.fennotor.android.widget;

import com.fennotor.android.display.ArmbandDataListener;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

public class ArmbandDataAdapter implements ArmbandDataListener {

  @Override
  public void armbandServiceReady(ArmbandDataManager dataManager) {
  }

  @Override
  public void armbandServiceGone() {
  }

  /**
   * Any event a subclass does not override is dropped silently.
   */
  @Override
  public void armbandDataUpdated(DashboardDataSet data, ArmbandDataManager.UpdateSource source) {
  }

  @Override
  public void armbandTodayDataUpdated(DashboardDataSet data, ArmbandDataManager.UpdateSource source) {
  }

  @Override
  public void armbandYesterdayDataUpdated(DashboardDataSet data, ArmbandDataManager.UpdateSource source) {
  }

  @Override
  public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState) {
  }

  @Override
  public void armbandError(UpdateErrorResponse response) {
  }

}
