/*
 * Base app-widget provider that rebuilds RemoteViews and pushes them to every instance of the
 * concrete widget class. Data flows from onUpdate or onAuthenticationUpdate into requestData,
 * which loads goals and then requests today's dashboard data set. Broadcasts reach onReceive:
 * state changes go to onStatusUpdate, data sets to onDashboardUpdate and then the
 * onDashboardViewsUpdate hook, and today-data updates to onArmbandUpdate. onEnabled and onDisabled
 * acquire and release references on the two data managers as a pair. Subclasses supply the layout
 * and decide whether the status bar (battery, state icon and text, armband name) is drawn.
 */
package com.fennotor.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandGuiStatus;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DashboardDataManager;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DataListenerType;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.R;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.model.Goals;
import com.fennotor.android.utils.Logger;

public abstract class ArmbandWidgetProvider extends AuthenticatedWidgetProvider {

  private static final Logger logger = Logger.getInstance(ArmbandWidgetProvider.class);

  /**
   * Overwritten from getAppWidgetIds at every entry point before use, so no path depends on a
   * value left by an earlier call.
   */
  int[] appWidgetIds = null;

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    ArmbandDataManager dataManager;
    boolean isAuthen = isAuthenticated(context);

    if (isAuthen) {
      // A data fetch happens only when authenticated. The status is drawn only when authenticated
      // and a data manager exists.
      requestData(context);
    }
    dataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
    if (dataManager != null && isAuthen) {
      ArmbandStatus status = dataManager.getArmbandState();
      onStatusUpdate(context, status);
    }
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
    logger.i("--- onDisabled ---");
    // Balances the acquire in onEnabled. The platform calls onEnabled when the first instance is
    // placed and onDisabled when the last one is removed.
    ArmbandDataManager.getAppSingleton(context.getApplicationContext()).releaseReference(DataListenerType.WIDGET);
    DashboardDataManager.getInstance().releaseReference();
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    logger.i("--- onEnabled ---");
    ArmbandDataManager.getAppSingleton(context.getApplicationContext()).acquireReference(DataListenerType.WIDGET);
    DashboardDataManager.getInstance().acquireReference();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    // Actions are matched as exact strings. Any other action is handled only by super.
    if ("ARMBAND_STATE_CHANGED_ACTION".equals(intent.getAction())) {
      // A missing extra gives null, which is passed on unchanged.
      ArmbandStatus newState = (ArmbandStatus) intent.getSerializableExtra("ARMBAND_NEW_STATE_EXTRA");
      onStatusUpdate(context, newState);

    } else if ("DASHBOARD_DATASET_UPDATE_ACTION".equals(intent.getAction())) {
      DashboardDataSet dataSet = (DashboardDataSet) intent.getSerializableExtra("DATASET");
      onDashboardUpdate(context, dataSet);
    }// receiving the ARMBAND_TODAY_DATA_UPDATED_ACTION and handling it in the same way as
    // dashboard data set is handled.
    else if ("ARMBAND_TODAY_DATA_UPDATED_ACTION".equals(intent.getAction())) {
      // The intent's payload is not read; only the battery and status parts are redrawn, from the
      // data manager.
      onArmbandUpdate(context);
    }
  }

  @Override
  protected void onAuthenticationUpdate(Context context, boolean authentication) {
    // Only a change to authenticated triggers a fetch; losing authentication does nothing here.
    if (authentication) {
      requestData(context);
    }
  }

  /**
   * call to request server data if there is an open widget;
   *
   * @param context
   */
  protected void requestData(Context context) {
    appWidgetIds = getAppWidgetIds(context);
    // A null or empty id array means no instance is placed, so nothing is loaded.
    boolean hasWidgets = (null != appWidgetIds) && (appWidgetIds.length > 0);

    if (hasWidgets) {
      loadGoalsAndDashboardData(context);
    } else {
      if (logger.isDebugEnabled()) {
        logger.d("no active widgets, ignoring data request");
      }
    }
  }

  protected void loadGoalsAndDashboardData(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    CurrentGoalsDAO goalsDAO = new CurrentGoalsDAO(prefs);
    logger.d("Loading goals...");
    // Both callbacks make the same dashboard request, so today's data is fetched whether or not
    // the goals load.
    goalsDAO.load(new DataCallback<Goals>() {
      @Override
      public void onCommandError(String command, DataLoadException e) {
        logger.d("Goals failed to load.");
        DashboardDataManager.getInstance().requestDashboardDataSet(DateUtils.getToday());
      }

      @Override
      public void onCommandSuccess(String command, Goals data) {
        logger.d("Goals loaded successfully.");
        DashboardDataManager.getInstance().requestDashboardDataSet(DateUtils.getToday());
      }
    }, false, false);
  }

  protected void onArmbandUpdate(Context context) {
    logger.i("Received a dashboard update");
    if (isAuthenticated(context)) {
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

      appWidgetIds = getAppWidgetIds(context);
      boolean hasWidget = (null != appWidgetIds) && (appWidgetIds.length > 0);

      if (hasWidget) {

        RemoteViews views = getRemoteViews(context);

        onArmbandViewsUpdate(context, views);

        // updateAppWidget replaces each instance's whole RemoteViews rather than merging, so a
        // pass must set everything it wants shown.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
      }
    }
  }

  protected void onArmbandViewsUpdate(Context context, RemoteViews views) {
    if (updateStatusBar()) {
      ArmbandDataManager dataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
      // Battery comes before state on purpose. updateStatusBarState then sets the detail view's
      // visibility from the GUI status, overriding the VISIBLE set by updateBatteryLevel.
      updateBatteryLevel(views, dataManager.getArmbandBatteryLevel());
      updateStatusBarState(dataManager.getArmbandState(), views, context);
    }
  }
  
  protected void onDashboardUpdate(Context context, DashboardDataSet data) {
    logger.i("Received a dashboard update");
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    appWidgetIds = getAppWidgetIds(context);
    // Unlike onArmbandUpdate and onStatusUpdate, there is no authentication check here; views are
    // drawn whenever an instance exists.
    boolean hasWidget = (null != appWidgetIds) && (appWidgetIds.length > 0);

    if (hasWidget) {
      
      RemoteViews views = getRemoteViews(context);

      onDashboardViewsUpdate(context, data, views);

      appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

  }

  /**
   * convenient method can be overrided to update UI widget after data update.
   * @param context
   * @param data
   * @param views
   */
  protected void onDashboardViewsUpdate(Context context, DashboardDataSet data, RemoteViews views) {

    SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    boolean fennotor_server_timestamp = prefs.contains("FennoTor_Server_Timestamp_Key");

    // The server timestamp is written only once, from the first data set with a sync date; later
    // data sets never overwrite it. commit writes synchronously.
    if (!fennotor_server_timestamp && data != null && data.getSyncDate() != null) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("FennoTor_Server_Timestamp_Key", data.getSyncDate().getTime());
      editor.commit();
    }

    if (updateStatusBar()) {
      ArmbandDataManager dataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
      updateBatteryLevel(views, dataManager.getArmbandBatteryLevel());
      updateStatusBarState(dataManager.getArmbandState(), views, context);
    }
  }

  /**
   * each subclass can override to to provide custom StatusView update.
   * @param context
   * @param newState
   * @param views
   */
  protected void onStatusViewsUpdate(Context context, ArmbandStatus newState, RemoteViews views) {
  }

  /**
   * default StatusBar update includes status of armband and armbandName.
   * @param newState
   */
  protected void onStatusUpdate(Context context, ArmbandStatus newState) {

    logger.i("Received a status update");

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

    appWidgetIds = getAppWidgetIds(context);
    boolean hasWidget = (null != appWidgetIds) && (appWidgetIds.length > 0);

    // Uses the state passed in, not the manager's. The battery level is not refreshed on this
    // path.
    if (hasWidget && isAuthenticated(context)) {

      RemoteViews views = getRemoteViews(context);
      onStatusViewsUpdate(context, newState, views);
      if (updateStatusBar()) {
        updateStatusBarState(newState, views, context);
      }

      appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
    logger.i("onDeleted called!");
  }

  /**
   * this method when called updates the status bar state independent of widgetId.
   */
  private void updateStatusBarState(ArmbandStatus state, RemoteViews views, Context context) {

    ArmbandDataManager dataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
    // The name "Armband" is hidden by showing an empty string; any other name is shown as
    // returned.
    String armbandName = "Armband".equals(dataManager.getArmbandName()) ? "" : dataManager.getArmbandName();

    ArmbandGuiStatus armbandStatus = ArmbandGuiStatus.createArmbandStatus(state);

    // UI code
    views.setTextViewText(R.id.statusTextView, getArmbandStatusText(context, armbandStatus));
    views.setTextColor(R.id.statusTextView, context.getResources().getColor(armbandStatus.getTextColorId()));
    views.setImageViewResource(R.id.statusImageView, armbandStatus.getIconId());
    // Whatever updateBatteryLevel set just before, the final visibility comes from here.
    views.setViewVisibility(R.id.statusBar_statusDetail, armbandStatus.getBatteryVisibilty());
    views.setTextViewText(R.id.statusBar_armbandName, armbandName);
  }

  /**
   * This method updates the battery indicating image based on current battery level.
   */
  private void updateBatteryLevel(RemoteViews views, int batteryLevel) {
    views.setViewVisibility(R.id.statusBar_statusDetail, View.VISIBLE);
    // Calls ImageView.setImageLevel, which selects the entry of a level-list drawable for the raw
    // battery value.
    views.setInt(R.id.battery_indicator_image, "setImageLevel", batteryLevel);
  }

  /**
   * Returning true makes the dashboard, armband and status paths draw the status bar.
   */
  protected abstract boolean updateStatusBar();

  @Override
  protected abstract int getLayoutRes();

}
