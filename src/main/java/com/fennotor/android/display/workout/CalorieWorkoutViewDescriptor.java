/*
 * Describes the calorie variant of the energy-burn workout. It supplies calorie strings, units and
 * eight preset goals, and inherits the icons, color, display format and workout values from
 * EnergyWorkoutViewDescriptor.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a workout with calorie based goals.
 */
public class CalorieWorkoutViewDescriptor extends EnergyWorkoutViewDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public int getDescriptionResourceId() {
        return R.string.calorie_workout_description;
    }

    @Override
    public int getNameResourceId() {
        return R.string.calorie_workout_name;
    }

    @Override
    public String getUnits() {
        return "calories";
    }

    /**
     * Builds a new list on each call, 100 to 800 in steps of 100, so a caller can change it
     * without affecting later calls; 300 displays as "300 calories".
     */
    @Override
    public List<Integer> getValues() {
        ArrayList<Integer> values = new ArrayList<Integer>();

        values.add(100);
        values.add(200);
        values.add(300);
        values.add(400);
        values.add(500);
        values.add(600);
        values.add(700);
        values.add(800);
        return values;
    }

    @Override
    public int getSummaryLabel() {
        return R.string.workout_summary_calories;
    }

    @Override
    public int getShortDescriptionResourceId() {
        return R.string.calorie_short_name;
    }

    /**
     * Uses the same string as getNameResourceId.
     */
    @Override
    public int getTitleResourceId() {
        return R.string.calorie_workout_name;
    }
}
