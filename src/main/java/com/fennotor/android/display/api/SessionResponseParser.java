/*
 * Reads a session-resp with SAX. The handler creates the SessionResponse when the root opens and
 * copies its sessionId attribute at once, leaving nested elements to the base handler.
 */
package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses {@code <session-resp sessionId=".."><status code="200" message="OK"/></session-resp>}.
 */
public class SessionResponseParser extends XmlResponseParser<SessionResponse> {

	@Override
	SessionResponseHandler getHandler() {
		return new SessionResponseHandler();
	}

	private static class SessionResponseHandler extends BaseResponseHandler<SessionResponse> {

		private static final String TAG_RESP = "session-resp";

		private SessionResponse response;

		@Override
		protected SessionResponse getResponse() {
			return response;
		}

		@Override
		protected void initResponse(Attributes attributes) {
			response = new SessionResponse();
			// Attributes.getValue returns null when the attribute is missing, so the session id
			// stays null then.
			response.setSessionId(attributes.getValue("sessionId"));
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
