package com.fennotor.android.display.nutrition;

import com.fennotor.android.display.api.Meal;

/**
 * Told by NutritionManager when a meal is loaded or saved, or when loading or saving it fails.
 */
public interface MealListener {
    /**
     * These callbacks come on NutritionManager's command threads, not on the UI thread.
     */
    void onMealLoaded(Meal meal, boolean isUpdate);
    void onMealLoadError(String date, MealCode mealCode);
    void onMealSaveError(Meal meal, Meal previous);
}
