/*
 * Describes a step-count workout. Its workout and primary values are both Steps, it uses the steps
 * icon at both sizes and the steps dashboard color, and it offers six preset goals. Goals are
 * plain step counts, so they display without conversion, and the workout is not time based.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a workout with step based goals.
 */
public class StepsWorkoutDescriptor extends WorkoutViewDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public WorkoutData.WorkoutValues getWorkoutValue() {
        return WorkoutData.WorkoutValues.Steps;
    }

    @Override
    public int getDescriptionResourceId() {
        return R.string.steps_workout_description;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_steps;
    }

    @Override
    public int getNameResourceId() {
        return R.string.steps_workout_name;
    }

    @Override
    public int getLargeIconResourceId() {
        return R.drawable.ic_steps;
    }

    @Override
    public WorkoutData.WorkoutValues getPrimaryValue() {
        return WorkoutData.WorkoutValues.Steps;
    }

    /**
     * No unit conversion, e.g. 3000 becomes "3000 steps".
     */
    @Override
    public String getDisplayForValue(int value) {
        return Integer.toString(value) + " " + this.getUnits();
    }

    @Override
    public String getUnits() {
        return "steps";
    }

    /**
     * Six goals from 1000 to 6000 in steps of 1000, built fresh on each call so callers may modify
     * the list.
     */
    @Override
    public List<Integer> getValues() {
        ArrayList<Integer> values = new ArrayList<Integer>();

        values.add(1000);
        values.add(2000);
        values.add(3000);
        values.add(4000);
        values.add(5000);
        values.add(6000);

        return values;
    }

    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public int getColorResourceId() {
        return R.color.dashboard_steps;
    }

    @Override
    public int getSummaryLabel() {
        return R.string.workout_summary_steps;
    }

    @Override
    public int getShortDescriptionResourceId() {
        return R.string.steps_short_name;
    }

    /**
     * Same string as getNameResourceId, while the timed and quick-start descriptors use separate
     * title strings.
     */
    @Override
    public int getTitleResourceId() {
        return R.string.steps_workout_name;
    }
}
