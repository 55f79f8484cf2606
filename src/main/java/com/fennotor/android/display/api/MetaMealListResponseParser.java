/*
 * Turns a meta-meal list document into a MetaMealListResponse. The root tag creates the response,
 * each metaMeal start tag builds a MetaMeal from its attributes, and the matching end tag appends
 * it. getHandler creates a new inner handler for each parse. The root must open before any
 * metaMeal so that response exists when meals are added.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MetaMealListResponseParser extends XmlResponseParser<MetaMealListResponse> {
	
	@Override
	MetaMealListResponseHandler getHandler() {
		return new MetaMealListResponseHandler();
	}

	private class MetaMealListResponseHandler extends BaseResponseHandler<MetaMealListResponse> {
		
		private static final String TAG_RESP = "meta-meal-list-resp";
		private static final String TAG_META_MEAL = "metaMeal";

		private MetaMealListResponse response;
		private MetaMeal meal;
		
		@Override
		protected MetaMealListResponse getResponse() {
			return response;
		}
		@Override
		protected void initResponse(Attributes attributes) {
			response = new MetaMealListResponse();			
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			} else if (localName.equals(TAG_META_MEAL)) {
				// Only the tag's attributes are used, and the built meal waits in a field until
				// its end tag.
				meal = ParseUtils.getMetaMeal(attributes);
			} 
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			
			if (localName.equals(TAG_RESP)) {
				
			} else if (localName.equals(TAG_META_MEAL)) {
				// The meal is added on the end tag, using the object built by the most recent
				// metaMeal start tag.
				response.addMeal(meal);
			} 
			
		}
		
	}

}
