/*
 * Shows today's energy intake against a target on every placed nutrition widget, with a gauge
 * image picked from the share of the target still left. Refreshes take two routes. A dashboard
 * data-set broadcast carrying a day's figures is drawn directly when it is for today. An update
 * request, a system onUpdate or a login first loads preferences and then starts UpdateService,
 * which fetches today's summary over HttpManager, loads the saved goals, draws the result or an
 * error layout, and stops itself. Both routes end in the shared static updateWidgets, which also
 * sets a tap to open LaunchActivity.
 */
package com.fennotor.android.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.display.account.LaunchActivity;
import com.fennotor.android.display.api.SummaryData;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.model.Goals;
import com.fennotor.android.display.data.model.Preferences;
import com.fennotor.android.display.http.DashboardCommand;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.Logger;

/**
 * Widget for displaying nutrition information
 * 
 */
public class NutritionWidgetProvider extends AuthenticatedWidgetProvider
{
    private final static Logger logger = Logger.getInstance(NutritionWidgetProvider.class);

    /**
     * Draws the consumed and remaining values into one RemoteViews and pushes it to all instances,
     * and does nothing when no widget is placed. Both callers pass values already converted by
     * UserUtil.convertEnergy.
     */
    private static void onWidgetUpdate(Context context, double consumed, double target)
    {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        ComponentName componentName = new ComponentName(context, NutritionWidgetProvider.class);

        int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);

        if (appWidgetIds != null && appWidgetIds.length > 0)
        {
            logger.d("showing nutrition info");
            
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nutrition);

            // Both values are rounded before display and before the subtraction, so the remaining
            // figure matches the two shown numbers: consumed 1499.6 and target 2000.4 show 1500
            // consumed and 500 remaining. Math.round on a double yields a long, so remaining
            // always holds a whole number.
            remoteViews.setTextViewText(R.id.consumedValue, Integer.toString((int)Math.round(consumed)));
            double remaining = Math.round(target) - Math.round(consumed);
            // Only the magnitude is shown, and the label set below says whether it is remaining or
            // over; consuming 2100 of 2000 shows 100.
            remoteViews.setTextViewText(R.id.consumedRemaining, Integer.toString((int)Math.abs(remaining)));
            
            // Over the target gets the over label, the over-consume colour and the same image as
            // the lowest remaining band.
            if (remaining < 0)
            {
                remoteViews.setTextViewText(R.id.remainingLabel, context.getResources().getString(R.string.consume_over));
                remoteViews.setTextColor(R.id.consumedRemaining, context.getResources().getColor(R.color.dashboard_over_consume));
                remoteViews.setImageViewResource(R.id.nutritionImage, R.drawable.nutrition_08);
            }
            else 
            {
                remoteViews.setTextViewText(R.id.remainingLabel, context.getResources().getString(R.string.consume_remaining));
                remoteViews.setTextColor(R.id.consumedRemaining, context.getResources().getColor(R.color.widget_foreground));
                
                int imageResource = 0;
                // The share of the target left picks one of eight images in steps of one eighth,
                // from nutrition_01 for the most left down to nutrition_08 for the least. With
                // target 2000 and consumed 1500, remaining is 500 and the share is 0.25; that
                // fails the < .25 test and passes < .375, giving nutrition_06. Exactly on target
                // gives 0 and nutrition_08, and a share of 0.875 or more gives nutrition_01.
                double pctRemaining = remaining/target;
                if (pctRemaining < .125) {
                    imageResource = R.drawable.nutrition_08;
                } else if (pctRemaining < .25) {
                    imageResource = R.drawable.nutrition_07;
                } else if (pctRemaining < .375) {
                    imageResource = R.drawable.nutrition_06;
                } else if (pctRemaining < .50) {
                    imageResource = R.drawable.nutrition_05;
                } else if (pctRemaining < .625) {
                    imageResource = R.drawable.nutrition_04;
                } else if (pctRemaining < .75) {
                    imageResource = R.drawable.nutrition_03;
                } else if (pctRemaining < .875) {
                    imageResource = R.drawable.nutrition_02;
                } else {
                    imageResource = R.drawable.nutrition_01;
                }

                remoteViews.setImageViewResource(R.id.nutritionImage, imageResource);
            }

