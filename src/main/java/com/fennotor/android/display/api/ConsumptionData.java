package com.fennotor.android.display.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The calories and nutrient amounts of a day or of one meal.
 */
public class ConsumptionData {

	private int calories;
	private final Map<String, Nutrient> nutrients = new HashMap<String, Nutrient>();

	public int getCalories() {
		return calories;
	}

	public void setCalories(int calories) {
		this.calories = calories;
	}

	public void addNutrient(Nutrient nutrient) {
		// Keyed by code, so a second nutrient with the same code replaces the first.
		nutrients.put(nutrient.getCode(), nutrient);
	}

	/**
	 * Null when the nutrient is not listed.
	 */
	public Nutrient getMicroNutrient(NutrientCode.Micro micro) {
		return nutrients.get(micro.apiCode);
	}

	/**
	 * The share of the calories that the macronutrient gives, from 0 to 1; e.g. 25 g of protein
	 * (4 calories a gram) in 400 calories gives 0.25. 0 when the nutrient is not listed or there
	 * are no calories.
	 */
	public Float getMacroPercent(NutrientCode.Macro macro) {
		Nutrient nutrient = nutrients.get(macro.apiCode);
		if (nutrient == null || calories == 0) {
			return 0f;
		}
		// Not capped at 1: 125 g of protein at 4 calories a gram in 400 calories gives 1.25.
		return nutrient.getAmount() * macro.energyFactor / calories;
	}
}
