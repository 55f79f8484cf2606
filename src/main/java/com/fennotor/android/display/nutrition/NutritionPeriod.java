/*
 * Holds one meal period's name and image resource ids, its list of foods, a skipped flag and a
 * calorie total. The constructor always seeds the list with a 350-calorie sandwich.
 */
package com.fennotor.android.display.nutrition;

import java.util.ArrayList;
import java.util.List;

public class NutritionPeriod {
	private int nameId=0;
	private int imageId=0;
	
	
	private int cals;
	private ArrayList<NutritionFood> foods;
	
	private boolean skipped = false;
	/**
	 * Starts true, and nothing in this class sets it, so getCals returns the value set through
	 * setCals instead of the food sum.
	 */
	private boolean isMeta = true;
	public NutritionPeriod (int nameId, int imageId) {
		this.foods = new ArrayList<NutritionFood>();

		this.nameId = nameId;
		setImageId(imageId);

		NutritionFood sandwich = new NutritionFood();
		sandwich.setName("Sandwich");
		sandwich.setCals(350);
		
		addFood(sandwich);
	}
	
	public void setNameId(int nameId) {
		this.nameId = nameId;
	}
	
	public int getNameId() {
		return nameId;
	}
	
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	
	public int getImageId() {
		return imageId;
	}
	
	public int getCals() {
		if (isMeta) {
			return cals;	
		}
		else {
			// Sums each food's calories; with only the seeded sandwich this gives 350.
			int cal = 0;
			for(NutritionFood food : foods) {
				cal += food.getCals();
			}
			
			return cal;
		}
		
	}
	
	public void setCals(int cal) {
		cals = cal;
	}
	
	public void addFood(NutritionFood food) {
		foods.add(food);
	}
	
	public List<NutritionFood> getFoods() {
		return foods;
	}
	
	public void setSkipped(boolean flag) {
		skipped = flag;
	}
	
	public boolean isSkipped() {
		return skipped;
	}

}
