/*
 * Describes a workout whose goal is minutes of moderate activity, with the walking icon at both
 * sizes and the moderate dashboard color. Unlike TimedWorkoutDescriptor, its goal values are
 * already minutes, so getDisplayForValue shows them unchanged instead of dividing by 60. It
 * reports itself as time based, and both its workout and primary values are ModerateActivity.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a workout with moderate activity time goals.
 */
public class ModerateActivityWorkoutViewDescriptor extends WorkoutViewDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public WorkoutData.WorkoutValues getWorkoutValue() {
        return WorkoutData.WorkoutValues.ModerateActivity;
    }

    @Override
    public int getDescriptionResourceId() {
        return R.string.moderate_activity_workout_description;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_walk;
    }

    @Override
    public int getNameResourceId() {
        return R.string.moderate_activity_workout_name;
    }

    @Override
    public int getLargeIconResourceId() {
        return R.drawable.ic_walk;
    }

    @Override
    public WorkoutData.WorkoutValues getPrimaryValue() {
        return WorkoutData.WorkoutValues.ModerateActivity;
    }

    /**
     * Prints the value unchanged, e.g. 45 becomes "45 minutes".
     */
    @Override
    public String getDisplayForValue(int value) {
        return Integer.toString(value) + " " + this.getUnits();
    }

    @Override
    public String getUnits() {
        return "minutes";
    }

    /**
     * Six preset goals from 10 to 90 minutes, built as a new list on each call so callers may
     * modify it.
     */
    @Override
    public List<Integer> getValues() {
        ArrayList<Integer> values = new ArrayList<Integer>();

        values.add(10);
        values.add(15);
        values.add(30);
        values.add(45);
        values.add(60);
        values.add(90);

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
        return R.string.workout_summary_moderate;
    }

    @Override
    public int getShortDescriptionResourceId() {
        return R.string.moderate_activity_short_name;
    }

    /**
     * Shares its string with getNameResourceId.
     */
    @Override
    public int getTitleResourceId() {
        return R.string.moderate_activity_workout_name;
    }
}
