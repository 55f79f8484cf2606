/*
 * Reads a food-resp with SAX. The handler creates the FoodResponse when the root opens, and
 * AbstractFoodHandler, whose startElement runs first, hands each finished food to onFoodParsed,
 * which stores it.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <food-resp><status/><food ...>...</food></food-resp>}; the food as
 * AbstractFoodHandler reads it.
 */
public class FoodResponseParser extends XmlResponseParser<FoodResponse> {

	@Override
	FoodResponseHandler getHandler() {
		return new FoodResponseHandler();
	}

	private static class FoodResponseHandler extends AbstractFoodHandler<FoodResponse> {

		private static final String TAG_RESP = "food-resp";

		private FoodResponse response;

		@Override
		protected FoodResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			response = new FoodResponse();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			}
		}

		/**
		 * Each parsed food replaces the last, so with several food elements only the final one is
		 * kept.
		 */
		@Override
		protected void onFoodParsed(Food food) {
			response.setFood(food);
		}
	}
}
