/*
 * Returns a response body unchanged, as a string, by reading the whole stream with IOUtil; read
 * errors pass to the caller as IOException.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.ResponseParser;
import com.fennotor.android.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

public class RawResponseParser implements ResponseParser<String> {

    @Override
    public String parse(InputStream inputStream) throws IOException {
        return IOUtil.toString(inputStream);
    }
}
