/*
 * Reads a meal-list-resp with SAX. Each meal element becomes a Meal that is added to the response
 * at once. Foods that AbstractFoodHandler finishes go into the meal whose element opened most
 * recently, which the meal field holds.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <meal-list-resp><status/><meal ...><food ...>...</food>...</meal>...
 * </meal-list-resp>}; each meal as in meal-resp.
 */
public class MealListResponseParser extends XmlResponseParser<MealListResponse> {

	@Override
	MealListResponseHandler getHandler() {
		return new MealListResponseHandler();
	}

	private static class MealListResponseHandler extends AbstractFoodHandler<MealListResponse> {

		private static final String TAG_RESP = "meal-list-resp";
		private static final String TAG_MEAL = "meal";

		private MealListResponse response;
		private Meal meal;

		@Override
		protected MealListResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			response = new MealListResponse();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			} else if (localName.equals(TAG_MEAL)) {
				// The meal is added when its element opens, before its foods, so a meal with no
				// foods is still listed. The field then points onFoodParsed at this meal.
				meal = ParseUtils.getMeal(attributes);
				response.addMeal(meal);
			}
		}

		@Override
		protected void onFoodParsed(Food food) {
			meal.addFood(food);
		}
	}
}
