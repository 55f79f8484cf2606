package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the foods found by a search, as food-search-resp lists them.
 */
public class FoodSearchResponse extends PagedResponse {

	public static final String TAG_NAME = "food-search-resp";

	private List<Food> foods;

	/**
	 * Created lazily, so this never returns null unless setFoods stored null.
	 */
	public List<Food> getFoods() {
		if (foods == null) {
			foods = new ArrayList<Food>();
		}
		return foods;
	}

	public void setFoods(List<Food> foods) {
		this.foods = foods;
	}

	public void addFood(Food food) {
		// Goes through getFoods, so the list is made on the first add, even after setFoods(null).
		getFoods().add(food);
	}
}
