/*
 * Holds several JSON responses, keyed by name, parsed into JSONObjects in data for subclasses to
 * read.
 */
package com.fennotor.android.display.api;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMultiResponseParser {

   protected Map<String, JSONObject> data;
   
   public JsonMultiResponseParser() {
      this.data = new HashMap<String, JSONObject>();
   }
   
   /**
    * A value that is not a valid JSON object raises a RuntimeException; a repeated key replaces
    * the earlier object.
    */
   private void putResult(String key, String value) {
      try {
         data.put(key, new JSONObject(value));
      } catch (JSONException e) {
         throw new RuntimeException(e);
      }      
   }
   
   /**
    * Processing stops at the first invalid value; entries parsed before it stay in data.
    */
   public void putResults(Map<String, String> responses) {
      for (Map.Entry<String, String> response : responses.entrySet()) {
         putResult(response.getKey(), response.getValue());
      }
   }
   
}
