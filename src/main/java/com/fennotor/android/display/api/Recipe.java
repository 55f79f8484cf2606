/*
 * A Food that also holds a serving size and a list of component foods; the list is created on
 * first access, so getFood never returns null, even after setFood(null).
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

public class Recipe extends Food {
	protected static final String TAG_NAME = "recipe";
	
	/**
	 * Attribute name that ParseUtils.getRecipe parses as an int into servingSize.
	 */
	protected static final String SERVING = "svng";
	
	private int servingSize;
	
	private List<Food> food;

	public List<Food> getFood() {
		if (food == null) {
			food = new ArrayList<Food>();
		}
		return food;
	}

	public void addFood(Food food) {
		getFood().add(food);
	}
	
	public void setFood(List<Food> food) {
		this.food = food;
	}

	public int getServingSize() {
		return servingSize;
	}

	public void setServingSize(int servingSize) {
		this.servingSize = servingSize;
	}
}
