/*
 * Holds one measure, a code plus a weight, which can be written as a namespaced measure element;
 * equality and hashing depend on the code alone.
 */
package com.fennotor.android.display.api;

import org.xmlpull.v1.XmlSerializer;

public class Measure {

	public static final String TAG_NAME = "measure";

	protected static final String CODE = "code";
	protected static final String WEIGHT = "weight";

	private static final String NS = "http://vendor.example/api/v1/core";
	
	private String code;
	private float weight;
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}
	
	@Override
	public boolean equals(Object oThat) {
		if (this == oThat)
			return true;
		if (!(oThat instanceof Measure))
			return false;
		Measure that = (Measure) oThat;
		
		// Two measures with the same code are equal whatever their weights, which keeps equals
		// consistent with hashCode; a null code equals only another null code.
		if (this.code == null) {
			return (that.code == null);
		}
		
		return this.code.equals(that.code);
	}
	
	@Override
	public int hashCode() {
		return (code == null) ? 0 : code.hashCode();
	}	

	public void toXML(XmlSerializer serializer) throws Exception {
		serializer.startTag(NS, TAG_NAME);
		
		serializer.attribute("", CODE, code);
		// The weight is written as Float text, so 28.35f becomes "28.35" and an unset weight
		// becomes "0.0".
		serializer.attribute("", WEIGHT, String.valueOf(weight));
		
		serializer.endTag(NS, TAG_NAME);
		
	}	
}
