package com.fennotor.android.display.api;

import com.fennotor.android.display.nutrition.MealCode;

/**
 * The views of a day's consumption: the whole day or one meal. desc names the meal in the chart's
 * title; the day's is empty.
 */
public enum ConsumptionType {
	/**
	 * DAY's null meal code never equals a parsed meal's code, so its data comes only from the day
	 * object itself.
	 */
	DAY("", null),
	BREAKFAST("Breakfast", MealCode.BREAKFAST),
	AM_SNACK("AM Snack", MealCode.AM_SNACK),
	LUNCH("Lunch", MealCode.LUNCH),
	PM_SNACK("PM Snack", MealCode.PM_SNACK),
	DINNER("Dinner", MealCode.DINNER),
	LATE_SNACK("Late Snack", MealCode.LATE_SNACK);

	public final String desc;
	public final MealCode mealCode;

	private ConsumptionType(String desc, MealCode mealCode) {
		this.desc = desc;
		this.mealCode = mealCode;
	}
}
