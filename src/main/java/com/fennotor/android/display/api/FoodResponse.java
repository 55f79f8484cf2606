package com.fennotor.android.display.api;

/**
 * The food that food-resp returns, e.g. a custom food just saved; null when it holds none.
 */
public class FoodResponse extends BaseResponse {

	public static final String TAG_NAME = "food-resp";

	/**
	 * Stays null until the parser reports a food.
	 */
	private Food food;

	public Food getFood() {
		return food;
	}

	public void setFood(Food food) {
		this.food = food;
	}
}
