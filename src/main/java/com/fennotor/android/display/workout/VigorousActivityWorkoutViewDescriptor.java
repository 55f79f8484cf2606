/*
 * Describes the vigorous-activity workout type: it maps VigorousActivity to its run icon, the
 * vigorous dashboard color, its names and its summary label. It supplies the same preset minute
 * targets as the total-activity descriptor. Instances are serialized into the intent that starts
 * WorkoutDurationActivity. That activity lists the presets and, because the primary value is
 * VigorousActivity, offers an hour-and-minute picker for custom targets.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;

import java.util.ArrayList;
import java.util.List;

public class VigorousActivityWorkoutViewDescriptor extends WorkoutViewDescriptor {
  private static final long serialVersionUID = 1L;

  @Override
  public WorkoutValues getWorkoutValue() {
    return WorkoutValues.VigorousActivity;
  }

  @Override
  public int getDescriptionResourceId() { return R.string.vigorous_activity_workout_description; }

  @Override
  public int getIconResourceId() {
    return R.drawable.ic_run;
  }

  @Override
  public int getNameResourceId() {
    return R.string.vigorous_activity_workout_name;
  }

  @Override
  public int getLargeIconResourceId() {
    return R.drawable.ic_run;
  }

  @Override
  public WorkoutValues getPrimaryValue() {
    return WorkoutValues.VigorousActivity;
  }

  @Override
  public String getDisplayForValue(int value) {
    // Prints the number followed by the units, so 90 gives "90 minutes".
    return Integer.toString(value) + " " + getUnits();
  }

  @Override
  public String getUnits() {
    return "minutes";
  }

  @Override
  public List<Integer> getValues() {
    ArrayList<Integer> values = new ArrayList<Integer>();
    values.add(Integer.valueOf(20));
    values.add(Integer.valueOf(30));
    values.add(Integer.valueOf(45));
    values.add(Integer.valueOf(60));
    values.add(Integer.valueOf(90));
    return values;
  }

  @Override
  public boolean isTimeBased() {
    return true;
  }

  @Override
  public int getColorResourceId() {
    return R.color.dashboard_vigorous;
  }

  @Override
  public int getSummaryLabel() {
    return R.string.workout_summary_vigorous;
  }
  
  @Override
  public int getShortDescriptionResourceId() { return R.string.vigorous_activity_short_name; }

  @Override
  public int getTitleResourceId() {
    return R.string.vigorous_activity_workout_name;
  }
}
