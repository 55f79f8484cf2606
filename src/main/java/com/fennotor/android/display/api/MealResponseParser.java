/*
 * Reads a meal-resp with SAX. The meal element's attributes become a Meal that is set on the
 * response, and each food AbstractFoodHandler finishes is added to that meal, which the meal field
 * holds between callbacks.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <meal-resp><status/><meal id=".." code=".." sCode=".." cals=".." time=".."
 * sTime=".."><food ...>...</food>...</meal></meal-resp>}.
 */
public class MealResponseParser extends XmlResponseParser<MealResponse> {

	@Override
	MealResponseHandler getHandler() {
		return new MealResponseHandler();
	}

	private static class MealResponseHandler extends AbstractFoodHandler<MealResponse> {

		private static final String TAG_RESP = "meal-resp";
		private static final String TAG_MEAL = "meal";

		private MealResponse response;
		private Meal meal;

		@Override
		protected MealResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			response = new MealResponse();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			} else if (localName.equals(TAG_MEAL)) {
				// The meal is kept in the field as well as in the response because onFoodParsed
				// needs it. A second meal element would replace both.
				meal = ParseUtils.getMeal(attributes);
				response.setMeal(meal);
			}
		}

		@Override
		protected void onFoodParsed(Food food) {
			meal.addFood(food);
		}
	}
}
