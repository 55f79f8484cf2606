/*
 * Builds a FoodListResponse from a food-list-resp document with a SAX handler. The inherited
 * handler reports each parsed food, measure, nutrient and name through the on…Parsed callbacks and
 * keeps an inFood flag; this handler routes those reports with its own inRecipe flag. Foods inside
 * a recipe go to that recipe and all other foods go to the food list, while measures, nutrients
 * and names seen inside a recipe but outside any food belong to the recipe itself. Each list is
 * handed to the response when its closing tag ends.
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FoodListResponseParser extends XmlResponseParser<FoodListResponse> {

   public FoodListResponseParser() {
   }

   /**
    * Each call creates a fresh handler, so the lists and flags of one parse do not carry into the
    * next.
    */
   @Override
   FoodListHandler getHandler() {
      return new FoodListHandler();
   }

   private class FoodListHandler extends AbstractFoodHandler<FoodListResponse> {
      private static final String TAG_RESP = "food-list-resp";
      private static final String TAG_FOOD_LIST = "foodList";
      private static final String TAG_RECIPE_LIST = "recipeList";
      private static final String TAG_RECIPE = "recipe";

      /**
       * Created when the matching opening tag arrives; until then they are null.
       */
      private List<Recipe> recipeList;
      private List<Food> foodList;
      private Recipe recipe;

      private FoodListResponse response;
      private boolean inFoodList;
      private boolean inRecipeList;
      /**
       * Only inRecipe steers where parsed items go.
       */
      private boolean inRecipe;

      @Override
      protected FoodListResponse getResponse() {
         return response;
      }

      @Override
      public void endDocument() throws SAXException {
         super.endDocument();
      }

      @Override
      public void endElement(String nsUri, String localName, String name) throws SAXException {
         // The parent handles the closing tag first, so any nested food or measure is already
         // finished before the list and recipe bookkeeping below.
         super.endElement(nsUri, localName, name);
         if (!localName.equals(TAG_RESP)) {
            if (localName.equals(TAG_FOOD_LIST)) {
               response.setFoodList(foodList);               
               setInFoodList(false);
            }
            else if (localName.equals(TAG_RECIPE_LIST)) {
               response.setRecipeList(recipeList);
               setInRecipeList(false);
            }
            else if (localName.equals(TAG_RECIPE)) {
               // The finished recipe joins recipeList; clearing recipe and inRecipe sends later
               // items back to the plain food list.
               recipeList.add(recipe);
               
               inRecipe = false;
               recipe = null;
            }
         }
      }

      @Override
      public void startDocument() throws SAXException {
         super.startDocument();
      }

      @Override
      public void startElement(String nsUri, String localName, String name, Attributes attributes)
            throws SAXException {
         // The parent sees every opening tag before this handler reacts to the ones it owns.
         super.startElement(nsUri, localName, name, attributes);
         if (localName.equals(TAG_RESP)) {
            initResponse(attributes);
         }
         else if (localName.equals(TAG_FOOD_LIST)) {
            foodList = new ArrayList<Food>();
            setInFoodList(true);
         }
         else if (localName.equals(TAG_RECIPE_LIST)) {
            recipeList = new ArrayList<Recipe>();
            setInRecipeList(true);
         }
         else if (localName.equals(TAG_RECIPE)) {
            // Recipe fields come from the tag's attributes through ParseUtils.getRecipe; its
            // foods, measures, nutrients and name arrive later through the callbacks.
            recipe = ParseUtils.getRecipe(attributes);
            inRecipe = true;
         }
      }
      
      @Override
      protected void initResponse(Attributes attrs) {
         response = new FoodListResponse();
         // The root tag's attributes are stored on the response before any child content is
         // parsed.
         response.setAttributes(attrs);
      }

      @Override
      protected void onFoodParsed(Food f) {
         // A food inside a recipe element belongs to that recipe rather than to the top-level food
         // list.
         if (inRecipe) {
            recipe.addFood(f);
         }
         else {
            foodList.add(f);
         }
      }

      @Override
      protected void onMeasureParsed(Measure m) {
         super.onMeasureParsed(m);     
         // inFood is inherited: a measure inside a food nested in a recipe stays with that food,
         // and only one directly under the recipe is added to the recipe. The same rule applies to
         // nutrients and names below.
         if (inRecipe && !inFood) {
            recipe.addMeasure(m);
         }
      }

      @Override
      protected void onNutrientParsed(Nutrient n) {
         super.onNutrientParsed(n);
         if (inRecipe && !inFood) {
            recipe.addNutrient(n);
         }
      }

      @Override
      protected void onNameParsed(String name) {
         super.onNameParsed(name);
         if (inRecipe && !inFood) {
            recipe.setName(name);
         }
      }

      public boolean isInFoodList() {
         return inFoodList;
      }

      public void setInFoodList(boolean inFoodList) {
         this.inFoodList = inFoodList;
      }

      public boolean isInRecipeList() {
         return inRecipeList;
      }

      public void setInRecipeList(boolean inRecipeList) {
         this.inRecipeList = inRecipeList;
      }
   }
}
