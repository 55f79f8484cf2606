/*
 * Builds a PreferenceListResponse the same way as the other list parsers. The root tag creates the
 * response, each pref start tag reads a Preference from its attributes, and the matching end tag
 * appends it. getHandler makes a new handler for each parse, while the static logger is shared by
 * every handler.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.utils.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PreferenceListResponseParser extends XmlResponseParser<PreferenceListResponse> {
	
	private static final Logger logger = Logger.getInstance(PreferenceListResponseParser.class);

	@Override
	PreferenceListResponseHandler getHandler() {
		return new PreferenceListResponseHandler();
	}

	private class PreferenceListResponseHandler extends BaseResponseHandler<PreferenceListResponse> {
		
		private static final String TAG_RESP = "pref-list-resp";
		private static final String TAG_PREFERENCE = "pref";

		private PreferenceListResponse response;
		private Preference preference;
		
		@Override
		protected PreferenceListResponse getResponse() {
			return response;
		}
		@Override
		protected void initResponse(Attributes attributes) {
			// Logs at debug level each time a root tag starts a new response.
			logger.d("Creating preference list resposne");
			response = new PreferenceListResponse();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			} else if (localName.equals(TAG_PREFERENCE)) {
				// Only the tag's attributes are read; the preference waits in a field until its
				// end tag.
				preference = ParseUtils.getPreference(attributes);
			} 
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			
			if (localName.equals(TAG_RESP)) {
				
			} else if (localName.equals(TAG_PREFERENCE)) {
				// The response must already exist, so a pref element has to close inside a root
				// element that has opened.
				response.addPreference(preference);
			} 
			
		}
		
	}

}
