/*
 * Describes the joule variant of the energy-burn workout, supplying joule strings, units and
 * preset goals on top of the shared energy-burn settings.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a workout with joule based goals.
 */
public class JoulesWorkoutViewDescriptor extends EnergyWorkoutViewDescriptor {

    private static final long serialVersionUID = 1L;

    @Override
    public int getDescriptionResourceId() {
        return R.string.joule_workout_description;
    }

    @Override
    public int getNameResourceId() {
        return R.string.joule_workout_name;
    }

    @Override
    public String getUnits() {
        return "joules";
    }

    /**
     * Eight goals from 400 to 3200 in steps of 400, each four times the matching calorie goal; a
     * fresh list is built per call.
     */
    @Override
    public List<Integer> getValues() {
        ArrayList<Integer> values = new ArrayList<Integer>();

        values.add (400);
        values.add (800);
        values.add (1200);
        values.add (1600);
        values.add (2000);
        values.add (2400);
        values.add (2800);
        values.add (3200);

        return values;
    }

    @Override
    public int getSummaryLabel() {
        return R.string.workout_summary_joules;
    }

    @Override
    public int getShortDescriptionResourceId() {
        return R.string.joule_short_name;
    }

    /**
     * Same string as getNameResourceId.
     */
    @Override
    public int getTitleResourceId() {
        return R.string.joule_workout_name;
    }
}
