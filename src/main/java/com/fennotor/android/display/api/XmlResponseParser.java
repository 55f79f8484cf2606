/*
 * Base for XML responses: parse reads the whole stream into a string, logs it, feeds it to the SAX
 * handler a subclass supplies, and returns the response that handler built.
 */
package com.fennotor.android.display.api;

import android.util.Xml;

import com.fennotor.android.util.IOUtil;
import com.fennotor.android.utils.Logger;

import java.io.InputStream;

public abstract class XmlResponseParser<T extends BaseResponse> implements ResponseParser<T> {
    
    private static final Logger logger = Logger.getInstance(XmlResponseParser.class);
    
    @Override
    public T parse(InputStream in) {
        BaseResponseHandler<T> xmlHandler = getHandler();
        try {
            String response = IOUtil.toString(in);
            logger.d("Response", response);
            Xml.parse(response, xmlHandler);
        } catch (Exception e) {
            // Checked and unchecked failures alike are wrapped, so parse declares no exceptions.
            throw new RuntimeException(e);
        }
        return xmlHandler.getResponse();
    }
    
    abstract BaseResponseHandler<T> getHandler();
}
