package com.fennotor.android.display.api;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler of the XML responses. A subclass builds its response at the root element
 * (initResponse); this class then reads the status element into it:
 * {@code <status code="200" message="OK"/>}. A response with no status element counts as success.
 */
public abstract class BaseResponseHandler<T extends BaseResponse> extends DefaultHandler {

	protected static final String TAG_STATUS = "status";

	protected abstract T getResponse();

	protected abstract void initResponse(Attributes attributes);

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// A status element that arrives before initResponse has built the response is ignored.
		if (localName.equals(TAG_STATUS) && getResponse() != null) {
			String code = attributes.getValue("code");
			// A missing code becomes 0. A non-numeric code throws NumberFormatException out of the
			// parse.
			getResponse().setStatus(new Status(code != null ? Integer.parseInt(code) : 0,
					attributes.getValue("message")));
		}
	}
}
