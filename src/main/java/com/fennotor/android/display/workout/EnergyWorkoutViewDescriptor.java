/*
 * Shared base for workouts whose goal is energy burned. It fixes the EnergyBurn workout and
 * primary value, the flame icons, the burn color and a non-time-based goal, and leaves units,
 * strings and goal values to subclasses.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;

/**
 * Defines a workout with calorie based goals.
 */
public abstract class EnergyWorkoutViewDescriptor extends WorkoutViewDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public WorkoutData.WorkoutValues getWorkoutValue() {
        return WorkoutData.WorkoutValues.EnergyBurn;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.flame_wht_128x128;
    }

    @Override
    public int getLargeIconResourceId() {
        return R.drawable.flame_wht_128x128;
    }

    @Override
    public WorkoutData.WorkoutValues getPrimaryValue() {
        return WorkoutData.WorkoutValues.EnergyBurn;
    }

    /**
     * Joins the raw value with the subclass's units, e.g. 400 becomes "400 joules" in
     * JoulesWorkoutViewDescriptor.
     */
    @Override
    public String getDisplayForValue(int value) {
        return Integer.toString(value) + " " + this.getUnits();
    }

    @Override
    public boolean isTimeBased() {
        return false;
    }

    @Override
    public int getColorResourceId() {
        return R.color.dashboard_burn;
    }
}
