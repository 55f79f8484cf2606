package com.fennotor.android.display.api;

import java.util.List;

/**
 * A page of the user's custom foods and recipes, as food-list-resp lists them. Each list stays
 * null when its element is absent.
 */
public class FoodListResponse extends PagedResponse {

	public static final String TAG_NAME = "food-list-resp";

	/**
	 * Both lists stay null until set. No empty list is ever made, so callers check for null.
	 */
	private List<Food> foodList;
	private List<Recipe> recipeList;

	public List<Food> getFoodList() {
		return foodList;
	}

	public void setFoodList(List<Food> foodList) {
		this.foodList = foodList;
	}

	public List<Recipe> getRecipeList() {
		return recipeList;
	}

	public void setRecipeList(List<Recipe> recipeList) {
		this.recipeList = recipeList;
	}
}
