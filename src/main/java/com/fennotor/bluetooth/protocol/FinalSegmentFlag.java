package com.fennotor.bluetooth.protocol;

import java.util.HashMap;

/**
 * The enumeration of the possible values for the final segment flag. 
 */
public enum FinalSegmentFlag {
	/**
	 * Bit values: 1 marks the last of the file and 2 the last of the request, and 3 combines both.
	 */
	None					 (0),
	LastOfFile				 (1),
	LastOfRequest			 (2),
	LastOfFileAndLastOfRequest(3);
	
	/** Achieve easy access to enums via values.
	 */
	static HashMap<Integer, FinalSegmentFlag> map = new HashMap<Integer, FinalSegmentFlag>();
	static{
		for (FinalSegmentFlag r : FinalSegmentFlag.values())
			map.put(r.getValue(), r);
	}
	
	private final int value;
	FinalSegmentFlag(int value) { this.value = value; }
	public int getValue() { return value; }
	
	/**
	 * Returns null for any value other than 0 to 3.
	 */
	public static FinalSegmentFlag get(int value) { return map.get(value); }
	}
