package com.fennotor.android.display.data;

import android.content.SharedPreferences;

import com.fennotor.android.display.data.model.PreferenceType;
import com.fennotor.android.display.data.model.Preferences;
import com.fennotor.android.display.http.PreferencesCommand;
import com.fennotor.android.display.http.ServerCommand;

/**
 * Data access object for preferences
 */
public class PreferencesDAO extends BaseDAO<Preferences>
{

    public static final String CONSUMPTION_METHOD = "consumption_method";
    public static final String ENERGY_IN_JOULES = "energy_in_joules";

    private static final String PREFERENCE_TTL = "preference_ttl";

    /**
     * the shared preferences
     */
    private final SharedPreferences prefs;

    /**
     * Create a preferences DAO with the shared preferences for persisting data with
     *
     * @param sharedPreferences the shared preferences for persisting data in
     */
    public PreferencesDAO(final SharedPreferences sharedPreferences)
    {
        this.prefs = sharedPreferences;
    }

    /**
     * Persist the preferences
     *
     * @param preferences the preferences to persist
     */
    protected void cache(final Preferences preferences)
    {
        SharedPreferences.Editor editor = prefs.edit();

        // a missing consumption method is removed so loading falls back to the default.
        if (preferences.getConsumptionMethod() != null)
        {
            editor.putString(CONSUMPTION_METHOD, preferences.getConsumptionMethod().getCode());
        }
        else
        {
            editor.remove(CONSUMPTION_METHOD);
        }
        editor.putBoolean(ENERGY_IN_JOULES, Boolean.TRUE.equals(preferences.getEnergyInJoules()));

        editor.putLong(PREFERENCE_TTL, System.currentTimeMillis() + DAO.DEFAULT_TTL_MS);

        editor.commit();
    }

    /**
     * Load preferences from the cache
     *
     * @return the preferences
     */
    public Preferences loadFromCache()
        throws DataLoadException
    {
        Preferences p = new Preferences();

        // time to live
        p.setTimeToLive(prefs.getLong(PREFERENCE_TTL, -1));

        // consumption method
        String methodCode = prefs.getString(CONSUMPTION_METHOD, PreferenceType.ConsumptionMethod.LOG_MEALS.getCode());
        p.setConsumptionMethod(PreferenceType.ConsumptionMethod.fromCode(methodCode));
        p.setEnergyInJoules(prefs.getBoolean(ENERGY_IN_JOULES, false));

        return p;
    }

    protected ServerCommand<Preferences> getServerCommand()
    {
        return new PreferencesCommand();
    }

    /**
     * A missing TTL reads as -1, so the cache always counts as expired until cache has run.
     */
    protected boolean timeToLiveExpired()
    {
        long time = prefs.getLong(PREFERENCE_TTL, -1);
        return System.currentTimeMillis() > time;
    }

    /**
     * Leaves the TTL in place, so cleared values may still be treated as fresh until it passes.
     */
    public void clearCache()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONSUMPTION_METHOD, "");
        editor.putBoolean(ENERGY_IN_JOULES, false);
        editor.remove(PREFERENCE_TTL);
        editor.commit();
    }
}
