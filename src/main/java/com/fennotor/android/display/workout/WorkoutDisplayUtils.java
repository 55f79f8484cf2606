/*
 * Turns workout data into display text. It produces a name that falls back to a formatted title
 * from the workout's descriptor, and a value string whose format depends on the value type.
 */
package com.fennotor.android.display.workout;

import android.content.Context;
import android.content.res.Resources;

import com.fennotor.android.display.R;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.util.DisplayUtils;

public class WorkoutDisplayUtils {
  static String getDisplayName(Context context, WorkoutData workoutData) {
    String name = workoutData.getName();
    // A null or empty name is replaced by the workout_name template filled with the title of the
    // descriptor for the workout's type.
    if (name == null || name.length() <= 0) {
      Resources resources = context.getResources();
      WorkoutViewDescriptor workoutDescriptor = WorkoutManager.getSingleton(context).getWorkoutDescriptor(
              workoutData.getWorkoutType());
      name = resources.getString(R.string.workout_name, resources.getString(workoutDescriptor.getTitleResourceId()));
    }
    return name;
  }
  
  /**
   * Time and QuickStart are read as seconds and the activity types as minutes, and the int cast
   * truncates both, so 90.9 minutes shows as 90. Steps and energy are rounded, so 12.5 becomes
   * "13". Every current enum constant has a case, so no existing type reaches the empty default.
   */
  static String formatWorkoutValue(double value, WorkoutValues type) {
    String format;
    switch (type) {
      case Time:
        format = DisplayUtils.secondsToHoursAndMinutesAndSeconds((int)value);
        break;
      case Steps:
        format = Long.toString(Math.round(value));
        break;
      case EnergyBurn:
        format = Long.toString(Math.round(value));
        break;
      case TotalActivity:
        format = DisplayUtils.minutesToHoursAndMinutes((int)value);
        break;
      case VigorousActivity:
        format = DisplayUtils.minutesToHoursAndMinutes((int)value);
        break;
      case ModerateActivity:
        format = DisplayUtils.minutesToHoursAndMinutes((int)value);
        break;
      case QuickStart:
        format = DisplayUtils.secondsToHoursAndMinutesAndSeconds((int)value);
        break;
     default:
        format = "";
        break;
    } 
    return format;
  }
}
