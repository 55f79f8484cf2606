/*
 * Draws last night's sleep on every placed sleep widget: time asleep against a target, sleep
 * efficiency as a percent, and a sheep image whose count tracks the sleep-to-target ratio and
 * whose set tracks efficiency. While authenticated, a system update only asks DashboardDataManager
 * for today's data set. The widget is redrawn only when an HTTP data-set broadcast reaches
 * onReceive. If today's data set was not synced today, a no-data image and zero values replace the
 * figures.
 */
package com.fennotor.android.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.fennotor.android.display.DashboardDataManager;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.R;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.utils.Logger;

public class SleepWidgetProvider extends AuthenticatedWidgetProvider {

   /**
    * Number of sheep steps the sleep ratio is scaled over; each image table holds LEVELS + 1
    * entries, with index 0 being no sheep.
    */
   private static final int LEVELS = 8;
   private static final Logger logger = Logger.getInstance(SleepWidgetProvider.class);
   /**
    * The image tables are indexed by a level from 0 to 8, and onDashboardUpdate chooses the high,
    * medium or low set by efficiency.
    */
   private static final int[] SLEEP_REFS_HIGH = { R.drawable.sheep_none, R.drawable.sheep_high_1,
         R.drawable.sheep_high_2, R.drawable.sheep_high_3, R.drawable.sheep_high_4,
         R.drawable.sheep_high_5, R.drawable.sheep_high_6, R.drawable.sheep_high_7,
         R.drawable.sheep_high_8 };
   private static final int[] SLEEP_REFS_MED = { R.drawable.sheep_none, R.drawable.sheep_med_1,
         R.drawable.sheep_med_2, R.drawable.sheep_med_3, R.drawable.sheep_med_4,
         R.drawable.sheep_med_5, R.drawable.sheep_med_6, R.drawable.sheep_med_7,
         R.drawable.sheep_med_8 };
   private static final int[] SLEEP_REFS_LOW = { R.drawable.sheep_none, R.drawable.sheep_low_1,
         R.drawable.sheep_low_2, R.drawable.sheep_low_3, R.drawable.sheep_low_4,
         R.drawable.sheep_low_5, R.drawable.sheep_low_6, R.drawable.sheep_low_7,
         R.drawable.sheep_low_8 };

   @Override
   protected int getLayoutRes() {
      return R.layout.widget_sleep;
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      super.onUpdate(context, appWidgetManager, appWidgetIds);
      
      if (isAuthenticated(context)) {
         requestData(context);
      }
   }
   
