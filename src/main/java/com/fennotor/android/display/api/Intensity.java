/*
 * Activity intensity levels; fromCode maps "S", "V" and "M" to their levels, and any other code,
 * including null, to null.
 */
package com.fennotor.android.display.api;

public enum Intensity {

   VIGOROUS,
   MODERATE,
   SEDENTARY;
   
   public static Intensity fromCode(String code) {
      return "S".equals(code) ? SEDENTARY : "V".equals(code) ? VIGOROUS
            : "M".equals(code) ? MODERATE : null;
   }
   
}
