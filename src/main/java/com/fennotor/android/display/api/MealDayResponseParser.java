/*
 * Builds a MealDayResponse for one day from SAX events. getHandler returns a fresh handler on each
 * call, and the handler keeps the response and the in-progress meal state in fields, so each
 * handler serves one parse. Start tags do one of four things: create the response, open a meal,
 * remember the meal code of a frequent-food list, or attach the day estimate. Foods reported
 * through onFoodParsed go either to the open meal or to the frequent list for the remembered code.
 * The root element must start before any child element, because every other branch writes into
 * response.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MealDayResponseParser extends XmlResponseParser<MealDayResponse> {

	@Override
	MealDayResponseHandler getHandler() {
		return new MealDayResponseHandler();
	}
	
	private static class MealDayResponseHandler extends AbstractFoodHandler<MealDayResponse> {

		private static final String TAG_MEAL_DAY_RESP = "meal-day-resp";
		private static final String TAG_FREQUENT = "freqFoodList";
		private static final String TAG_META_MEAL = "metaMeal";
		private static final String TAG_ESTIMATE = "dayEstimate";
		private static final String TAG_MEAL = "meal";

		private MealDayResponse response;
		
		private boolean inFrequentList;
		private boolean inMeal;
		private Meal meal;
		private DayEstimate dayEstimate;		
		private String mealCode;
		
		@Override
		protected MealDayResponse getResponse() {
			return response;
		}
		
		@Override
		protected void initResponse(Attributes attributes) {
			// Runs when the root tag opens and replaces any earlier response; SAX getValue returns
			// null when the date attribute is absent, so the date can end up null.
			response = new MealDayResponse();
			
			String attr = attributes.getValue("date");
			response.setDate(attr);
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			if (localName.equals(TAG_MEAL_DAY_RESP)) {
				
				//Parent tag
				initResponse(attributes);
				
			} else if (localName.equals(TAG_MEAL)) {
				
				// A meal opens here, and inMeal stays true until its end tag so that any food
				// arriving in between is added to this meal.
				meal = ParseUtils.getMeal(attributes);
				inMeal = true;
				
			} else if (localName.equals(TAG_FREQUENT)) {
				
				// The meal code is kept so that foods reported afterwards are filed under it by
				// onFoodParsed.
				mealCode = attributes.getValue("mealCode");
				inFrequentList = true;
				
			} else if (localName.equals(TAG_ESTIMATE)) {
				
				dayEstimate = ParseUtils.getDayEstimate(attributes);
				response.setDayEstimate(dayEstimate);
				
			} 
			
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			
			if (localName.equals(TAG_MEAL_DAY_RESP)) {
				
				//end of document, the object is built.
				
			} else if (localName.equals(TAG_MEAL)) {
				

				// inMeal is cleared together with dropping meal, so a later food goes to the
				// frequent list or is ignored rather than reaching a null meal.
				inMeal = false;
				response.setMeal(meal);
				meal = null;
				
				
			} else if (localName.equals(TAG_META_MEAL)) {
				
				
			}
			
		}

		@Override
		protected void onFoodParsed(Food food) {
			// inMeal is tested first, so a food inside a meal never goes to the frequent list even
			// when inFrequentList is also true.
			if (inMeal) {
				meal.addFood(food);
			} else if (inFrequentList) {
				response.addFrequent(mealCode, food);
			} 
			
		}

		public static String getTagMetaMeal() {
			return TAG_META_MEAL;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
	}

}
