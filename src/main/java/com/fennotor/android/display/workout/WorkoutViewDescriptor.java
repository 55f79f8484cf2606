/*
 * Describes how one workout value or workout type is presented: resource ids for its texts, icons,
 * color and summary label, a list of integer values with display text for each, its units, the
 * value it stands for and the value shown as primary.
 */
package com.fennotor.android.display.workout;

import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;

import java.io.Serializable;
import java.util.List;

public abstract class WorkoutViewDescriptor implements Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract int getTitleResourceId();
    public abstract int getNameResourceId();
    public abstract int getDescriptionResourceId();
    public abstract int getShortDescriptionResourceId();
    public abstract int getIconResourceId();
    public abstract int getLargeIconResourceId();
    /**
     * Returns a resource id, which the summary row passes straight to TextView.setText.
     */
    public abstract int getSummaryLabel();
    public abstract int getColorResourceId();
    public abstract List<Integer> getValues();
    public abstract String getUnits();
    public abstract WorkoutValues getWorkoutValue();
    public abstract WorkoutValues getPrimaryValue();
    public abstract String getDisplayForValue(int value);
    public abstract boolean isTimeBased();
}
