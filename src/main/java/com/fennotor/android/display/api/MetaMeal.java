/*
 * Summary record of a meal: meal code, energy, food count, status, date and source code. The
 * protected constants name the attributes that ParseUtils.getMetaMeal reads, and numeric fields
 * stay 0 when those attributes are absent.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.display.nutrition.MealCode;

public class MetaMeal {
	
	protected static final String TAG_NAME = "metaMeal";

	protected static final String FOOD_COUNT = "foodCount";
	protected static final String ENERGY = "energy";
	protected static final String MEAL_CODE = "mealCode";
	protected static final String STATUS_CODE = "statusCode";
	protected static final String DATE = "date";
	protected static final String SOURCE_CODE = "sCode";

	private MealCode mealCode;
	private int energy;
	private int foodCount;
	private String statusCode;
	private String date;
	private String sourceCode;

	public MetaMeal() {
	}
	
	/**
	 * Lets a caller start from an already resolved MealCode, bypassing the string conversion used
	 * by setMealCode.
	 */
	public MetaMeal(MealCode mealCode) {
		this.mealCode = mealCode;
	}
	
	public int getFoodCount() {
		return foodCount;
	}

	public void setFoodCount(int foodCount) {
		this.foodCount = foodCount;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public MealCode getMealCode() {
		return mealCode;
	}

	/**
	 * Takes the raw code text and converts it with MealCode.fromCode, so getMealCode returns the
	 * enum type rather than the string passed in.
	 */
	public void setMealCode(String code) {
		this.mealCode = MealCode.fromCode(code);
	}

	public int getEnergy() {
		return energy;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}
}
