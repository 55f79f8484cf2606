/*
 * Holds one day's meal data from a meal-day-resp document: date, measures, nutrients, meta meals,
 * frequent foods grouped by meal code, a day estimate, a calorie count and a meal. Every list and
 * map getter creates its collection on first access, so none of them returns null, and the add
 * methods append to those live collections.
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MealDayResponse extends BaseResponse {

   public static final String TAG_NAME = "meal-day-resp";

   private String date;
   private List<Measure> measures;
   private List<Nutrient> nutrients;
   private List<MetaMeal> metaMeals;
   /**
    * Frequent foods by meal code; each code's list is created the first time a food is added under
    * it.
    */
   private Map<String, List<Food>> frequent;
   private DayEstimate dayEstimate;
   /**
    * Held as an integer set by the caller; nothing here derives it from the meals or foods.
    */
   private int calories;
   private Meal meal;

   public Meal getMeal() {
      return meal;
   }

   public void setMeal(Meal meal) {
      this.meal = meal;
   }

   public String getDate() {
      return date;
   }

   /**
    * Never returns null; the live list is returned, so changes made through it are kept.
    */
   public List<Measure> getMeasures() {
      if (measures == null) {
         measures = new ArrayList<Measure>();
      }
      return measures;
   }

   public void addMeasure(Measure measure) {
      getMeasures().add(measure);
   }
   
   public void setMeasures(List<Measure> measures) {
      this.measures = measures;
   }

   public List<Nutrient> getNutrients() {
      if (nutrients == null) {
         nutrients = new ArrayList<Nutrient>();
      }
      return nutrients;
   }

   public void addNutrient(Nutrient nutrient) {
      getNutrients().add(nutrient);
   }
   
   public void setNutrients(List<Nutrient> nutrients) {
      this.nutrients = nutrients;
   }

   public List<MetaMeal> getMetaMeals() {
      if (metaMeals == null) {
         metaMeals = new ArrayList<MetaMeal>();
      }
      return metaMeals;
   }

   public void addMetaMeal(MetaMeal meal) {
      getMetaMeals().add(meal);
   }
   
   public void setMetaMeals(List<MetaMeal> metaMeals) {
      this.metaMeals = metaMeals;
   }

   public Map<String, List<Food>> getFrequent() {
      if (frequent == null) {
         frequent = new HashMap<String, List<Food>>();
      }
      return frequent;
   }

   /**
    * Creates an empty list for an unseen code; for example, the first addFrequent("L", f) creates
    * the "L" list and the second appends to it. A null code is allowed as a HashMap key.
    */
   private List<Food> getFrequent(String mealCode) {
      if (!getFrequent().containsKey(mealCode)) {
         getFrequent().put(mealCode, new ArrayList<Food>());
      }
      return getFrequent().get(mealCode);
   }   
   
   public void addFrequent(String mealCode, Food frequent) {
      getFrequent(mealCode).add(frequent);
   }

   public void setDate(String date) {
      this.date = date;
   }

   public DayEstimate getDayEstimate() {
      return dayEstimate;
   }

   public void setDayEstimate(DayEstimate dayEstimate) {
      this.dayEstimate = dayEstimate;
   }

   public int getCalories() {
      return calories;
   }

   public void setCalories(int calories) {
      this.calories = calories;
   }
}
