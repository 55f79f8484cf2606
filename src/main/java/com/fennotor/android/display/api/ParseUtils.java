/*
 * Static factories that turn the attributes of one SAX start tag into a fresh model object:
 * Nutrient, Measure, Preference, Recipe, Food, Meal, MetaMeal or DayEstimate. Each factory copies
 * the attributes it knows. Numeric text is parsed with the wrapper parse methods, which throw
 * NumberFormatException on malformed input. Recipe and Food share populateFood, so a recipe tag
 * carries every food attribute plus its serving size. The response handlers call these from
 * startElement and keep the result until the matching end tag.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;

public class ParseUtils {
	
	public static Nutrient getNutrient(Attributes attributes) {
		
		Nutrient obj = new Nutrient();
		
		String attr = attributes.getValue(Nutrient.CODE);
		if (attr != null) {
			obj.setCode(attr);
		}
		
		attr = attributes.getValue(Nutrient.M_CODE);
		if (attr != null) {
			obj.setmCode(attr);
		}

		attr = attributes.getValue(Nutrient.APG);
		if (attr != null) {
			// Float.parseFloat accepts forms such as "1.5" or "2e3"; a missing apg leaves the
			// field at 0.
			obj.setApg(Float.parseFloat(attr));
		}
		
		return obj;
	}	
	
	public static Measure getMeasure(Attributes attributes) {
		
		Measure obj = new Measure();
		
		String code = attributes.getValue(Measure.CODE);
		if (code != null) {
			obj.setCode(code);
		}
		
		String weight = attributes.getValue(Measure.WEIGHT);
		if (weight != null) {
			obj.setWeight(Float.parseFloat(weight));
		}
		
		return obj;
	}		

	public static Preference getPreference(Attributes attributes) {
		
		Preference obj = new Preference();
		
		String code = attributes.getValue("code");
		if (code != null) {
			obj.setCode(code);
		}
		
		String value = attributes.getValue("value");
		if (code != null) {
			obj.setValue(value);
		}
		
		return obj;
	}		

	public static Recipe getRecipe(Attributes attributes) {
		
		Recipe recipe = new Recipe();
		// populateFood runs first so a recipe gets id, codes, flags and quantities exactly like a
		// plain food; svng is then parsed as an int, so "2.5" throws.
		populateFood(recipe, attributes);
		
		String attr = attributes.getValue(Recipe.SERVING);
		if (attr != null) {
			recipe.setServingSize(Integer.parseInt(attr));
		}

		return recipe;
	}
	
	public static Food getFood(Attributes attributes) {
		Food food = new Food();
		populateFood(food, attributes);
		return food;
	}

	/**
	 * Unlike the numeric and boolean fields, the code, sCode, dMCode, mCode, catCode and catName
	 * setters are called even when the attribute is absent, which stores null.
	 */
	private static void populateFood(Food food, Attributes attributes) {
		
		String attr = attributes.getValue("id");
		if (attr != null) {
			// id is parsed as a long, so a value such as "9000000000" fits where an int would
			// overflow.
			food.setId(Long.parseLong(attr));
		}
		
		attr = attributes.getValue("code");
		food.setCode(attr);
		
		attr = attributes.getValue("sCode");
		food.setSource(attr);
		
		attr = attributes.getValue("common");
		if (attr != null) {
			// Each flag becomes true only for "true" in any letter case; any other present text
			// sets it to false, and an absent attribute leaves the default.
			food.setCommon(Boolean.parseBoolean(attr));
		}
		
		attr = attributes.getValue("custom");
		if (attr != null) {
			food.setCustom(Boolean.parseBoolean(attr));
		}
		
		attr = attributes.getValue("generic");
		if (attr != null) {
			food.setGeneric(Boolean.parseBoolean(attr));
		}
		
		attr = attributes.getValue("dQty");
		if (attr != null) {
			food.setDefaultQuantity(Float.parseFloat(attr));
		}
		
		attr = attributes.getValue("qty");
		if (attr != null) {
			food.setQuantity(Float.parseFloat(attr));
		}
		
		attr = attributes.getValue("dMCode");
		food.setDefaultMeasureCode(attr);
		
		attr = attributes.getValue("mCode");
		food.setMeasureCode(attr);
		
		attr = attributes.getValue("catCode");
		food.setCategoryCode(attr);
		
		attr = attributes.getValue("catName");
		food.setCategory(attr);
		
	}	
	
	public static Meal getMeal(Attributes attributes) {
		
		Meal meal = new Meal();
		
		String attr = attributes.getValue("code");
		if (attr != null) {
			meal.setCode(attr);
		}
		
		attr = attributes.getValue("sCode");
		if (attr != null) {
			meal.setSource(attr);
		}
		
		attr = attributes.getValue("cals");
		if (attr != null) {
			// cals is read as a whole number, so "250.5" makes Integer.parseInt throw.
			meal.setEnergy(Integer.parseInt(attr));
		}
		
		attr = attributes.getValue("time");
		if (attr != null) {
			meal.setTime(Long.parseLong(attr));
		}
		
		attr = attributes.getValue("sTime");
		if (attr != null) {
			meal.setsTime(Long.parseLong(attr));
		}
		
		attr = attributes.getValue("id");
		if (attr != null) {
			meal.setId(Long.parseLong(attr));
		}		
		
		return meal;
	}

	public static MetaMeal getMetaMeal(Attributes attributes) {
		MetaMeal meta = new MetaMeal();
		
		String foodCount = attributes.getValue(MetaMeal.FOOD_COUNT);
		if (foodCount != null) {
			meta.setFoodCount(Integer.parseInt(foodCount));		
		}
		
		String statusCode = attributes.getValue(MetaMeal.STATUS_CODE);
		meta.setStatusCode(statusCode);
		
		String mealCode = attributes.getValue(MetaMeal.MEAL_CODE);
		// The meal code is passed on even when null, leaving the conversion and the null case to
		// MealCode.fromCode.
		meta.setMealCode(mealCode);
		
		String energy = attributes.getValue(MetaMeal.ENERGY);
		if (energy != null) {
			meta.setEnergy(Integer.parseInt(energy));
		}
		
		String date = attributes.getValue(MetaMeal.DATE);
		meta.setDate(date);
		
		String sourceCode = attributes.getValue(MetaMeal.SOURCE_CODE);
		meta.setSourceCode(sourceCode);
		
		return meta;
	}
	
	public static DayEstimate getDayEstimate(Attributes attributes) {
		DayEstimate estimate = new DayEstimate();
		
		// Every estimate field is an int parsed with Integer.parseInt except warning, which is
		// true only for "true" in any letter case.
		String average = attributes.getValue("avg");
		if (average != null) {
			estimate.setAverage(Integer.parseInt(average));
		}
		
		String averageDOW = attributes.getValue("avgDOW");
		if (averageDOW != null) {
			estimate.setAverageDOW(Integer.parseInt(averageDOW));
		}
		
		String large = attributes.getValue("large");
		if (large != null) {
			estimate.setLarge(Integer.parseInt(large));
		}
		
		String small = attributes.getValue("small");
		if (small != null) {
			estimate.setSmall(Integer.parseInt(small));
		}
		
		String weekAgo = attributes.getValue("weekAgo");
		if (weekAgo != null) {
			estimate.setWeekAgo(Integer.parseInt(weekAgo));
		}
		
		String warning = attributes.getValue("warning");
		if (warning != null) {
			estimate.setWarning(Boolean.parseBoolean(warning));
		}
		
		String logged = attributes.getValue("logged");
		if (logged != null) {
			estimate.setLogged(Integer.parseInt(logged));
		}
		
		return estimate;
	}
	
    
}
