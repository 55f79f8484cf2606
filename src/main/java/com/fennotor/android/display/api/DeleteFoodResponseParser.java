/*
 * Reads a delete-food-resp with SAX. The handler only creates an empty DeleteFoodResponse when the
 * root element opens, and any other element goes only to the base handler's startElement, which is
 * called first.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <delete-food-resp><status code=".." message=".."/></delete-food-resp>}.
 */
public class DeleteFoodResponseParser extends XmlResponseParser<DeleteFoodResponse> {

	@Override
	DeleteFoodResponseHandler getHandler() {
		return new DeleteFoodResponseHandler();
	}

	private static class DeleteFoodResponseHandler extends BaseResponseHandler<DeleteFoodResponse> {

		private static final String TAG_RESP = "delete-food-resp";

		private DeleteFoodResponse response;

		@Override
		protected DeleteFoodResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			// The attributes are ignored because a DeleteFoodResponse has no fields of its own to
			// fill.
			response = new DeleteFoodResponse();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			}
		}
	}
}
