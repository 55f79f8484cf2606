/*
 * Immutable set of six daily targets, fixed once in the constructor and read back through getters,
 * plus the time-to-live inherited from Data, which stays mutable.
 */
package com.fennotor.android.display.data.model;

public final class Goals extends Data {
	
	/**
	 * Lists nine goal kinds, more than the six stored fields; TARGET_DATE, WEIGHT and
	 * WEIGHT_LOOS_WEEK have no matching field in this class.
	 */
	public enum Type {
		DAILY_CAL_INTAKE, DAILY_CAL_BURN, DAILY_MOD_MIN, DAILY_SLEEP_MIN, DAILY_STEPS, DAILY_VIG_MIN, TARGET_DATE, WEIGHT, WEIGHT_LOOS_WEEK
	}
	
    private final int dailyCalIntake;
    private final int dailyCalBurn;
    private final int dailyVigMin;
    private final int dailyModMin;
    private final int dailySteps;
    private final int dailySleepMin;

    /**
     * Arguments map by position, and the sixth, midMin, becomes dailySleepMin, so callers must
     * pass sleep minutes last; no range or sign check is made.
     */
    public Goals(int calIntake, int calBurn, int vigMin, int modMin, int steps, int midMin) {
        dailyCalIntake = calIntake;
        dailyCalBurn = calBurn;
        dailyVigMin = vigMin;
        dailyModMin = modMin;
        dailySteps = steps;
        dailySleepMin = midMin;
    }

    
    /**
     * @return the dailyCalIntake
     */
    public int getDailyCalIntake() {
        return dailyCalIntake;
    }

    
    /**
     * @return the dailyCalBurn
     */
    public int getDailyCalBurn() {
        return dailyCalBurn;
    }

    
    /**
     * @return the dailyVigMin
     */
    public int getDailyVigMin() {
        return dailyVigMin;
    }

    
    /**
     * @return the dailyModMin
     */
    public int getDailyModMin() {
        return dailyModMin;
    }

    
    /**
     * @return the dailySteps
     */
    public int getDailySteps() {
        return dailySteps;
    }

    
    /**
     * @return the dailySleepMin
     */
    public int getDailySleepMin() {
        return dailySleepMin;
    }

}
