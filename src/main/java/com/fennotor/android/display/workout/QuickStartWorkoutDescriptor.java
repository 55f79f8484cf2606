/*
 * Describes a quick-start workout that tracks time with no preset goals; getValues returns null
 * rather than a list. Its workout value is QuickStart while its primary value is Time, and it uses
 * the bolt icon at small size and the timer icon at large size.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;

import java.util.List;

/**
 * Defines a workout that only targets a time goal.
 */
public class QuickStartWorkoutDescriptor extends WorkoutViewDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public WorkoutData.WorkoutValues getWorkoutValue() {
        return WorkoutData.WorkoutValues.QuickStart;
    }

    @Override
    public int getDescriptionResourceId() {
        return R.string.quick_start_workout_description;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_bolt;
    }

    @Override
    public int getNameResourceId() {
        return R.string.quick_start_workout_name;
    }

    @Override
    public int getLargeIconResourceId() {
        return R.drawable.ic_timer;
    }

    @Override
    public WorkoutData.WorkoutValues getPrimaryValue() {
        return WorkoutData.WorkoutValues.Time;
    }

    /**
     * Treats the value as seconds and shows whole minutes, truncating: 150 becomes "2 minutes" and
     * 59 becomes "0 minutes".
     */
    @Override
    public String getDisplayForValue(int value) {
        return Integer.toString(value / 60) + " " + this.getUnits();
    }

    @Override
    public String getUnits() {
        return "minutes";
    }

    /**
     * Reports false even though its primary value is Time.
     */
    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public int getColorResourceId() {
        return R.color.dashboard_time;
    }

    /**
     * Null, not an empty list; callers must check before iterating.
     */
    @Override
    public List<Integer> getValues() {
        return null;
    }

    /**
     * Reuses the workout name as the summary label.
     */
    @Override
    public int getSummaryLabel() {
        return R.string.quick_start_workout_name;
    }

    @Override
    public int getShortDescriptionResourceId() {
        return R.string.quick_start_short_name;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.quick_start_workout_title;
    }
}
