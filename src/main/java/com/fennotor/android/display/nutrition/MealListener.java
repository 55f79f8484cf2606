package com.fennotor.android.display.nutrition;

import com.fennotor.android.display.api.Meal;

/**
 * Callback for the meals NutritionManager loads and saves. Each call comes on the thread that
 * finished the command, not the UI thread.
 */
public interface MealListener {
    /**
     * A meal arrived from the server or was changed in the cache; isUpdate is true when it
     * replaced a meal already cached for its day.
     */
    void onMealLoaded(Meal meal, boolean isUpdate);

    void onMealLoadError(String date, MealCode mealCode);

    /**
     * The save of meal failed; previous is the meal as it was cached before the save.
     */
    void onMealSaveError(Meal meal, Meal previous);
}