            updateWidgets(context, widgetManager, appWidgetIds, remoteViews);
        }
    }
    
    /**
     * Shared by the normal and the error paths: it attaches the tap action to the root view and
     * sends the same views to each widget id. Request code 0 with FLAG_UPDATE_CURRENT makes every
     * call reuse one PendingIntent and refresh its extras rather than create another.
     */
    private static void updateWidgets(Context context, AppWidgetManager widgetManager, int[] appWidgetIds, RemoteViews remoteViews)
    {
        // An explicit MAIN/LAUNCHER intent, so a tap opens LaunchActivity as if it had been
        // started from the home screen.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context, LaunchActivity.class));

        PendingIntent op = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_root, op);
        
        for (int appWidgetId : appWidgetIds)
        {
            widgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
            
    /**
     * Two custom actions are handled here, and every other action, including the standard widget
     * broadcasts, goes to the base class. Both custom paths are dropped with a warning while
     * isAuthenticated is false, so neither of them refreshes a logged-out widget.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if ("com.fennotor.android.NUTRITION_UPDATE".equals(intent.getAction()))
        {
            if (logger.isDebugEnabled())
            {
                logger.d("onReceive" + intent);
            }
            
            if (isAuthenticated(context))
            {
                startUpdateService(context);
            }
            else
            {
                logger.w("Nutrition update received while widget was not authenticated");
            }
        }
        else if ("DASHBOARD_DATASET_UPDATE_ACTION".equals(intent.getAction()))
        {
            if (logger.isDebugEnabled())
            {
                logger.d("onReceive" + intent);
            }
            
            if (isAuthenticated(context))
            {
                // The data set travels as a Serializable extra under the key DATASET and is drawn
                // only if it is dated today (see onDashboardUpdate).
                DashboardDataSet dataSet = (DashboardDataSet) intent.getSerializableExtra("DATASET");
                onDashboardUpdate(context, dataSet);
            }
            else
            {
                logger.w("Dashboard data update received while widget was not authenticated");
            }
        }
        else
        {
            super.onReceive(context, intent);
        }

    }
    
    /**
     * The base implementation runs before the fetch starts, and the fetch is skipped entirely
     * while not authenticated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
        logger.d("onUpdate");
        if (isAuthenticated(context))
        {
            startUpdateService(context);
        }
    }
    
    /**
     * A change to authenticated starts an immediate fetch; a change to unauthenticated leaves the
     * widgets as they are.
     */
    @Override
    protected void onAuthenticationUpdate(Context context, boolean authenticated)
    {
        if (authenticated)
        {
            startUpdateService(context);
        }
    }
    
    @Override
    protected int getLayoutRes()
    {
        return R.layout.widget_nutrition;
    }
    
    /**
     * Starts UpdateService only when at least one nutrition widget is placed. Preferences are
     * loaded first, and the service starts from either callback, so it runs after the load attempt
     * whether the load succeeded or failed; the loaded Preferences object is not read here.
     */
    private void startUpdateService(final Context context)
    {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

        ComponentName componentName = new ComponentName(context, NutritionWidgetProvider.class);

        int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);


        if (appWidgetIds != null && appWidgetIds.length > 0)
        {
            logger.d("starting nutrition widget update service - loading preferences first.");
            
            PreferencesDAO dao = new PreferencesDAO(getSharedPrefs(context));
            dao.load(new DataCallback<Preferences>() {
                @Override
                public void onCommandError(String uri, DataLoadException e)
                {
                    context.startService(new Intent(context, UpdateService.class));
                }

                @Override
                public void onCommandSuccess(String uri, Preferences data)
                {
                    context.startService(new Intent(context, UpdateService.class));
                }
            }, false, false);

        }
        else
        {
            logger.d("no widgets available, update service not started");
        }
    }
    
    /**
     * The broadcast path converts energy with UserUtil.convertEnergy, like the service path, and
     * ignores data sets for other days, so a past day never replaces today's display.
     */
    private void onDashboardUpdate(Context context, DashboardDataSet dataSet)
    {
        if (DateUtils.isToday(dataSet.getCanonicalDate()))
        {
            double consumed = UserUtil.convertEnergy(dataSet.getActualValue(DashboardDataType.CONSUME));
            double target = UserUtil.convertEnergy(dataSet.getTargetValue(DashboardDataType.CONSUME));
            
            onWidgetUpdate(context, consumed, target);
        }
    }
    
    /**
     * A short-lived service that does one fetch per start and stops itself after drawing a result
     * or an error; onBind returns null because it is only started, never bound.
     */
    public static class UpdateService extends Service
    {
        @Override
        public IBinder onBind(Intent intent)
        {
            return null;
        }
        
        @Override
        public void onStart(Intent intent, int startId) {
            logger.d("requesting summary data");
            
            // The request is asynchronous: the command goes to the application's shared
            // HttpManager and the answer arrives at SummaryReceiver, so onStart returns at once.
            DashboardCommand command = new DashboardCommand(DateUtils.getToday());
            command.setReceiver(new SummaryReceiver(this));
            HttpManager httpManager = DisplayApplication.getSingleton().getHttpManager();
            httpManager.submit(command);
        }
        
        /**
         * Chains two loads. The summary response supplies consumption and expenditure, then
         * CurrentGoalsDAO supplies the daily intake goal, and the widget is redrawn only after
         * both have arrived.
         */
        private class SummaryReceiver implements DataCallback<SummaryData>
        {
            private Context context;
            private CurrentGoalsDAO currentGoalsDAO;

            SummaryReceiver(Context context)
            {
                this.context = context;
                // Goals are read from the shared preferences file named prefs, opened in private
                // mode (0).
                this.currentGoalsDAO = new CurrentGoalsDAO(context.getSharedPreferences("prefs", 0));
            }

            @Override
            public void onCommandError(String uri, DataLoadException e)
            {
                logger.w(e, "error from summary command");

                // A failed summary request replaces the normal layout with the init layout showing
                // an error message.
                onWidgetError(context);
            }
            
            @Override
            public void onCommandSuccess(String uri, final SummaryData summaryData)
            {
                logger.d("received summary command response");

                currentGoalsDAO.load(new DataCallback<Goals>()
                {
                    @Override
                    public void onCommandError(String uri, DataLoadException e)
                    {
                        // A failure to load the goals is only logged, and the widgets keep their
                        // previous content.
                        logger.w("Could not load user goals.");
                    }

                    @Override
                    public void onCommandSuccess(String uri, Goals data)
                    {
                        // Nothing is drawn when the summary body is null.
                        if (summaryData != null)
                        {
                            double consumed = UserUtil.convertEnergy(summaryData.getConsumption());
                            double target = UserUtil.convertEnergy(data.getDailyCalIntake());
                            
                            // Fall back to the expenditure when no intake goal is set
                            if (target <= 0) {
                                // The expenditure is passed through convertEnergy like the
                                // other values.
                                target = UserUtil.convertEnergy(summaryData.getExpenditure());
                            }

                            // This resolves to UpdateService.onWidgetUpdate, the nearest enclosing
                            // method with that name, which draws and then stops the service.
                            onWidgetUpdate(context, consumed, target);
                        }

                    }

                }, false, true);

            }

        }

        /**
         * Switches every instance to the init layout with an alert-coloured message, then stops
         * the service.
         */
        private void onWidgetError(Context context)
        {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            
            ComponentName componentName = new ComponentName(context, NutritionWidgetProvider.class);
            
            int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
            if (appWidgetIds != null)
            {
                logger.d("showing error for nutrition widget");
                
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_nutrition_init);
                
                remoteViews.setTextViewText(R.id.widgetMessage, "Error loading data");
                remoteViews.setTextColor(R.id.widgetMessage, context.getResources().getColor(R.color.widget_foreground_alert));
                
                updateWidgets(context, widgetManager, appWidgetIds, remoteViews);
                
                stopSelf();
            }
        }

        /**
         * The class qualifier is required: this method shadows the outer static one, so an
         * unqualified call would resolve to itself and recurse. stopSelf ends the service once the
         * widgets have been drawn.
         */
        private void onWidgetUpdate(Context context, double consumed, double target)
        {
            NutritionWidgetProvider.onWidgetUpdate(context, consumed, target);
            
            stopSelf();
        }
    }

	
}
