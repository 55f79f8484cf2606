/*
 * Describes the total-activity workout type for the workout screens. It ties the TotalActivity
 * value to its name, description, icon, color and summary resources, and it offers preset targets
 * in minutes. WorkoutDurationActivity lists getValues as choices and labels each one through
 * getDisplayForValue. Because getPrimaryValue returns TotalActivity, that activity opens its
 * hour-and-minute picker when the user asks for a custom entry.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;

import java.util.ArrayList;
import java.util.List;

public class TotalActivityWorkoutViewDescriptor extends WorkoutViewDescriptor {
  private static final long serialVersionUID = 1L;

  @Override
  public WorkoutValues getWorkoutValue() {
    return WorkoutValues.TotalActivity;
  }

  @Override
  public int getDescriptionResourceId() { return R.string.total_activity_workout_description; }

  @Override
  public int getIconResourceId() {
    return R.drawable.ic_walk;
  }

  @Override
  public int getNameResourceId() {
    return R.string.total_activity_workout_name;
  }

  @Override
  public int getLargeIconResourceId() {
    return R.drawable.ic_walk;
  }

  @Override
  public WorkoutValues getPrimaryValue() {
    return WorkoutValues.TotalActivity;
  }

  @Override
  public String getDisplayForValue(int value) {
    // Appends the units to the raw number, so 45 becomes "45 minutes"; the number is shown as
    // given and is not converted to hours.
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
    return R.color.dashboard_moderate;
  }

  @Override
  public int getSummaryLabel() {
    return R.string.workout_summary_total_activity;
  }
  
  @Override
  public int getShortDescriptionResourceId() { return R.string.total_activity_short_name; }

  @Override
  public int getTitleResourceId() {
    return R.string.total_activity_workout_name;
  }
}
