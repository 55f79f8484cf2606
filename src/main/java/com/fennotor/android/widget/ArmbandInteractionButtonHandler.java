/*
 * Drives a single TextView as a button labelled "Upload" or "Go Live", depending on the armband
 * state. The constructor registers the handler with the data manager and sets the initial label.
 * Each state change then recomputes the label and whether the button is enabled. A click disables
 * the button and starts ArmbandInterActivity with an upload or go-live action, chosen by the mode
 * cached at the last refresh. Upload waits 30 seconds after the finish time stored in the "prefs"
 * preferences, and is also blocked while uploadWait is set. finish unregisters the handler and
 * nulls the manager, so refresh() must not be called afterwards.
 */
package com.fennotor.android.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandInterActivity;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DisplayApplication;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ArmbandInteractionButtonHandler extends ArmbandDataAdapter implements View.OnClickListener {

  private ArmbandDataManager armbandDataManager;

  @Override
  public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState) {
    // Repeated notifications of the same state are ignored. The button does not re-enable by
    // itself when the cooldown or the upload wait ends; that takes a later state change or an
    // explicit refresh().
    if (oldState != newState) {
      refresh(newState);
    }
  }

  private final Context ctx;
  private final TextView armbandButton;
  private ScheduledExecutorService scheduledExecutorService;
  /**
   * Set by refresh and read by onClick, so a click acts on the mode of the last refresh.
   */
  private boolean isUploadMode = false;
  /**
   * Set by startAfterUploadWait and cleared by the task it schedules, on an executor thread.
   */
  private boolean uploadWait = false;

  public ArmbandInteractionButtonHandler(Context ctx, TextView armbandButton, ArmbandDataManager armbandDataManager) {
    super();
    this.ctx = ctx;
    this.armbandButton = armbandButton;
    this.armbandButton.setOnClickListener(this);
    this.armbandDataManager = armbandDataManager;
    this.armbandDataManager.addArmbandDataListener(this);

    // Tasks scheduled on this shared executor run off the UI thread.
    this.scheduledExecutorService = DisplayApplication.getSingleton().getScheduledExecutorService();

    refresh();
  }

  public void finish() {
    armbandDataManager.removeArmbandDataListener(this);
    armbandDataManager = null;
  }

  public void refresh() {
    refresh(armbandDataManager.getArmbandState());
  }

  protected synchronized void refresh(ArmbandStatus armbandStatus) {
    isUploadMode = isUploadMode(armbandStatus);
    // NotSetUp counts as upload mode. Because the go-live check runs only outside upload mode, Go
    // Live can be enabled only in the None state.
    armbandButton.setText(isUploadMode ? "Upload" : "Go Live");

    if (isUploadMode) {
      // upload button stays un-clickable within 30 seconds of the last upload and during the upload wait
      armbandButton.setEnabled(isUploadEnabled(armbandStatus));
    } else {
      armbandButton.setEnabled(isGoLiveEnabled(armbandStatus));
    }
  }

  private boolean isGoLiveEnabled(ArmbandStatus armbandStatus) {
    boolean result = false;
    // Switching on a null state throws NullPointerException.
    switch (armbandStatus) {
      case NotSetUp:
      case None:
        result = true;
        break;
      default:
        result = false;
    }

    return result;
  }

  protected boolean isUploadMode(ArmbandStatus armbandStatus) {

    boolean result = false;
    switch (armbandStatus) {
      case NotSetUp:
      case OffBody:
      case Connected:
      case Communicating:
        result = true;
        break;
      default:
        result = false;
    }

    return result;
  }

  protected boolean isUploadEnabled(ArmbandStatus armbandStatus) {
    boolean isUploadEnabled = false;

    SharedPreferences prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    // When no upload has been recorded, the default -2 makes the check now > 29998, which is true
    // for any real clock. After an upload that finishes at time T, the button stays disabled until
    // now > T + 30000 ms.
    long lastUploadTimeStampForCurrentUser = prefs.getLong("lastUploadFinishedTimestamp", -2);
    // We wait 30 Sec from last upload before upload
    boolean isTimeInterval = (System.currentTimeMillis() > (lastUploadTimeStampForCurrentUser + 30000));
    isUploadEnabled = isTimeInterval && !uploadWait;
    // Any state outside these four forces false regardless of timing. This list matches
    // isUploadMode.
    switch (armbandStatus) {
      case NotSetUp:
      case OffBody:
      case Connected:
      case Communicating:
        break;
      default:
        isUploadEnabled = false;
    }
    return isUploadEnabled;
  }

  @Override
  public synchronized void onClick(View view) {
    if (armbandButton.isEnabled()) {
      // Disabling the button before launching blocks a second tap from starting another activity.
      // Only a later refresh re-enables it.
      armbandButton.setEnabled(false);

      if (isUploadMode) {
        Intent intent = new Intent(ctx, ArmbandInterActivity.class);
        intent.setAction("com.fennotor.android.display.ArmbandInterActivity.UPLOAD_DATA_ACTION");
        ctx.startActivity(intent);
      } else {
        Intent intent = new Intent(ctx, ArmbandInterActivity.class);
        intent.setAction("com.fennotor.android.display.ArmbandInterActivity.GO_LIVE_ACTION");
        ctx.startActivity(intent);
      }
    }
  }

  public void startAfterUploadWait() {
    uploadWait = true;
    // Each call schedules its own clear. If it is called twice, the earlier task clears the flag
    // before the later wait has run its two minutes.
    scheduledExecutorService.schedule(new Runnable() {
      @Override
      public void run() {
        endAfterUploadWait();
      }
    }, 2, TimeUnit.MINUTES);
  }

  public void endAfterUploadWait() {
    uploadWait = false;
  }
}
