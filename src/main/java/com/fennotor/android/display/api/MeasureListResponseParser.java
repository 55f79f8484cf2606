/*
 * Reads a measure-list-resp with SAX into a MeasureListResponse. The root element creates it, and
 * each measure element's attributes become one measure, made by ParseUtils and added in document
 * order.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <measure-list-resp><status/><measure code=".." weight=".."/>...</measure-list-resp>}.
 */
public class MeasureListResponseParser extends XmlResponseParser<MeasureListResponse> {

	@Override
	MeasureListResponseHandler getHandler() {
		return new MeasureListResponseHandler();
	}

	private static class MeasureListResponseHandler extends BaseResponseHandler<MeasureListResponse> {

		private static final String TAG_RESP = "measure-list-resp";
		private static final String TAG_MEASURE = "measure";

		private MeasureListResponse response;

		@Override
		protected MeasureListResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			response = new MeasureListResponse();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals(TAG_RESP)) {
				initResponse(attributes);
			} else if (localName.equals(TAG_MEASURE)) {
				// Measures are added as their elements open. They are empty elements, so nothing
				// waits for their end tag.
				response.addMeasure(ParseUtils.getMeasure(attributes));
			}
		}
	}
}