   /**
    * Only the HTTP variant of the data-set broadcast is handled here, and other actions go to the
    * base class. An unauthenticated widget drops the data with a warning.
    */
   @Override
   public void onReceive(Context context, Intent intent)
   {
       if ("DASHBOARD_HTTP_DATASET_UPDATE_ACTION".equals(intent.getAction()))
       {
           if (logger.isDebugEnabled())
           {
               logger.d("onReceive" + intent);
           }
           
           if (isAuthenticated(context))
           {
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
    * Only asks for data and draws nothing; the request is skipped when no instance of this
    * provider is placed.
    */
   protected void requestData(Context context) {
      final int[] appWidgetIds = getAppWidgetIds(context);
      if (appWidgetIds != null && appWidgetIds.length > 0) {
         DashboardDataManager.getInstance().requestDashboardDataSet(DateUtils.getToday());
      }
      else {
         if (logger.isDebugEnabled()) {
            logger.d("no active widgets, ignoring data request");
         }
      }
   }
   
   @SuppressLint("ResourceAsColor")
   protected void onDashboardUpdate(Context context, DashboardDataSet dataSet) {
       AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

       ComponentName componentName = new ComponentName(context, SleepWidgetProvider.class);

       int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
       
       if (appWidgetIds != null && appWidgetIds.length > 0) {
           
           RemoteViews remoteViews = getRemoteViews(context);
           logger.i("Sync date = " + dataSet.getSyncDate());
           if (DateUtils.getToday().equals(dataSet.getCanonicalDate())) {
              // A missing sync date, or a sync on an earlier day, means last night is not recorded
              // yet, so zero sleep and zero efficiency are shown against the target.
              if (dataSet.getSyncDate() == null || 
                  !DateUtils.isToday(DateUtils.getCanonical(dataSet.getSyncDate()))) {
                 remoteViews.setImageViewResource(R.id.sleepImage, R.drawable.sheep_nodata);
                 remoteViews.setTextViewText(R.id.sleepValueTextView, DisplayUtils.minutesToHoursAndMinutes(0));
                 remoteViews.setTextColor(R.id.sleepValueTextView,
                       context.getResources().getColor(R.color.widget_foreground));
                 remoteViews.setTextViewText(R.id.sleepTargetTextView, DisplayUtils
                       .minutesToHoursAndMinutes((int) Math.round(dataSet.getTargetValue(DashboardDataType.SLEEP))));
                 remoteViews.setTextViewText(R.id.efficiencyValueTextView, 
                       String.format(context.getString(R.string.percent_value), 0));
              }
              else {
                 double sleepActual = dataSet.getActualValue(DashboardDataType.SLEEP);
                 double sleepTarget = dataSet.getTargetValue(DashboardDataType.SLEEP);
                 double efficiencyActual = dataSet.getActualValue(DashboardDataType
                       .SLEEP_EFFICIENCY);
                 // Once any sleep is logged, level maps the actual/target ratio onto 1 to 8. For
                 // example, 420 of 480 minutes gives 0.875 × 7 = 6.125, truncated to 6, plus 1 =
                 // 7; 30 minutes gives 0 + 1 = 1; any amount at or above target reaches 8 once
                 // capped. No sleep stays at level 0, the empty image.
                 int level = 0;
                 if (sleepActual > 0) {
                    level = (int) ((sleepActual / sleepTarget) * (LEVELS - 1)) + 1;
                    level = Math.min(level, 8);
                 }
                 logger.d("Sleep Actual = " + sleepActual + ", Sleep Target = " + sleepTarget +
                       ", Efficiency = " + efficiencyActual + ", Level = " + level);
                 // Efficiency of 0.87 or more keeps the high set, 0.78 up to just under 0.87 gives
                 // medium, and anything below 0.78 gives low.
                 int[] sleepDrawableRefs = SLEEP_REFS_HIGH;
                 if (efficiencyActual < 0.87 && efficiencyActual >= 0.78)
                    sleepDrawableRefs = SLEEP_REFS_MED;
                 else if (efficiencyActual < 0.78)
                    sleepDrawableRefs = SLEEP_REFS_LOW;
                 // A level outside the table, such as a negative value produced by int overflow
                 // when the ratio is enormous, falls back to index 0.
                 if (level < 0 || level > sleepDrawableRefs.length - 1)
                    level = 0;
                 remoteViews.setImageViewResource(R.id.sleepImage, sleepDrawableRefs[level]);
                 remoteViews.setTextViewText(R.id.sleepValueTextView, 
                       DisplayUtils.minutesToHoursAndMinutes((int)Math.round(sleepActual)));
                 remoteViews.setTextViewText(R.id.sleepTargetTextView, DisplayUtils
                       .minutesToHoursAndMinutes((int) Math.round(sleepTarget)));
                 // Efficiency arrives as a fraction and is shown as a rounded percent through the
                 // percent_value format, so 0.834 displays as 83.
                 remoteViews.setTextViewText(
                       R.id.efficiencyValueTextView,
                       String.format(context.getString(R.string.percent_value),
                             Math.round((efficiencyActual * 100))));
                 // The sleep value turns alert-coloured when it is below target and otherwise uses
                 // the normal foreground.
                 int textColor = context.getResources().getColor(R.color.widget_foreground);
                 if (sleepActual < sleepTarget)
                    textColor = context.getResources().getColor(R.color.widget_foreground_alert);
                 remoteViews.setTextColor(R.id.sleepValueTextView, textColor);
              }

           }
           // Push to widget.
           widgetManager.updateAppWidget(appWidgetIds, remoteViews);
       }
   }
}
