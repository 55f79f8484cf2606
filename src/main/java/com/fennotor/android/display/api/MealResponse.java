package com.fennotor.android.display.api;

/**
 * The meal that meal-resp returns, with its foods; null when it holds none.
 */
public class MealResponse extends BaseResponse {

	public static final String TAG_NAME = "meal-resp";

	/**
	 * Null until the parser reaches a meal element.
	 */
	private Meal meal;

	public Meal getMeal() {
		return meal;
	}

	public void setMeal(Meal meal) {
		this.meal = meal;
	}
}
