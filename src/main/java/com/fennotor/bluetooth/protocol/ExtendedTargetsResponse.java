/*
 * Decodes a 14-byte body of five target values into the shared integer value store, keyed by the
 * string constants. Each getter and setter pair reads and writes one of those keys, so a getter
 * returns whatever deserializeBody or its setter last stored.
 */
package com.fennotor.bluetooth.protocol;

import java.io.DataInput;
import java.io.IOException;

public class ExtendedTargetsResponse extends Response {
	
	private static final long serialVersionUID = 1L;
	
	public static final String STEPS_TARGET = "stepsTarget";
	public static final String CALORIE_TARET = "calorieTarget";
	public static final String MODERATE_ACTIVITY_TARGET = "moderateActivityTarget";
	public static final String VIGOROUS_ACTIVITY_TARGET = "vigorousActivityTarget";
	public static final String WALKING_DISTANCE_TARGET = "walkingDistanceTarget";

	@Override
	void deserializeBody(DataInput in) throws IOException {
		setIntegerValue(STEPS_TARGET, in.readInt());
		// readShort sign-extends, so a 0xFFFF on the wire is stored as -1 rather than 65535; the
		// two shorts after it behave the same.
		setIntegerValue(CALORIE_TARET, in.readShort());
		setIntegerValue(MODERATE_ACTIVITY_TARGET, in.readShort());
		setIntegerValue(VIGOROUS_ACTIVITY_TARGET, in.readShort());
		setIntegerValue(WALKING_DISTANCE_TARGET, in.readInt());
	}

	@Override
	public short getPacketType() {
		return Envelope.PACKET_TYPE_EXTENDED_TARGETS_RESPONSE;
	}

	public int getStepsTarget() {
		return getIntegerValue(STEPS_TARGET);
	}

	public void setStepsTarget(int stepsTarget) {
		setIntegerValue(STEPS_TARGET, stepsTarget);
	}

	public int getCalorieTarget() {
		return getIntegerValue(CALORIE_TARET);
	}

	public void setCalorieTarget(int calorieTarget) {
		setIntegerValue(CALORIE_TARET, calorieTarget);
	}

	public int getModerateActivityTarget() {
		return getIntegerValue(MODERATE_ACTIVITY_TARGET);
	}

	public void setModerateActivityTarget(int moderateActivityTarget) {
		setIntegerValue(MODERATE_ACTIVITY_TARGET, moderateActivityTarget);
	}

	public int getVigorousActivityTarget() {
		return getIntegerValue(VIGOROUS_ACTIVITY_TARGET);
	}

	public void setVigorousActivityTarget(int vigorousActivityTarget) {
		setIntegerValue(VIGOROUS_ACTIVITY_TARGET, vigorousActivityTarget);
	}
	
	public int getWalkingDistanceTarget() {
		return getIntegerValue(WALKING_DISTANCE_TARGET);
	}

	public void setWalkingDistanceTarget(int walkingDistanceTarget) {
		setIntegerValue(WALKING_DISTANCE_TARGET, walkingDistanceTarget);
	}
}
