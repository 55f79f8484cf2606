/*
 * Holds twelve location values and writes each one as a single byte in the body, giving a packet
 * length of 14.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPSIndicator extends OutputPacket {
	public final static String GPS_LOCATION = "gpsLocation"; 
	private static final long serialVersionUID = 1L;
	
	private int[] gpsLocation;
	
	public GPSIndicator() {
		// Starts as twelve zeros. The setter accepts only arrays of this same length.
		gpsLocation = new int[12];
	}

	@Override
	void serializeBody(DataOutput out) throws IOException {
		for(int number : gpsLocation) {
			// writeByte keeps the low 8 bits, so 300 is sent as 44.
			out.writeByte(number);
		}
	}

	@Override
	public int getLength() {
		return 14;
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_GPS_INDICATOR;
	}
	
	public int[] getGPSLocation() {
		return gpsLocation;
	}
	
	/**
	 * Stores the caller's array itself, so later changes to that array alter what gets serialized.
	 * A null argument throws NullPointerException at the length check.
	 */
	public void setGPSLocation(int[] gpsLocation) {
		if (gpsLocation.length != this.gpsLocation.length) throw new IllegalArgumentException("Requires an array of size " + this.gpsLocation.length);
		this.gpsLocation = gpsLocation;
	}

	@Override
	public Map<String, Object> getValueMap() {
		// Copies the values into a list under GPS_LOCATION, the only key in the returned map.
		Map<String, Object> map = new HashMap<String, Object>();
		ArrayList<Integer> gpsLocationArray = new ArrayList<Integer>();
		for (int i=0; i < gpsLocation.length; i++)
		{
			gpsLocationArray.add(i, gpsLocation[i]);
		}
		map.put(GPS_LOCATION, gpsLocationArray);
		return map;
	}
}
