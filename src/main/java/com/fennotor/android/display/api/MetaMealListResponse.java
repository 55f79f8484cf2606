/*
 * Response holding a list of meta meals that is created on first access, so getMeals never returns
 * null, even after setMeals(null).
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

public class MetaMealListResponse extends BaseResponse {
	
	public static final String TAG_NAME = "meta-meal-list-resp";
	
	private List<MetaMeal> meals;

	public List<MetaMeal> getMeals() {
		if (meals == null) {
			meals = new ArrayList<MetaMeal>();
		}
		return meals;
	}

	public void setMeals(List<MetaMeal> meals) {
		this.meals = meals;
	}

	public void addMeal(MetaMeal meal) {
		getMeals().add(meal);
	}
	
}
