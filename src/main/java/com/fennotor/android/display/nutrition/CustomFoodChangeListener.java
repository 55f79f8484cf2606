package com.fennotor.android.display.nutrition;

/**
 * Told by NutritionManager when the user's list of custom foods has changed.
 */
public interface CustomFoodChangeListener {
    /**
     * LogFoodActivity's handler moves to the UI thread before touching views.
     */
    void onChange();
}
