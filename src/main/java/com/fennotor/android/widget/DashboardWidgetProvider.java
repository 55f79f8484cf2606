/*
 * Refreshes and draws a dashboard widget on top of ArmbandWidgetProvider. A nutrition-update
 * broadcast starts a data request when a token is stored in the "prefs" preferences. requestData
 * refreshes the user preferences first and then always hands over to the parent's request. When
 * the parent reports a dashboard data set, onDashboardViewsUpdate fills the widget_dashboard views
 * with today's burn, consumption, balance, steps and activity minutes. It uses the cached
 * preferences from the same "prefs" store to pick the energy unit labels and whether a balance is
 * shown.
 */
package com.fennotor.android.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.fennotor.android.display.DashboardData;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.R;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.model.PreferenceType;
import com.fennotor.android.display.data.model.Preferences;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.Logger;

public class DashboardWidgetProvider extends ArmbandWidgetProvider {

    private static final Logger logger = Logger.getInstance(DashboardWidgetProvider.class);

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        // Every intent goes to the parent first, so the parent's own actions are handled before
        // the nutrition action is checked here.
        super.onReceive(ctx, intent);
        if ("com.fennotor.android.NUTRITION_UPDATE".equals(intent.getAction())) {
            if (logger.isDebugEnabled()) {
                logger.d("onReceive" + intent);
            }
            // isAuthenticated only tests whether a token string is stored in "prefs"; without one,
            // the nutrition update is logged and dropped.
            if (isAuthenticated(ctx)) {
                requestData(ctx);
            } else {
                logger.w("Nutrition update received while widget was not authenticated");
            }
        }
    }

    @Override
    protected void requestData(final Context ctx) {
        PreferencesDAO prefDao = new PreferencesDAO(getSharedPrefs(ctx));
        // Refresh the preferences first, then request the dashboard data either way
        DataCallback<Preferences> dc = new DataCallback<Preferences>() {
            public void onCommandError(String commandName, DataLoadException dle) {
                DashboardWidgetProvider.super.requestData(ctx);
            }

            public void onCommandSuccess(String commandName, Preferences data) {
                DashboardWidgetProvider.super.requestData(ctx);
            }
        };
        prefDao.load(dc, false, false);
    }

    @Override
    protected void onDashboardViewsUpdate(Context context, DashboardDataSet dds, RemoteViews views) {
        super.onDashboardViewsUpdate(context, dds, views);
        final PreferencesDAO preferencesDAO = new PreferencesDAO(context.getSharedPreferences("prefs", Context.MODE_PRIVATE));
        // These defaults hold if the cache load throws: labels use the non-joule strings and the
        // method stays LOG_MEALS, so a balance is still computed.
        Preferences userPrefs = null;
        boolean isJoules = false;
        PreferenceType.ConsumptionMethod consumptionMethod = PreferenceType.ConsumptionMethod.LOG_MEALS;

        try {
        	userPrefs = preferencesDAO.loadFromCache();
        	isJoules = userPrefs.getEnergyInJoules();
        	consumptionMethod = userPrefs.getConsumptionMethod();
        } catch (DataLoadException e) {
        	logger.w(e, "Could not load user preferences");
        	isJoules = false;
        }
        logger.d("onDashboardViewUpdate called!!!");
        // Only a data set dated today changes the views; for any other date they keep what the
        // parent set.
        if (DateUtils.getToday().equals(dds.getCanonicalDate())) {
            logger.d("Updating views");
            // Burn is cut to a whole number before conversion and consumption is not, and both
            // converted values are then rounded to the nearest integer.
            int actualBurn = (int) Math.round(UserUtil.convertEnergy(Integer.valueOf((int) dds.getActualValue(DashboardDataType.BURN))));

            int actualConsumption = (int) Math.round(UserUtil.convertEnergy(Double.valueOf(dds.getActualValue(DashboardDataType.CONSUME))));

            // Unlike the other values, the balance is truncated by the int cast rather than
            // rounded, so a converted -0.6 becomes 0 and selects the zero label.
            int actualDeficit = 0;
            // Assessment users keep a balance of 0 and get a consumption of 0.
            if ( consumptionMethod != PreferenceType.ConsumptionMethod.ASSESSMENT ) {
                actualDeficit = (int) UserUtil.convertEnergy(dds.getActualValue(DashboardDataType.BALANCE));
                if (dds.getSource(DashboardDataType.BALANCE).equals(DashboardData.Source.UNKNOWN)) {
                    actualDeficit = 0;
                }
            } else { //We don't show actual consumption or balance for assessment users
                actualConsumption = 0;
            }
            
            // An UNKNOWN consumption source forces 0 whatever the consumption method.
            if (dds.getSource(DashboardDataType.CONSUME).equals(DashboardData.Source.UNKNOWN)) {
                actualConsumption = 0;
            }

            views.setTextViewText(R.id.ValueTextView00, Integer.toString(actualBurn));
            views.setTextViewText(R.id.ValueTextView01, Integer.toString(actualConsumption));
            views.setTextViewText(R.id.ValueTextView12, Integer.toString((int) dds.getActualValue(DashboardDataType.STEPS)));
            
            views.setTextViewText(R.id.ValueTextView10, DisplayUtils.minutesToHoursAndMinutes(Math.abs((int) dds.getActualValue(DashboardDataType.MODERATE))));
            views.setTextViewText(R.id.ValueTextView11, DisplayUtils.minutesToHoursAndMinutes(Math.abs((int) dds.getActualValue(DashboardDataType.VIGOROUS))));
            // Only the size of the balance is shown; its sign is carried by the color, label and
            // trend icon set below.
            views.setTextViewText(R.id.ValueTextView02, Integer.toString(Math.abs(actualDeficit)));

            int foreground = context.getResources().getColor(R.color.widget_foreground);
            int foregroundAlert = context.getResources().getColor(R.color.widget_foreground_alert);

            // Values that miss their target get the alert color
            if (dds.getActualValue(DashboardDataType.BURN) < dds.getTargetValue(DashboardDataType.BURN)) {
                views.setTextColor(R.id.ValueTextView00, foregroundAlert);
            } else {
                views.setTextColor(R.id.ValueTextView00, foreground);
            }

            if (dds.getActualValue(DashboardDataType.MODERATE) < dds.getTargetValue(DashboardDataType.MODERATE)) {
                views.setTextColor(R.id.ValueTextView10, foregroundAlert);
            } else {
                views.setTextColor(R.id.ValueTextView10, foreground);
            }

            if (dds.getActualValue(DashboardDataType.VIGOROUS) < dds.getTargetValue(DashboardDataType.VIGOROUS)) {
                views.setTextColor(R.id.ValueTextView11, foregroundAlert);
            } else {
                views.setTextColor(R.id.ValueTextView11, foreground);
            }

            if (dds.getActualValue(DashboardDataType.STEPS) < dds.getTargetValue(DashboardDataType.STEPS)) {
                views.setTextColor(R.id.ValueTextView12, foregroundAlert);
            } else {
                views.setTextColor(R.id.ValueTextView12, foreground);
            }

            // Consumption is the reverse case: it alerts when above its target.
            if (dds.getActualValue(DashboardDataType.CONSUME) > dds.getTargetValue(DashboardDataType.CONSUME)) {
                views.setTextColor(R.id.ValueTextView01, foregroundAlert);
            } else {
                views.setTextColor(R.id.ValueTextView01, foreground);
            }

            // A negative balance means a surplus. For example, a balance of -250 shows "250" in
            // the alert color with the surplus label and icon.
            if (actualDeficit < 0) {
                views.setTextColor(R.id.ValueTextView02, foregroundAlert);
                if ( isJoules ) {
                	views.setTextViewText(R.id.LabelTextView02, context.getResources().getString(R.string.dashboard_balance_surplus_joules));
                } else {
                	views.setTextViewText(R.id.LabelTextView02, context.getResources().getString(R.string.dashboard_balance_surplus));
                }
                
                views.setImageViewResource(R.id.ImageView02, R.drawable.ic_trend_surplus);
                views.setViewVisibility(R.id.ImageView02, View.VISIBLE);
            } else if (actualDeficit > 0) {
                views.setTextColor(R.id.ValueTextView02, foreground);
                if ( isJoules ) {
                	views.setTextViewText(R.id.LabelTextView02, context.getResources().getString(R.string.dashboard_balance_deficit_joules));
                } else {
                	views.setTextViewText(R.id.LabelTextView02, context.getResources().getString(R.string.dashboard_balance_deficit));
                }
                views.setImageViewResource(R.id.ImageView02, R.drawable.ic_trend_deficit);
                views.setViewVisibility(R.id.ImageView02, View.VISIBLE);
            } else {
                views.setTextColor(R.id.ValueTextView02, foreground);
                if ( isJoules ) {
                	views.setTextViewText(R.id.LabelTextView02, context.getResources().getString(R.string.dashboard_balance_zero_joules));
                } else {
                	views.setTextViewText(R.id.LabelTextView02, context.getResources().getString(R.string.dashboard_balance_zero));
                }
                // INVISIBLE hides the trend icon when the balance is zero but keeps its space in
                // the layout.
                views.setViewVisibility(R.id.ImageView02, View.INVISIBLE);
            }
        }
    }

    @Override
    protected boolean updateStatusBar() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.widget_dashboard;
    }
}
