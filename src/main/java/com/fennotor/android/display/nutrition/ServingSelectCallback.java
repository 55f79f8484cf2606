package com.fennotor.android.display.nutrition;

import com.fennotor.android.display.api.Food;

/**
 * This is just a call back that can be called when a user selects a serving size for a certain food.
 */
public interface ServingSelectCallback {

    /**
     * Called with the chosen food and the meal it is being added to.
     */
    public void onServingSelect(Food food, MealCode mealCode);
}
