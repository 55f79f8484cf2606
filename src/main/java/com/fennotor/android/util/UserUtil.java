package com.fennotor.android.util;

import android.content.Context;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.utils.Logger;

/**
 * The UserUtils class provides several common utility to retrieve user information.
 * 
 */
public class UserUtil {
	private final static Logger logger=Logger.getInstance(UserUtil.class);
	
    /**
     * Checks whether the joules preference is enabled
     * @return boolean that is true if the joules preference is enabled
     */
    public static boolean isEnergyPrefJoules() {
        // Preferences are reread from cache on every call, so a change takes effect on the next
        // conversion. The application singleton must already exist before this is called.
        PreferencesDAO preferencesDAO = new PreferencesDAO(DisplayApplication.getSingleton().getBaseContext()
                .getSharedPreferences("prefs", Context.MODE_PRIVATE));
        boolean isJoules = false;
        try {
            isJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
        }
        catch (DataLoadException d) {
            logger.e(d, "Error loading preferences.");
        }
        return isJoules;
    }
    
    /**
     * Converts energy values depending on whether the joules preference is on
     * @param calorieValue
     * @return double of the converted energy value
     */
    public static <T extends Number> double convertEnergy(T calorieValue) {
        // Each call rereads the preference. When converting many values, check isEnergyPrefJoules
        // once and call caloriesToJoules directly.
        return (isEnergyPrefJoules()) ? caloriesToJoules(calorieValue) : calorieValue.doubleValue();
    }
    
    /**
     * Basic conversion of calorie values to joules
     * @param calorieValue to convert
     * @return double of the converted joule value
     */
    public static <T extends Number> double caloriesToJoules(T calorieValue) {
        return calorieValue.doubleValue() * JOULES_PER_CALORIE;
    }

    /**
     * This is the thermochemical calorie; for example 100 calories gives 418.4 joules.
     */
    public static final double JOULES_PER_CALORIE = 4.184;
	
}
