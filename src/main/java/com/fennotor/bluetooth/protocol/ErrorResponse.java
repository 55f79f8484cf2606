package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The abstract base class from which all error responses are derived.
 * 
 */
public abstract class ErrorResponse extends Response {
	public static final String REASON = "reason";
	
	private static final long serialVersionUID = 1L;
    
	/**
	 * Reason codes are 16-bit values counting down from 0xFFFF; the leading zero digits on some
	 * constants do not change the value.
	 */
	public static final int REASON_INVALID_VENDOR_ID = 0x0000FFFF;
    public static final int REASON_INVALID_PARAMETER = 0x0000FFF8;
    public static final int REASON_PAST_EOF = 0xFFFA;
	public static final int REASON_TIMEOUT_TOO_LONG = 0x0000FFFB;
	public static final int REASON_GUARD_VIOLATED = 0x0000FFF9;
	public static final int REASON_ARMBAND_NOT_SET_UP = 0xFFFE;
	public static final int REASON_WEARER_NOT_DETECTED = 0x0000FFFD;
	
	public static final int REASON_NOT_IN_FACTORY = 0xFFFC;
    public static final int REASON_NOT_ALLOWED_HERE = 0xFFF7;
	public static final int REASON_NO_MULTIPART_IN_PROGRESS = 0xFFF6;
	
	public static final int REASON_READ_ONLY_PARAMETER = 0xFFF3;
	public static final int REASON_INVALID_VALUE = 0xFFF4;
    
    /**
	 * The reasons an error might have occurred.
	 */
	public enum Reason {
		InvalidVendorID				(REASON_INVALID_VENDOR_ID),
		InvalidParameter			(REASON_INVALID_PARAMETER),
		PastEOF						(REASON_PAST_EOF),
		TimeoutTooLong				(REASON_TIMEOUT_TOO_LONG),
		GuardViolated				(REASON_GUARD_VIOLATED),
		ArmbandNotSetUp				(REASON_ARMBAND_NOT_SET_UP),
		WearerNotDetected			(REASON_WEARER_NOT_DETECTED),
		NotInFactory				(REASON_NOT_IN_FACTORY),
		NotAllowedHere				(REASON_NOT_ALLOWED_HERE),
		ReadOnlyParameter			(REASON_READ_ONLY_PARAMETER),
		InvalidValue				(REASON_INVALID_VALUE)
		;

		/** Achieve easy access to enums via values.
		 */
		static HashMap<Integer, Reason> map = new HashMap<Integer, Reason>();
		static{
			// Builds the code-to-enum lookup once at class load; codes not listed here map to
			// nothing.
			for (Reason r : Reason.values())
				map.put(r.getValue(), r);
		}
		
		private final int value;
		Reason(int value) { this.value = value; }
		public int getValue() { return value; }
		
		/**
		 * Returns null for any code without an enum constant.
		 */
		public static Reason get(int value) { return map.get(value); }
	}

	@Override
	void deserializeBody(DataInput in)
			throws IOException {
    	// The short is masked to 16 bits so a code such as 0xFFF8 stays 65528 instead of
    	// sign-extending to -8, matching the positive REASON_ constants.
    	reason = in.readShort() & 0xFFFF;
	}

	/**
	 * Gets the reason the request failed (provided one of the reasons is matched).
	 * @return the reason enum<br>
	 * or null if the reason wasn't a recognized reason (rawReason may be extracted).
	 */
	public Reason getReason() {
		// Null when the raw code is unrecognised; use getRawReason in that case.
		return Reason.get(this.reason);
	}

	/** 
	 * @return the raw reason field of this ErrorResponse. 
	 */
	public int getRawReason() {
		return this.reason;
	}

	@Override
	public Map<String, Object> getValueMap() {
		LinkedHashMap<String, Object> valueMap = new LinkedHashMap<String, Object>();
		// The raw numeric code is stored here, not the enum, so unknown codes still appear in the
		// map.
		valueMap.put(REASON, this.reason);
		return valueMap;
	}

	private int reason;
    
	
	@Override
	public boolean equals(Object obj) {
		boolean matches = false;
		if( obj instanceof ErrorResponse ) {
			ErrorResponse otherResponse = (ErrorResponse) obj;
			// Two error responses are equal only when both the reason code and the packet type
			// match, so the same code from different requests differs.
			if( otherResponse.reason == this.reason && otherResponse.getPacketType() == this.getPacketType() )
				matches = true;
		}
		return matches;
	}

	@Override
	protected String valueToDisplayString(String valueName) {
		String s;
		if( REASON.equals(valueName) ) {
			// Shows the enum name, or "null" for an unrecognised code, followed by the hex code,
			// e.g. "InvalidParameter (fff8)".
			s = String.valueOf(getReason()) + " (" + Integer.toHexString(getIntegerValue(REASON)) + ")";
		} else {
			s = super.valueToDisplayString(valueName);
		}
		return s;
	}
    
}
