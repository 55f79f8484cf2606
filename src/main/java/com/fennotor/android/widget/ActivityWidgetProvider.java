/*
 * Shows today's activity on a widget as one of six animal images with a matching name, plus the
 * total active time. Moderate minutes score 1 point and vigorous minutes score 2. The ratio of
 * actual to target points is scaled onto levels 0 to 5. The base class draws the status bar and
 * stores the sync timestamp first, through the super call.
 */
package com.fennotor.android.widget;

import android.content.Context;
import android.widget.RemoteViews;

import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.R;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.utils.Logger;

public class ActivityWidgetProvider extends ArmbandWidgetProvider {

  private static final Logger logger = Logger.getInstance(ActivityWidgetProvider.class);

  /**
   * Index equals level, lowest to highest. It must keep the same length and order as
   * R.array.activity_levels, because both are read with the same index.
   */
  private static final int[] ACTIVITY_ANIMALS = {
    R.drawable.sloth,
    R.drawable.tortoise,
    R.drawable.panda,
    R.drawable.monkey,
    R.drawable.rabbit,
    R.drawable.hummingbird};
  
  private static final int LEVELS = ACTIVITY_ANIMALS.length;
  private static final int MODERATE_POINTS = 1;
  private static final int VIGOROUS_POINTS = 2;

  @Override
  protected boolean updateStatusBar() {
    return true;
  }
  
  @Override
  protected int getLayoutRes() {
    return R.layout.widget_activity;
  }

  @Override
  protected void onDashboardViewsUpdate(Context context, DashboardDataSet data, RemoteViews views) {
    super.onDashboardViewsUpdate(context, data, views);
    // Only today's data set changes the activity views. For other dates the views keep what the
    // super call set.
    if (DateUtils.getToday().equals(data.getCanonicalDate())) {

      double targetModerate = data.getTargetValue(DashboardDataType.MODERATE);
      double targetVigorous = data.getTargetValue(DashboardDataType.VIGOROUS);
      
      double actualModerate = data.getActualValue(DashboardDataType.MODERATE);
      double actualVigorous = data.getActualValue(DashboardDataType.VIGOROUS);
      
      double target = targetModerate * MODERATE_POINTS + targetVigorous * VIGOROUS_POINTS;
      double actual = actualModerate * MODERATE_POINTS + actualVigorous * VIGOROUS_POINTS;
      
      // Example: target 30 moderate + 15 vigorous = 60 points, actual 20 + 5 = 30 points, 0.5 × 5
      // = 2.5, which truncates to 2. Ratios above 1 are capped at 5. With a zero target and some
      // activity, actual/0 is Infinity, which casts to Integer.MAX_VALUE and is capped to 5. With
      // 0/0 the result is NaN, which casts to 0.
      int level = Math.min((int)(((actual / target) * (LEVELS - 1))), LEVELS - 1);
      
      logger.d("actual = " + actual + "; target = " + target + "; Setting level to " + level);

      String[] activityLevelNames = context.getResources().getStringArray(R.array.activity_levels);
      views.setImageViewResource(R.id.activityLevel, ACTIVITY_ANIMALS[level]);
      views.setTextViewText(R.id.animalNameTextView, activityLevelNames[level]);
      // Shows unweighted minutes, rounded: 20.4 + 5.3 = 25.7 becomes 26.
      views.setTextViewText(R.id.valueStepsTextView, DisplayUtils.minutesToHoursAndMinutes((int)Math.round(actualModerate + actualVigorous)));
    }
  }

}
