/*
 * Models a meal: a code kept in two forms (the raw string and MealCode), plus source, energy, two
 * timestamps and a list of Food. The copy constructor duplicates each food through Food's copy
 * constructor, so edits to a copied meal's foods do not affect the source. toXML writes a full
 * document with a UTF-8 declaration and a "core" prefix, embedding each food through
 * Food.toXML(XmlSerializer).
 */
package com.fennotor.android.display.api;

import android.util.Xml;

import com.fennotor.android.display.nutrition.MealCode;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * A Java representation of the Meal object as defined by the API.
 */
public class Meal extends Identifiable {

   /**
    * The same namespace as Food, so embedded food elements share the core prefix bound in toXML.
    */
   private static final String NS = "http://fennotor.com/api/v1/core";

   protected static final String TAG_NAME = "meal";
   protected static final String CODE = "code";
   protected static final String SOURCE = "sCode";
   protected static final String TIME = "time";
   protected static final String START_TIME = "sTime";
   protected static final String ENERGY = "cals";

   private List<Food> foods;
   /**
    * The setters keep code and mealCode in step, each deriving the other.
    */
   private String code;
   private MealCode mealCode;
   private String source;
   private int energy;
   private long sTime;
   private long time;

   public Meal() {
   }

   public Meal(Meal other) {
      copy(other);
   }
   
   public void addFood(Food food){
      getFoods().add(food);
   }

   public List<Food> getFoods() {
      if (foods == null) {
         foods = new ArrayList<Food>();
      }
      return foods;
   }

   public void setFoods(List<Food> foods) {
      this.foods = foods;
   }

   public MealCode getMealCode() {
      return mealCode;
   }

   public void setMealCode(MealCode mealCode) {
      this.mealCode = mealCode;
      // A null mealCode throws a NullPointerException here.
      this.code = mealCode.getCode();
   }

   public String getCode() {
      return code;
   }

   public void setCode(String code) {
      this.code = code;
      // The enum form is re-derived from the string through MealCode.fromCode.
      this.mealCode = MealCode.fromCode(code);
   }

   public String getSource() {
      return source;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public int getEnergy() {
      return energy;
   }

   public void setEnergy(int energy) {
      this.energy = energy;
   }

   public long getTime() {
      return time;
   }

   public void setTime(long time) {
      this.time = time;
   }
   
   public long getsTime() {
      return sTime;
   }

   public void setsTime(long sTime) {
      this.sTime = sTime;
   }

   /**
    * Both code forms are copied as stored, without re-deriving one from the other; foods are
    * copied one by one, not shared.
    */
   private void copy(Meal other) {
      if (other == null){
         return;
      }

      setId(other.getId());

      code = other.code;
      mealCode = other.mealCode;
      source = other.source;
      energy = other.energy;
      time = other.time;
      sTime = other.sTime;
      
      List<Food> foods = new ArrayList<Food>();
      for(Food f : other.getFoods()){
         Food newFood = new Food(f);
         foods.add(newFood);
      }
      
      setFoods(foods);
   }


   /**
    * Generates an XML document for this meal and writes it to the given writer.
    */
   public void toXML(Writer writer) {
      XmlSerializer serializer = Xml.newSerializer();

      try {
         serializer.setOutput(writer);
         
         // Declares UTF-8 and standalone="yes" before any element.
         serializer.startDocument("UTF-8", true);
         // The prefix is bound before the root tag so both the meal element and the nested food
         // elements use it.
         serializer.setPrefix("core", NS);
         serializer.startTag(NS, TAG_NAME);

         // add properties as attributes 
         serializer.attribute("", "id", String.valueOf(getId()));
         serializer.attribute("", SOURCE, source);
         serializer.attribute("", CODE, code);
         // The energy attribute is the stored integer, not a sum of the foods' getEnergy values.
         serializer.attribute("", ENERGY, String.valueOf(energy));
         serializer.attribute("", START_TIME, String.valueOf(sTime));
         serializer.attribute("", TIME, String.valueOf(time));

         // iterate over foods and serialize them
         for (Food food : getFoods()) {
            // Each food writes its element into this serializer without starting a document of its
            // own.
            food.toXML(serializer);
         }

         serializer.endTag(NS, TAG_NAME);
         serializer.endDocument();

      } catch (Exception e) {
         // Serializer failures reach the caller as an unchecked RuntimeException.
         throw new RuntimeException(e);
      }
   }
}
