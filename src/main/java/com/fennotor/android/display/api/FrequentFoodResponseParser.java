/*
 * Builds a FrequentFoodResponse with a SAX handler. Each freqFoodList opening tag starts a new
 * list tagged with its mealCode attribute, foods reported by the inherited handler are added to
 * that list, and the closing tag files the list in the response under that meal code.
 */
package com.fennotor.android.display.api;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FrequentFoodResponseParser extends XmlResponseParser<FrequentFoodResponse> {

   /**
    * The current meal code and list live on the outer parser, so they are shared by every handler
    * that getHandler creates.
    */
   private String mealCode;
   private List<Food> foodList;

   public FrequentFoodResponseParser() {
   }

   @Override
   MealDayResponseHandler getHandler() {
      return new MealDayResponseHandler();
   }

   private class MealDayResponseHandler extends AbstractFoodHandler<FrequentFoodResponse> {
      private static final String TAG_RESP = "freq-food-resp";
      private static final String TAG_FREQUENT = "freqFoodList";

      private FrequentFoodResponse response;

      @Override
      protected FrequentFoodResponse getResponse() {
         return response;
      }

      @Override
      public void endElement(String nsUri, String localName, String name) throws SAXException {
         super.endElement(nsUri, localName, name);
         // A repeated meal code replaces the list filed earlier under that code.
         if (localName.equals(TAG_FREQUENT)) {
            response.addFood(mealCode, foodList);
         }
      }

      @Override
      public void startDocument() throws SAXException {
         super.startDocument();
      }

      @Override
      public void startElement(String nsUri, String localName, String name, Attributes attributes)
            throws SAXException {
         super.startElement(nsUri, localName, name, attributes);
         if (localName.equals(TAG_RESP)) {
            initResponse(attributes);
         }
         else if (localName.equals(TAG_FREQUENT)) {
            // A missing mealCode attribute yields null, which addFood files under "B".
            mealCode = attributes.getValue("mealCode");
            foodList = new ArrayList<Food>();
         }
      }

      @Override
      protected void initResponse(Attributes attrs) {
         // Unlike the food-list parser, the root tag's attributes are not copied onto the
         // response.
         response = new FrequentFoodResponse();
      }

      @Override
      protected void onFoodParsed(Food f) {
         // foodList exists only after a freqFoodList opening tag, so foods are expected inside
         // one.
         foodList.add(f);
      }
   }
}
