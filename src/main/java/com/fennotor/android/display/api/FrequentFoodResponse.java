/*
 * Holds frequently eaten foods grouped into one list per meal code.
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrequentFoodResponse extends BaseResponse {

   public static final String TAG_NAME = "freq-food-resp";

   private Map<String, List<Food>> foods;

   public List<Food> getFoodsByMeal(String meal) {
      // With no map set, an empty list is returned; with a map, a meal code that is not present
      // gives null.
      return foods == null ? new ArrayList<Food>() : foods.get(meal);
   }
      
   public void setFoods(Map<String, List<Food>> foods) {
      this.foods = foods;
   }
   
   public Map<String, List<Food>> getFoods() {
      if (foods == null) {
         foods = new HashMap<String, List<Food>>();
      }
      return foods;
   }

   public void addFood(String meal, List<Food> food) {
      // A null meal code is stored under "B"; adding a list for a code that already exists
      // replaces the earlier list.
      if (meal == null) {
         meal = "B";
      }
      getFoods().put(meal, food);
   }

}
