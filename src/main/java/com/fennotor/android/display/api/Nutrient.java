/*
 * Holds one nutrient entry: a code, an mCode, an apg value and an amount, along with public
 * constants for common nutrient codes as the API spells them. ParseUtils.getNutrient fills code,
 * mCode and apg from attributes, and toXML writes those same three back. amount changes only
 * through its setter and is not written by toXML.
 */
package com.fennotor.android.display.api;

import org.xmlpull.v1.XmlSerializer;

public class Nutrient {

	public static final String TAG_NAME = "nutrient";
	/**
	 * Unlike TAG_NAME these are not final; their strings match apiCode values in NutrientCode,
	 * e.g. FAT and Macro.FAT both use "FAT,_TOTAL".
	 */
	public static String PROTEIN = "PROTEIN";
	public static String CALCIUM = "CALCIUM";
	public static String SUGAR = "SUGAR,_TOTAL";
	public static String FAT = "FAT,_TOTAL";
	public static String CARBOHYDRATE = "CARBOHYDRATE";
	public static String CHOLESTEROL = "CHOLESTEROL";
	public static String FIBER = "DIETARY_FIBER,_TOTAL";
	public static String ENERGY = "ENERGY";
	public static String SATURATED_FAT = "SATURATED_FAT";
	public static String SODIUM = "SODIUM";
	public static String POTASSIUM = "POTASSIUM";
	
	
	protected static final String CODE = "code";
	protected static final String M_CODE = "mCode";
	protected static final String APG = "apg";
	
	private static final String NS = "http://vendor.example/api/v1/core";
	
	private String code;
	private String mCode;
	
	private float amount;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getmCode() {
		return mCode;
	}

	public void setmCode(String mCode) {
		this.mCode = mCode;
	}

	/**
	 * Declared among the accessors but filled like the other fields, from the apg attribute in
	 * ParseUtils.getNutrient.
	 */
	private float apg;

	public float getApg() {
		return apg;
	}

	public void setApg(float apg) {
		this.apg = apg;
	}

	public void toXML(XmlSerializer serializer) throws Exception {
		serializer.startTag(NS, TAG_NAME);
		
		serializer.attribute("", CODE, code);
		serializer.attribute("", M_CODE, mCode);
		// apg is written as Float text, so 0.5f becomes "0.5" and an unset apg becomes "0.0".
		serializer.attribute("", APG, String.valueOf(apg));
		
		serializer.endTag(NS, TAG_NAME);
		
	}
	
	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}
}
