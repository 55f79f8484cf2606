/*
 * Models one food item: its descriptive fields, the chosen quantity and measure, and lists of
 * Measure and Nutrient objects, each with a code-keyed lookup map that is built lazily. getEnergy
 * combines the current quantity, the weight of the measure named by measureCode, and the "ENERGY"
 * nutrient's getApg value. The copy constructor gives the copy its own lists, but the Measure and
 * Nutrient objects inside them are shared with the source. The two toXML overloads write the same
 * food element: one into a serializer the caller already drives as part of a larger document, and
 * one as a standalone output to a Writer.
 */
package com.fennotor.android.display.api;

import android.util.Xml;

import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class Food extends Identifiable {

   /**
    * Namespace for the food element and its name child; attributes are written with an empty
    * namespace instead.
    */
   private static final String NS = "http://fennotor.com/api/v1/core";
   
   /**
    * Element and attribute names used by toXML; several are short wire names (sCode, dQty, mCode)
    * that differ from the matching field names.
    */
   protected static final String TAG_NAME = "food";
   protected static final String GENERIC = "generic";
   protected static final String NAME = "name";
   protected static final String CODE = "code";
   protected static final String SOURCE = "sCode";
   protected static final String COMMON = "common";
   protected static final String CUSTOM = "custom";
   protected static final String DEFAULT_QUANTITY = "dQty";
   protected static final String QUANTITY = "qty";
   protected static final String DEFAULT_MEASURE = "dMCode";
   protected static final String MEASURE = "mCode";
   protected static final String CATEGORY_CODE = "catCode";
   protected static final String CATEGORY_NAME = "catName";
   
   /**
    * Insertion-ordered measures plus an index by code that stays null until the first getMeasure
    * or setMeasures call; after that, addMeasure keeps the index in step.
    */
   private List<Measure> measures;
   private Map<String, Measure> codeToMeasure;
   /**
    * The code index for nutrients is built on the first getNutrient call from the list as it
    * stands at that moment.
    */
   private List<Nutrient> nutrients;
   private Map<String, Nutrient> codeToNutrient;

   private String name;
   private String code;
   private String source;
   
   private boolean common;
   private boolean custom;
   private boolean generic;

   /**
    * getEnergy reads quantity only; defaultQuantity is carried along and serialized but plays no
    * part in the energy calculation.
    */
   private float defaultQuantity;
   private float quantity;

   /**
    * measureCode selects which entry of measures getEnergy uses, looked up by Measure code.
    */
   private String defaultMeasureCode;
   private String measureCode;
   
   private String categoryCode;
   private String category;
   
   public Food() {   }
   
   /**
    * A null source leaves every field at its default, so the result is an empty Food.
    */
   public Food(Food other) {
      copy(other);
   }   
   
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getCode() {
      return code;
   }

   public void setCode(String code) {
      this.code = code;
   }

   public String getSource() {
      return source;
   }

   public void setSource(String source) {
      this.source = source;
   }

   public boolean isCommon() {
      return common;
   }

   public void setCommon(boolean common) {
      this.common = common;
   }

   public boolean isCustom() {
      return custom;
   }

   public void setCustom(boolean custom) {
      this.custom = custom;
   }

   public boolean isGeneric() {
      return generic;
   }

   public void setGeneric(boolean generic) {
      this.generic = generic;
   }

   public float getDefaultQuantity() {
      return defaultQuantity;
   }

   public void setDefaultQuantity(float defaultQuantity) {
      this.defaultQuantity = defaultQuantity;
   }

   public float getQuantity() {
      return quantity;
   }

   public void setQuantity(float quantity) {
      this.quantity = quantity;
   }

   public String getDefaultMeasureCode() {
      return defaultMeasureCode;
   }

   public void setDefaultMeasureCode(String defaultMeasureCode) {
      this.defaultMeasureCode = defaultMeasureCode;
   }

   public String getMeasureCode() {
      return measureCode;
   }

   public void setMeasureCode(String measureCode) {
      this.measureCode = measureCode;
   }

   public String getCategoryCode() {
      return categoryCode;
   }

   public void setCategoryCode(String categoryCode) {
      this.categoryCode = categoryCode;
   }

   public String getCategory() {
      return category;
   }

   public void setCategory(String category) {
      this.category = category;
   }

   /**
    * Builds the index on first use; an unknown or null code returns null, and if two measures
    * share a code, the one added later is found.
    */
   public Measure getMeasure(String measureCode) {
      if (codeToMeasure == null) {
         initCodeToMeasures();
      }
      return codeToMeasure.get(measureCode);
   }

   /**
    * Never returns null; the caller gets the live list itself, not a copy.
    */
   public List<Measure> getMeasures() {
      if (measures == null) {
         measures =  new ArrayList<Measure>();
      }
      return measures;
   }

   /**
    * remove(m) drops the first element equal to m, so adding an equal measure again moves it to
    * the end instead of duplicating it. The index is touched only if it already exists; otherwise
    * it is built later from the full list.
    */
   public void addMeasure(Measure m) {
      List<Measure> measures = getMeasures();
      measures.remove(m);
      measures.add(m);
      if (codeToMeasure != null) {
         addCodeToMeasure(m);
      }
   }

   /**
    * Rebuilds the index at once; a null list is replaced with a new empty one by getMeasures
    * inside initCodeToMeasures.
    */
   public void setMeasures(List<Measure> measures) {
      this.measures = measures;
      initCodeToMeasures();
   }

   private void initCodeToMeasures() {
      // Calling getMeasures first guarantees the measures field is non-null before the loop below
      // reads it directly.
      codeToMeasure = new HashMap<String, Measure>(getMeasures().size());
      for (Measure measure : measures) {
         addCodeToMeasure(measure);
      }
   }

   private void addCodeToMeasure(Measure measure) {
      // Keyed by Measure code, so a measure whose code matches an earlier one replaces it in the
      // index but not in the list.
      codeToMeasure.put(measure.getCode(), measure);
   }
   
   public Nutrient getNutrient(String code) {
      if (codeToNutrient == null) {
         // Lazily indexes nutrients by code, as with measures; getNutrients first makes sure the
         // field is non-null.
         codeToNutrient = new HashMap<String, Nutrient>(getNutrients().size());
         for (Nutrient nutrient : nutrients) {
            codeToNutrient.put(nutrient.getCode(), nutrient);
         }
      }
      return codeToNutrient.get(code);
   }

   public List<Nutrient> getNutrients() {
      if (nutrients == null) {
         nutrients = new ArrayList<Nutrient>();
      }
      return nutrients;
   }

   public void addNutrient(Nutrient n) {
      getNutrients().add(n);
   }

   public void setNutrients(List<Nutrient> nutrients) {
      this.nutrients = nutrients;
   }
   
   /**
    * Energy is quantity × measure weight × ENERGY getApg; for example, quantity 2, weight 50 and
    * getApg 0.04 give 4.0. The result is 0.0 if either the ENERGY nutrient or the measure for
    * measureCode is missing.
    */
   public double getEnergy() {
      Nutrient energy = getNutrient("ENERGY");
      Measure measure = getMeasure(measureCode);

      return (energy != null && measure != null) ? (getQuantity() * measure.getWeight() * energy.getApg()) : 0.0d;
   }
   
   /**
    * Scalar fields are copied directly; setMeasures also builds the copy's measure index, and both
    * lists are new ArrayLists holding the same element objects as the source.
    */
   private void copy(Food other) {
      if (other == null){
         return;
      }

      setId(other.getId());
      
      name = other.name;
      code = other.code;
      source = other.source;
      
      common = other.common;
      custom = other.custom;
      generic = other.generic;

      defaultQuantity = other.defaultQuantity;
      quantity = other.quantity;

      defaultMeasureCode = other.defaultMeasureCode;
      measureCode = other.measureCode;

      categoryCode = other.categoryCode;
      category = other.category;

      setMeasures(new ArrayList<Measure>(other.getMeasures()));
      setNutrients(new ArrayList<Nutrient>(other.getNutrients()));
   }

   /**
    * Outputs an XML representation of this Food object to the given
    * XmlSerializer.
    */
   public void toXML(XmlSerializer serializer) throws Exception {

      // Writes no document start or end, so the caller owns the document and any namespace prefix.
      serializer.startTag(NS, TAG_NAME);

      // add properties as attributes
      serializer.attribute("", "id", String.valueOf(getId()));
      serializer.attribute("", CODE, code);
      serializer.attribute("", SOURCE, source);
      serializer.attribute("", COMMON, String.valueOf(common));
      serializer.attribute("", CUSTOM, String.valueOf(custom));
      serializer.attribute("", GENERIC, String.valueOf(generic));
      serializer.attribute("", DEFAULT_QUANTITY, String.valueOf(defaultQuantity));
      serializer.attribute("", QUANTITY, String.valueOf(quantity));
      serializer.attribute("", MEASURE, measureCode);
      serializer.attribute("", DEFAULT_MEASURE, defaultMeasureCode);
      // Only category and categoryCode fall back to an empty string when null; the other string
      // attributes are passed as they are.
      serializer.attribute("", CATEGORY_NAME, category != null ? category : "");
      serializer.attribute("", CATEGORY_CODE, categoryCode != null ? categoryCode : "");

      serializer.startTag(NS, NAME);
      // The name is URL-encoded with UTF-8 before being written (for example, a space becomes
      // "+"), so readers must URL-decode it.
      serializer.text(URLEncoder.encode(name, "UTF-8"));
      serializer.endTag(NS, NAME);      
      
      // iterate over measures and nutrients
      for (Nutrient nut : getNutrients()) {
         nut.toXML(serializer);
      }
      for (Measure measure : getMeasures()) {
         measure.toXML(serializer);
      }

      serializer.endTag(NS, TAG_NAME);
   }

   /**
    * Generates a XML document for this food object
    */
   public void toXML(Writer writer) {
      // Same element body as the overload above, but written straight to the writer; no
      // startDocument call is made, so no XML declaration or prefix is set here, and endDocument
      // closes any open tags and flushes.
      XmlSerializer serializer = Xml.newSerializer();

      try {
         serializer.setOutput(writer);

         serializer.startTag(NS, TAG_NAME);

         // add properties as attributes
         serializer.attribute("", "id", String.valueOf(getId()));
         serializer.attribute("", CODE, code);
         serializer.attribute("", SOURCE, source);
         serializer.attribute("", COMMON, String.valueOf(common));
         serializer.attribute("", CUSTOM, String.valueOf(custom));
         serializer.attribute("", GENERIC, String.valueOf(generic));
         serializer.attribute("", DEFAULT_QUANTITY, String.valueOf(defaultQuantity));
         serializer.attribute("", QUANTITY, String.valueOf(quantity));
         serializer.attribute("", MEASURE, measureCode);
         serializer.attribute("", DEFAULT_MEASURE, defaultMeasureCode);
         serializer.attribute("", CATEGORY_NAME, category != null ? category : "");
         serializer.attribute("", CATEGORY_CODE, categoryCode != null ? categoryCode : "");

         serializer.startTag(NS, NAME);
         serializer.text(URLEncoder.encode(name, "UTF-8"));
         serializer.endTag(NS, NAME);         

         // iterate over measures and nutrients
         for (Nutrient nut : getNutrients()) {
            nut.toXML(serializer);
         }
         for (Measure measure : getMeasures()) {
            measure.toXML(serializer);
         }

         serializer.endTag(NS, TAG_NAME);
         serializer.endDocument();

      } catch (Exception e) {
         // Any serializer or encoding failure reaches the caller as an unchecked RuntimeException.
         throw new RuntimeException(e);
      }
   }   
}
