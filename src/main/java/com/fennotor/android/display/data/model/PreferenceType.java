/*
 * Maps preference kinds and consumption methods to and from string codes. Each code equals its
 * constant's name, and both fromCode methods do a linear search over values().
 */
package com.fennotor.android.display.data.model;

public enum PreferenceType {
	
	ENERGY_IN_JOULES("ENERGY_IN_JOULES"),
	CONSUMPTION_METHOD("CONSUMPTION_METHOD");

	private String code;
	
	PreferenceType(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
	/**
	 * Returns null for a null or unknown code instead of throwing as valueOf would; matching is
	 * exact and case-sensitive, so "energy_in_joules" yields null.
	 */
	public static PreferenceType fromCode(String code) {
		if(code != null) {
			for(PreferenceType pt : PreferenceType.values()) {
				if(pt.getCode().equals(code)) {
					return pt;
				}
			}
		}
   		return null;
	}

	/**
	 * Nested enum of the allowed values for the consumption method setting; Preferences stores one
	 * of these.
	 */
	public enum ConsumptionMethod {
	    LOG_MEALS("LOG_MEALS"),
	    DAILY_ESTIMATE("DAILY_ESTIMATE"),
	    ASSESSMENT("ASSESSMENT"),
	    THIRD_PARTY("THIRD_PARTY"),
	    OFF("OFF");
	    
		private final String code;
	
	    ConsumptionMethod(String code) {
	        this.code = code;
	    }
	
	    public String getCode() {
	        return code;
	    }
	
	    /**
	     * Same contract as the outer fromCode: a null or unmatched code gives null.
	     */
	    public static ConsumptionMethod fromCode(String code) {
	    	if(code != null) {
	            for (ConsumptionMethod type : ConsumptionMethod.values()) {
	                if (type.getCode().equals(code)) {
	                    return type;
	                }
	            }
	    	}
	        return null;
	    }
	}
}
