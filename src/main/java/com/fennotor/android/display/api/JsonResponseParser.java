/*
 * Reads the whole response stream into a string, logs it, and parses it as one JSONObject. The
 * subclass's getResponse then builds the typed result from getJsonData, which is valid only once
 * parse has stored the object.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.util.IOUtil;
import com.fennotor.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseParser<T> implements ResponseParser<T> {
   
   private static final Logger logger = Logger.getInstance(JsonResponseParser.class);
   
   private JSONObject jsonObject;
   
   public JsonResponseParser() {
   }

   @Override
   public T parse(InputStream in) throws IOException {

      String str = IOUtil.toString(in);
      // The full raw body is logged before parsing.
      logger.d("Response", str);
      
      try {
         jsonObject = new JSONObject(str);
      } catch (JSONException e) {
         // Malformed JSON surfaces as an IOException, the same type as a read failure.
         throw new IOException(e);
      }
      
      // jsonObject is instance state holding the latest parse, so getResponse works on the
      // document just read.
      return getResponse();
   }
   
   protected JSONObject getJsonData() {
      return jsonObject;
   }
   
   protected abstract T getResponse();
}
