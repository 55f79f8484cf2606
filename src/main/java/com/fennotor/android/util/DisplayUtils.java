package com.fennotor.android.util;

import android.content.res.Resources;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The DisplayUtils class provides several common utility methods for rendering to the screen.
 * 
 */
public class DisplayUtils {
	/**
	 * Converts an integer representing minutes to a String in the format
	 * hours:minutes. The absolute (positive) value of the input is used. If the
	 * remaining minutes are less than 10 a leading zero is included. The hours
	 * part is always included, even when it is zero.
	 * 
	 * @param minutes a minutes values
	 * @return a String in the format: hours : minutes
	 */
	public static String minutesToHoursAndMinutes(int minutes) {
		int absValue = Math.abs(minutes);
		// For example -125 gives absValue 125, so 2 hours and 5 minutes, formatted as "2:05".
		int hours = absValue / 60;
		int minutes2 = absValue % 60;

		return new StringBuilder().append(Integer.toString(hours)).append(":")
		.append((minutes2 < 10) ? "0" : "").append(minutes2).toString();
	}
	
	/**
	 * Formats seconds as [hours:]mm:ss using the absolute value. The hours part appears only when
	 * it is nonzero; for example 3725 gives "1:02:05" and 125 gives "02:05".
	 */
	public static String secondsToHoursAndMinutesAndSeconds(int seconds) {
		int hours = 0;
		int minutes = 0;
		int absValue = Math.abs(seconds);
		if (absValue >= 3600) {
			hours = absValue / 3600;
			absValue = absValue % 3600;
		}
		minutes = absValue / 60;
		seconds = absValue % 60;
		StringBuffer buffer = new StringBuffer();
		if (hours > 0) {
			buffer.append(hours);
			buffer.append(":");
		}
		// Minutes and seconds are always padded to two digits, so 0 formats as "00:00".
		if(minutes < 10) {
			buffer.append("0");
		}
		buffer.append(minutes);
		buffer.append(":");
		if(seconds < 10) {
			buffer.append("0");
		}
		buffer.append(seconds);
		return buffer.toString();
	}

	/*
	 * Round minutes to zero every hour start
	 */
	public static String getMinutesFromMinutes(int minutes) {
		// Returns only the minutes past the whole hour, unpadded; for example 125 gives "5".
		minutes = Math.abs(minutes);
		String min = Integer.toString(minutes % 60);
		return min;
	}
	
	/*
	 * Get the hours from minutes (not counting the remainder left, each whole
	 * hour)
	 */
	public static String getHoursFromMinutes(int minutes) {
		// Integer division drops the remainder; for example 125 gives "2".
		minutes = Math.abs(minutes);
		String hour = Integer.toString(minutes / 60);
		return hour;
	}
	
	/**
	 * Format a float 
	 * 
	 * @param number a floating point number
	 * @return a formatted number as a String with two decimal digits
	 */
	public static String formatDecimal(float number) {
		// The pattern always yields at least one integer digit and exactly two decimals, so 0.5f
		// gives "0.50". The decimal separator follows the default locale.
		NumberFormat format = new DecimalFormat("0.00");
		return format.format(number);		
	}

	/**
	 * Convert dip to pixel
	 * 
	 * @param res system resources (e.g. getResources())
	 * @param dip density independent pixels
	 * @return pixels for dip
	 */
	public static int dipToPixels(Resources res, float dip) {
		// The result is dip scaled by the display density; for example 10 dip at density 1.5 gives
		// 15.0, rounded to 15.
		float scaledFloatSize = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dip, res.getDisplayMetrics());
		return Math.round(scaledFloatSize);
	}

}
