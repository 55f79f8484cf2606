/*
 * Reads a day-estimate-resp with SAX. The handler makes the response when the root element opens
 * and fills its DayEstimate from the dayEstimate element's attributes through ParseUtils.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <day-estimate-resp><status/><dayEstimate avg=".." avgDOW=".." small=".."
 * large=".." logged=".." weekAgo=".." warning=".."/></day-estimate-resp>}.
 */
public class DayEstimateResponseParser extends XmlResponseParser<DayEstimateResponse> {

	@Override
	DayEstimateResponseHandler getHandler() {
		return new DayEstimateResponseHandler();
	}

	private static class DayEstimateResponseHandler extends BaseResponseHandler<DayEstimateResponse> {

		private static final String TAG_RESP = "day-estimate-resp";
		private static final String TAG_ESTIMATE = "dayEstimate";

		private DayEstimateResponse response;

		@Override
		protected DayEstimateResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			response = new DayEstimateResponse();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// super.startElement is called for every element before the tag check, so any handling
			// it does comes first.
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			} else if (localName.equals(TAG_ESTIMATE)) {
				// The root encloses dayEstimate, so response already exists here. A second
				// dayEstimate would replace the first.
				response.setDayEstimate(ParseUtils.getDayEstimate(attributes));
			}
		}
	}
}
