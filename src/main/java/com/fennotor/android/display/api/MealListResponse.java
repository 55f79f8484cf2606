package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The meals of one day, with their foods, as meal-list-resp lists them.
 */
public class MealListResponse extends BaseResponse {

	public static final String TAG_NAME = "meal-list-resp";

	private List<Meal> meals;

	/**
	 * Created lazily, so this never returns null unless setMeals stored null.
	 */
	public List<Meal> getMeals() {
		if (meals == null) {
			meals = new ArrayList<Meal>();
		}
		return meals;
	}

	public void setMeals(List<Meal> meals) {
		this.meals = meals;
	}

	public void addMeal(Meal meal) {
		// Meals are kept in arrival order. The list is made on the first add.
		getMeals().add(meal);
	}
}
