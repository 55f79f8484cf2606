/*
 * Reads a food-search-resp with SAX into one page of results. The root element's attributes are
 * passed to setAttributes on the new response, and each food AbstractFoodHandler finishes is
 * appended in document order through onFoodParsed.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <food-search-resp pageNum=".." pageSize=".." total=".." eof=".."><status/>
 * <food ...>...</food>...</food-search-resp>}; each food as AbstractFoodHandler reads it.
 */
public class FoodSearchResponseParser extends XmlResponseParser<FoodSearchResponse> {

	@Override
	FoodSearchResponseHandler getHandler() {
		return new FoodSearchResponseHandler();
	}

	private static class FoodSearchResponseHandler extends AbstractFoodHandler<FoodSearchResponse> {

		private static final String TAG_RESP = "food-search-resp";

		private FoodSearchResponse response;

		@Override
		protected FoodSearchResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			response = new FoodSearchResponse();
			response.setAttributes(attributes);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			}
		}

		@Override
		protected void onFoodParsed(Food food) {
			// Foods are appended, not replaced, so the list keeps every food of the page in order.
			// getFoods creates the list on the first add.
			response.addFood(food);
		}
	}
}
