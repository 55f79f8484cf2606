package com.fennotor.bluetooth.protocol;

import java.util.HashMap;

/**
 * The identifying IDs for all of the parameters relevant to the armband.
 * The low four bits of each ID give its parameter type.
 */
public enum ParameterID {
	/**
	 * A parameter identifying which board series the armband is.
	 */
	BoardSeries(0x10),
	/**
	 * A parameter identifying the product code of the armband.
	 */
	ProductCode(0x20),
	/**
	 * The parameter giving the device's capabilities.
	 */
	Capabilities(0x30),
	/**
	 * A parameter identifying how much calibration data is available.
	 */
	CalibrationCount(0x40),
	/**
	 * The parameter giving all of the calibration data for a given calibration count value.
	 */
	Calibration(0x53),
	/**
	 * The parameter representing the subject name that's assigned to the device.
	 */
	Subject(0x62),
	/**
	 * The parameter representing the subject's weight.
	 */
	Weight(0x70),
	/**
	 * The parameter representing the subject's height.
	 */
	Height(0x80),
	/**
	 * The parameter representing the subject's sex.
	 */
	Sex(0x90),
	/**
	 * The parameter detailing whether the user is a smoker or not.
	 */
	Smoker(0xA0),
	/**
	 * The parameter that specifes whether the user is left or right handed.
	 */
	Handedness(0xB0),
	/**
	 * The parameter detailing the user's birth date.
	 */
	Birthdate(0xC3),
	/**
	 * The parameter that specifies the subject's current setting's epoch.
	 */
	Epoch(0xD3),
	/**
	 * The parameter that specifies the number of bins.
	 */
	Bins(0xE3),
	/**
	 * The parameter that specifies the current volume.
	 */
	Volume(0xF0),
	/**
	 * The parameter that specifies the subject's age.
	 */
	Age(0x100),
	/**
	 * The parameter that provides the current step target.
	 */
	StepTarget(0x110),
	/**
	 * The parameter that provides the current calorie target.
	 */
	EETarget(0x120),
	/**
	 * The parameter that provides the current moderate activity target.
	 */
	ModerateTarget(0x130),
	/**
	 * The parameter that provides the current vigorous activity target.
	 */
	VigorousTarget(0x140),
	/**
	 * The parameter that provides the current moderate intensity threshold.
	 */
	ModerateThreshold(0x150),
	/**
	 * The parameter that provides the current vigorous intensity threshold.
	 */
	VigorousThreshold(0x160),
	/**
	 * The parameter that provides the running total of steps taken today.
	 */
	StepsToday(0x171),
	/**
	 * The parameter that provides the total of steps taken yesterday.
	 */
	StepsYesterday(0x181),
	/**
	 * The parameter that provides the steps taken in the current bin.
	 */
	StepsRunning(0x191),
	/**
	 * The parameter that provides the running total of calories expended today.
	 */
	EEToday(0x1A0),
	/**
	 * The parameter that provides the total of calories expended yesterday.
	 */
	EEYesterday(0x1B0),
	/**
	 * The parameter that provides the calories expended in the current bin.
	 */
	EERunning(0x1C1),
	/**
	 * The parameter that provides the running total of moderate activity today.
	 */
	ModerateToday(0x1D0),
	/**
	 * The parameter that provides the total of moderate activity yesterday.
	 */
	ModerateYesterday(0x1E0),
	/**
	 * The parameter that provides the moderate activity in the current bin.
	 */
	ModeateRunning(0x1F1),
	/**
	 * The parameter that provides the running total of vigorous activity today.
	 */
	VigorousToday(0x200),
	/**
	 * The parameter that provides the total of vigorous activity yesterday.
	 */
	VigorousYesterday(0x210),
	/**
	 * The parameter that provides the vigorous activity in the current bin.
	 */
	VigorousRunning(0x221),
	/**
	 * The parameter that provides the total activity today.
	 */
	SecondActivity(0x230),
	/**
	 * The parameter that provides the time of the last data update.
	 */
	LastDataUpdate(0x241),
	/**
	 * The parameter that provides the reminder count.
	 */
	ReminderCount(0x250),
	/**
	 * The parameter that sets the time when a reminder should activate.
	 */
	Reminder(0x260),
	/**
	 * The parameter that reports the time zone change periods.
	 */
	TimeZoneChange(0x273);
		
	/**
	 * Must be unique across constants, otherwise the lookup map keeps only the last one.
	 */
	private final int value;
	
	ParameterID(int value) {
		this.value = value;
	}
	
	/**
	 * Return the value of the parameter ID for parameter requests.
	 * 
	 * @return The value.
	 */
	public int getValue() {
		return this.value;
	}
	
	public ParameterType getType() {
		// The mask ranges from 0 to 15; values 4 to 15 fall through the switch and return null.
		int parameterType = value & 0x000F;
		ParameterType returnValue = null;
		switch (parameterType) {
			case 0:
				returnValue =  ParameterType.bit16;
				break;
			case 1:
				returnValue =  ParameterType.bit32;
				break;
			case 2:
				returnValue =  ParameterType.string;
				break;
			case 3:
				returnValue =  ParameterType.bytes;
				break;
		}
		return returnValue;
	}

    /**
     * Built once when the class loads; the map is mutable and package-visible.
     */
    static HashMap<Integer, ParameterID> map = new HashMap<Integer, ParameterID>();

    static {
        for (ParameterID p : ParameterID.values()) {
            map.put(p.getValue(), p);
        }
    }

	public static ParameterID get(int data) {
         // Returns null for an unknown value rather than throwing.
         return map.get(data);
	}
}
