/*
 * Describes a workout whose goal is elapsed time, with the timer icon at both sizes and the time
 * dashboard color. Goal values are held in seconds and shown in minutes, and the workout reports
 * itself as time based.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a workout with time based goals.
 */
public class TimedWorkoutDescriptor extends WorkoutViewDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public WorkoutData.WorkoutValues getWorkoutValue() {
        return WorkoutData.WorkoutValues.Time;
    }

    @Override
    public int getDescriptionResourceId() {
        return R.string.timed_workout_description;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_timer;
    }

    @Override
    public int getNameResourceId() {
        return R.string.timed_workout_name;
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
     * Converts seconds to whole minutes by integer division, e.g. 2700 becomes "45 minutes"; any
     * remainder under 60 is dropped.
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
     * Goals in seconds: 1200, 1800, 2700, 3600 and 5400 display as 20, 30, 45, 60 and 90 minutes;
     * a new list is built on each call.
     */
    @Override
    public List<Integer> getValues() {
        ArrayList<Integer> values = new ArrayList<Integer>();

        values.add(1200);
        values.add(1800);
        values.add(2700);
        values.add(3600);
        values.add(5400);

        return values;
    }

    @Override
    public boolean isTimeBased() {
        return true;
    }

    @Override
    public int getColorResourceId() {
        return R.color.dashboard_time;
    }

    @Override
    public int getSummaryLabel() {
        return R.string.workout_summary_time;
    }

    @Override
    public int getShortDescriptionResourceId() {
        return R.string.timed_short_name;
    }

    /**
     * Uses a title string separate from the name string.
     */
    @Override
    public int getTitleResourceId() {
        return R.string.timed_workout_title;
    }
}
