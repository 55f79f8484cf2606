/*
 * Turns the consumption JSON into a ConsumptionResponse. getResponse reads the start date and the
 * first day, stores that day's totals under DAY, then stores each meal's totals under the
 * ConsumptionType whose mealCode matches. getData builds each ConsumptionData from one JSON
 * object's totalCalories and nutrients array.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.display.nutrition.MealCode;
import com.fennotor.android.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the first day of the consumption JSON: the day's calories and nutrients, and each meal's
 * under its mealCode.
 */
public class ConsumptionResponseParser extends JsonResponseParser<ConsumptionResponse> {

	@Override
	protected ConsumptionResponse getResponse() {
		ConsumptionResponse response = new ConsumptionResponse();
		JSONReader reader = new JSONReader(getJsonData());
		response.setDate(reader.optString("startDate"));

		JSONObject day = reader.optJSONObject("days[0]");
		if (day != null) {
			response.setConsumptionData(ConsumptionType.DAY, getData(day));
			JSONArray meals = day.optJSONArray("meals");
			if (meals != null) {
				for (int i = 0; i < meals.length(); i++) {
					JSONObject meal = meals.optJSONObject(i);
					// A meal entry that is not a JSON object gives a null mealCode and is skipped
					// below.
					MealCode mealCode = meal == null ? null : MealCode.fromCode(meal.optString("mealCode"));
					// Meals with an unknown code are skipped.
					for (ConsumptionType type : ConsumptionType.values()) {
						// The null check keeps DAY, whose mealCode is null, from matching a meal
						// with no known code and overwriting the day's totals. A second meal with
						// the same code replaces the first.
						if (mealCode != null && type.mealCode == mealCode) {
							response.setConsumptionData(type, getData(meal));
						}
					}
				}
			}
		}
		// The status is always 200, whether or not a day was found.
		response.setStatus(new Status(200, "Success"));
		return response;
	}

	private ConsumptionData getData(JSONObject json) {
		ConsumptionData data = new ConsumptionData();
		// optInt and optDouble give 0 when the key is missing or not a number, so an absent value
		// reads as zero.
		data.setCalories(json.optInt("totalCalories"));
		JSONArray nutrients = json.optJSONArray("nutrients");
		if (nutrients != null) {
			for (int i = 0; i < nutrients.length(); i++) {
				JSONObject nutrientJSON = nutrients.optJSONObject(i);
				if (nutrientJSON != null) {
					Nutrient nutrient = new Nutrient();
					nutrient.setCode(nutrientJSON.optString("code"));
					nutrient.setmCode(nutrientJSON.optString("mCode"));
					nutrient.setAmount((float) nutrientJSON.optDouble("amount", 0));
					data.addNutrient(nutrient);
				}
			}
		}
		return data;
	}
}
