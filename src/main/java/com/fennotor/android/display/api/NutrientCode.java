/*
 * Groups API nutrient code strings into two enums: Macro pairs each code with an energy factor,
 * and Micro lists the codes for a wider set of nutrients.
 */
package com.fennotor.android.display.api;

public class NutrientCode {

	public static enum Macro {
		
		CARBS("CARBOHYDRATE", 4),
		FAT("FAT,_TOTAL", 9),
		PROTEIN("PROTEIN", 4),
		ALCOHOL("ALCOHOL", 7);
		
		/**
		 * Energy per unit of the macro, e.g. an amount of 20 for PROTEIN gives 20 × 4 = 80, and 10
		 * for FAT gives 10 × 9 = 90.
		 */
		public final int energyFactor;
		public final String apiCode;
		
		private Macro(String apiCode, int energyFactor) {
			this.energyFactor = energyFactor;
			this.apiCode = apiCode;
		}
		
		
	}
	
	public static enum Micro {
		
		TOTAL_FAT("FAT,_TOTAL"),
		SAT_FAT("SATURATED_FAT"),
		CHOLESTEROL("CHOLESTEROL"),
		SODIUM("SODIUM"),
		POTASSIUM("POTASSIUM"),
		TOTAL_CARB("CARBOHYDRATE"),
		FIBER("DIETARY_FIBER,_TOTAL"),
		SUGAR("SUGAR,_TOTAL"),
		PROTEIN("PROTEIN"),
		ALCOHOL("ALCOHOL"),
		SELENIUM("SELENIUM"),
		ZINC("ZINC"),
		NIACIN("NIACIN"),
		IRON("IRON"),
		CALCIUM("CALCIUM"),
		THIAMIN("THIAMIN"),
		COPPER("COPPER"),
		MAGNESIUM("MAGNESIUM"),
		CAFFEINE("CAFFEINE"),
		B12("COBALAMIN_(VITAMIN_B12)"),
		FOLATE("FOLATE_(TOTAL)"),
		VITAMIN_A("VITAMIN_A_(RAE)"),
		VITAMIN_E("VITAMIN_E_(MG)"),
		VITAMIN_C("VITAMIN_C");
		
		/**
		 * Exact string the API uses, including commas and parentheses, e.g. "FOLATE_(TOTAL)" for
		 * FOLATE.
		 */
		public final String apiCode;
		
		private Micro(String apiCode) {
			this.apiCode = apiCode;
		}
		
	}
}
