/*
 * Decodes a 61-byte body of device readings into the shared integer value store under the key
 * constants. Each getter and setter pair reads and writes the same key. Only deserializeBody
 * parses bytes. The setters replace stored values without checking them against the field widths
 * on the wire. The reads follow the wire layout, which differs from the order the keys are
 * declared in.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

public class ExtendedUpdateResponse extends Response {

	private static final long serialVersionUID = 1L;

	public static final String BATTERY_LEVEL = "batteryLevel";
	public static final String MEMORY_LEVEL = "memoryLevel";
	public static final String STEPS_TODAY = "stepsToday";
	public static final String STEPS_YESTERDAY = "stepsYesterday";
	public static final String STEPS_CUMULATIVE = "stepsCumulative";
	public static final String CALORIES_TODAY = "caloriesToday";
	public static final String CALORIES_YESTERDAY = "caloriesYesterday";
	public static final String CALORIES_CUMULATIVE = "caloriesCumulative";
	public static final String METS_TODAY = "metsToday";
	public static final String METS_YESTERDAY = "metsYesterday";
	public static final String METS_CURRENT = "metsCurrent";
	public static final String MODERATE_ACTIVITY_TODAY = "moderateActivityToday";
	public static final String MODERATE_ACTIVITY_YESTERDAY = "moderateActivityYesterday";
	public static final String MODERATE_ACTIVITY_CUMULATIVE = "moderateActivityCumulative";
	public static final String VIGOROUS_ACTIVITY_TODAY = "vigorousActivityToday";
	public static final String VIGOROUS_ACTIVITY_YESTERDAY = "vigorousActivityYesterday";
	public static final String VIGOROUS_ACTIVITY_CUMULATIVE = "vigorousActivityCumulative";
	/**
	 * Read as a signed four-byte int, unlike HEART_RATE, which is a separate unsigned two-byte
	 * value.
	 */
	public static final String HEARTBEATS = "heartbeats";
	public static final String WALKING_DISTANCE_TODAY = "walkingDistanceToday";
	public static final String WALKING_DISTANCE_YESTERDAY = "walkingDistanceYesterday";
	public static final String WALKING_DISTANCE_CUMULATIVE = "walkingDistanceCumulative";
	public static final String WALKING_SPEED_CURRENT = "walkingSpeedCurrent";
	/**
	 * Declared last but read before the three walking distance fields.
	 */
	public static final String HEART_RATE = "heartRate";
	
	@Override
	void deserializeBody(DataInput in) throws IOException {
		// readUnsignedByte yields 0 to 255, so a raw 0xFF byte is stored as 255, not -1.
		setIntegerValue(BATTERY_LEVEL, in.readUnsignedByte());
		setIntegerValue(MEMORY_LEVEL, in.readUnsignedByte());
		// readInt is signed: bytes FF FF FF FF store -1, and counts above 2147483647 come out
		// negative.
		setIntegerValue(STEPS_TODAY, in.readInt());
		setIntegerValue(STEPS_YESTERDAY, in.readInt());
		setIntegerValue(STEPS_CUMULATIVE, in.readInt());
		// Two-byte daily counters are read unsigned, from 0 to 65535, while the cumulative total
		// after them is a signed four-byte int.
		setIntegerValue(CALORIES_TODAY, in.readUnsignedShort());
		setIntegerValue(CALORIES_YESTERDAY, in.readUnsignedShort());
		setIntegerValue(CALORIES_CUMULATIVE, in.readInt());
		// MET values for today and yesterday are single unsigned bytes, limited to 0 to 255.
		setIntegerValue(METS_TODAY, in.readUnsignedByte());
		setIntegerValue(METS_YESTERDAY, in.readUnsignedByte());
		// METS_CURRENT is two bytes wide, while the two MET values before it are one byte each.
		setIntegerValue(METS_CURRENT, in.readUnsignedShort());
		setIntegerValue(MODERATE_ACTIVITY_TODAY, in.readUnsignedShort());
		setIntegerValue(MODERATE_ACTIVITY_YESTERDAY, in.readUnsignedShort());
		// Cumulative activity totals are four-byte ints, so they can hold values such as 70000
		// that the two-byte daily fields cannot.
		setIntegerValue(MODERATE_ACTIVITY_CUMULATIVE, in.readInt());
		setIntegerValue(VIGOROUS_ACTIVITY_TODAY, in.readUnsignedShort());
		setIntegerValue(VIGOROUS_ACTIVITY_YESTERDAY, in.readUnsignedShort());
		setIntegerValue(VIGOROUS_ACTIVITY_CUMULATIVE, in.readInt());
		setIntegerValue(HEARTBEATS, in.readInt());
		// Heart rate sits between heartbeats and the walking distances on the wire, so it must be
		// read here to keep the later offsets right.
		setIntegerValue(HEART_RATE, in.readUnsignedShort());
		setIntegerValue(WALKING_DISTANCE_TODAY, in.readInt());
		setIntegerValue(WALKING_DISTANCE_YESTERDAY, in.readInt());
		setIntegerValue(WALKING_DISTANCE_CUMULATIVE, in.readInt());
		// This final single byte brings the body to 61 bytes. Any further bytes are left unread in
		// the stream.
		setIntegerValue(WALKING_SPEED_CURRENT, in.readUnsignedByte());
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_EXTENDED_UPDATE_RESPONSE;
	}

	/**
	 * Returns whatever deserializeBody or the matching setter last stored under the key.
	 */
	public int getBatteryLevel() {
		return getIntegerValue(BATTERY_LEVEL);
	}

	/**
	 * Stores the value as given. Nothing checks it against the one-byte range the field is decoded
	 * with.
	 */
	public void setBatteryLevel(int batteryLevel) {
		setIntegerValue(BATTERY_LEVEL, batteryLevel);
	}

	public int getMemoryLevel() {
		return getIntegerValue(MEMORY_LEVEL);
	}

	public void setMemoryLevel(int memoryLevel) {
		setIntegerValue(MEMORY_LEVEL, memoryLevel);
	}

	public int getStepsToday() {
		return getIntegerValue(STEPS_TODAY);
	}

	/**
	 * STEPS_TODAY is decoded with readInt, so any int passed here is a value that decoding could
	 * also produce.
	 */
	public void setStepsToday(int stepsToday) {
		setIntegerValue(STEPS_TODAY, stepsToday);
	}

	public int getStepsYesterday() {
		return getIntegerValue(STEPS_YESTERDAY);
	}

	public void setStepsYesterday(int stepsYesterday) {
		setIntegerValue(STEPS_YESTERDAY, stepsYesterday);
	}

	public int getStepsCumulative() {
		return getIntegerValue(STEPS_CUMULATIVE);
	}

	public void setStepsCumulative(int stepsCumulative) {
		setIntegerValue(STEPS_CUMULATIVE, stepsCumulative);
	}

	public int getCaloriesToday() {
		return getIntegerValue(CALORIES_TODAY);
	}

	public void setCaloriesToday(int caloriesToday) {
		setIntegerValue(CALORIES_TODAY, caloriesToday);
	}

	public int getCaloriesYesterday() {
		return getIntegerValue(CALORIES_YESTERDAY);
	}

	public void setCaloriesYesterday(int caloriesYesterday) {
		setIntegerValue(CALORIES_YESTERDAY, caloriesYesterday);
	}

	public int getCaloriesCumulative() {
		return getIntegerValue(CALORIES_CUMULATIVE);
	}

	public void setCaloriesCumulative(int caloriesCumulative) {
		setIntegerValue(CALORIES_CUMULATIVE, caloriesCumulative);
	}

	public int getMetsToday() {
		return getIntegerValue(METS_TODAY);
	}

	public void setMetsToday(int metsToday) {
		setIntegerValue(METS_TODAY, metsToday);
	}

	public int getMetsYesterday() {
		return getIntegerValue(METS_YESTERDAY);
	}

	public void setMetsYesterday(int metsYesterday) {
		setIntegerValue(METS_YESTERDAY, metsYesterday);
	}

	public int getMetsCurrent() {
		return getIntegerValue(METS_CURRENT);
	}

	/**
	 * Decoding yields 0 to 65535 for this key, so a value set outside that range could not have
	 * come from the wire.
	 */
	public void setMetsCurrent(int metsCurrent) {
		setIntegerValue(METS_CURRENT, metsCurrent);
	}

	public int getModerateActivityToday() {
		return getIntegerValue(MODERATE_ACTIVITY_TODAY);
	}

	public void setModerateActivityToday(int moderateActivityToday) {
		setIntegerValue(MODERATE_ACTIVITY_TODAY, moderateActivityToday);
	}

	public int getModerateActivityYesterday() {
		return getIntegerValue(MODERATE_ACTIVITY_YESTERDAY);
	}

	public void setModerateActivityYesterday(int moderateActivityYesterday) {
		setIntegerValue(MODERATE_ACTIVITY_YESTERDAY, moderateActivityYesterday);
	}

	public int getModerateActivityCumulative() {
		return getIntegerValue(MODERATE_ACTIVITY_CUMULATIVE);
	}

	public void setModerateActivityCumulative(int moderateActivityCumulative) {
		setIntegerValue(MODERATE_ACTIVITY_CUMULATIVE, moderateActivityCumulative);
	}

	public int getVigorousActivityToday() {
		return getIntegerValue(VIGOROUS_ACTIVITY_TODAY);
	}

	public void setVigorousActivityToday(int vigorousActivityToday) {
		setIntegerValue(VIGOROUS_ACTIVITY_TODAY, vigorousActivityToday);
	}

	public int getVigorousActivityYesterday() {
		return getIntegerValue(VIGOROUS_ACTIVITY_YESTERDAY);
	}

	public void setVigorousActivityYesterday(int vigorousActivityYesterday) {
		setIntegerValue(VIGOROUS_ACTIVITY_YESTERDAY, vigorousActivityYesterday);
	}

	public int getVigorousActivityCumulative() {
		return getIntegerValue(VIGOROUS_ACTIVITY_CUMULATIVE);
	}

	public void setVigorousActivityCumulative(int vigorousActivityCumulative) {
		setIntegerValue(VIGOROUS_ACTIVITY_CUMULATIVE, vigorousActivityCumulative);
	}

	public int getHeartbeats() {
		return getIntegerValue(HEARTBEATS);
	}

	public void setHeartbeats(int heartbeats) {
		setIntegerValue(HEARTBEATS, heartbeats);
	}

	public int getHeartRate() {
		return getIntegerValue(HEART_RATE);
	}

	/**
	 * Changes only the two-byte rate value. HEARTBEATS is a separate key.
	 */
	public void setHeartRate(int heartRate) {
		setIntegerValue(HEART_RATE, heartRate);
	}

	public int getWalkingDistanceToday() {
		return getIntegerValue(WALKING_DISTANCE_TODAY);
	}

	public void setWalkingDistanceToday(int walkingDistanceToday) {
		setIntegerValue(WALKING_DISTANCE_TODAY, walkingDistanceToday);
	}

	public int getWalkingDistanceYesterday() {
		return getIntegerValue(WALKING_DISTANCE_YESTERDAY);
	}

	public void setWalkingDistanceYesterday(int walkingDistanceYesterday) {
		setIntegerValue(WALKING_DISTANCE_YESTERDAY, walkingDistanceYesterday);
	}

	public int getWalkingDistanceCumulative() {
		return getIntegerValue(WALKING_DISTANCE_CUMULATIVE);
	}

	public void setWalkingDistanceCumulative(int walkingDistanceCumulative) {
		setIntegerValue(WALKING_DISTANCE_CUMULATIVE, walkingDistanceCumulative);
	}

	/**
	 * Returns the last single-byte field, which is 0 to 255 after decoding.
	 */
	public int getWalkingSpeedCurrent() {
		return getIntegerValue(WALKING_SPEED_CURRENT);
	}

	public void setWalkingSpeedCurrent(int walkingSpeedCurrent) {
		setIntegerValue(WALKING_SPEED_CURRENT, walkingSpeedCurrent);
	}

}
