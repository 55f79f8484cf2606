package com.fennotor.android.display.data;

import android.content.SharedPreferences;

import com.fennotor.android.display.data.model.Armband;
import com.fennotor.android.display.data.model.User;
import com.fennotor.android.display.http.ServerCommand;
import com.fennotor.android.display.http.UserCommand;

/**
 * Data access object for user.
 */
public class UserDAO
    extends BaseDAO<User>
{

    private static final String SERIAL_NUMBER = "serial_number";

    private static final String BOARD_SERIES = "boardSeries";

    private static final String FIRMWARE = "firmware";

    public static final String USER_TTL = "userTTL";

    public static final String REGISTRATION_DATE = "registrationDate";

    /**
     * the shared preferences
     */
    private final SharedPreferences prefs;

    /**
     * Constructor.
     *
     * @param prefs the shared preferences for persisting data with
     */
    public UserDAO(SharedPreferences prefs)
    {
        this.prefs = prefs;
    }

    /**
     * Persist the user
     *
     * @param data the user to persist
     */
    protected void cache(User data)
    {
        SharedPreferences.Editor editor = prefs.edit();

        Armband armband = data.getArmband();

        // Without an armband the previous armband fields stay cached.
        if (armband != null)
        {
            editor.putString(BOARD_SERIES, armband.getBoardSeries());
            editor.putString(SERIAL_NUMBER, armband.getSerial());
            editor.putString(FIRMWARE, armband.getFirmware());
        }

        editor.putString(REGISTRATION_DATE, data.getRegistrationDate());

        editor.putLong(USER_TTL, System.currentTimeMillis() + DAO.DEFAULT_TTL_MS);

        editor.commit();
    }

    /**
     * Load the user from the cache
     *
     * @return the user
     */
    public User loadFromCache()
        throws DataLoadException
    {
        User user = new User();

        // use getStringOrFail to ensure that the key is set
        user.setRegistrationDate(getStringOrFail(REGISTRATION_DATE));

        // time to live
        user.setTimeToLive(prefs.getLong(USER_TTL, -1));

        // use the default empty string
        Armband armband = new Armband();
        user.setArmband(armband);
        armband.setBoardSeries(prefs.getString(BOARD_SERIES, ""));
        armband.setFirmware(prefs.getString(FIRMWARE, ""));
        armband.setSerial(prefs.getString(SERIAL_NUMBER, ""));

        return user;
    }

    /**
     * get the string or fail with a DataLoadException
     *
     * @param key the key
     *
     * @return the string under the key
     */
    private String getStringOrFail(String key)
        throws DataLoadException
    {
        String value = prefs.getString(key, "");

        if ("".equals(value))
        {
            // Produces messages like "No registrationDate date found in shared preferences."
            throw new DataLoadException("No " + key + " date found in shared preferences.");
        }

        return value;
    }

    protected ServerCommand<User> getServerCommand()
    {
        return new UserCommand();
    }

    protected boolean timeToLiveExpired()
    {
        long time = prefs.getLong(USER_TTL, -1);

        return System.currentTimeMillis() > time;
    }

    /**
     * Empties the stored strings but not the TTL, so timeToLiveExpired can still report fresh;
     * loadFromCache then fails on the empty registration date.
     */
    public void clearCache()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BOARD_SERIES, "");
        editor.putString(SERIAL_NUMBER, "");
        editor.putString(FIRMWARE, "");
        editor.putString(REGISTRATION_DATE, "");
        editor.remove(USER_TTL);
        editor.commit();
    }
}
