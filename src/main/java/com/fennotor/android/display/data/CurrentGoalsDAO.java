/*
 * Caches Goals in two layers: a static field shared by every instance, and SharedPreferences keyed
 * by Goals.Type names, with an expiry time stored beside them. cache writes both layers, and
 * loadFromCache prefers the memory copy. timeToLiveExpired judges expiry from the stored time
 * alone.
 */
package com.fennotor.android.display.data;

import android.content.SharedPreferences;

import com.fennotor.android.display.data.model.Goals;
import com.fennotor.android.display.http.CurrentGoalsCommand;
import com.fennotor.android.display.http.ServerCommand;

public class CurrentGoalsDAO extends BaseDAO<Goals> {

    public static final String GOAL_TIME_TO_LIVE = "GoalTimeToLive";
    
    private final SharedPreferences prefs;
    
    private static Goals MEM_CACHE;
    
    public CurrentGoalsDAO(SharedPreferences prefs) {
        this.prefs = prefs;
    }
    
    @Override
    protected void cache(Goals data) {
        synchronized (this) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(Goals.Type.DAILY_STEPS.name(), data.getDailySteps());
            editor.putInt(Goals.Type.DAILY_SLEEP_MIN.name(), data.getDailySleepMin());
            editor.putInt(Goals.Type.DAILY_MOD_MIN.name(), data.getDailyModMin());
            editor.putInt(Goals.Type.DAILY_VIG_MIN.name(), data.getDailyVigMin());
            editor.putInt(Goals.Type.DAILY_CAL_BURN.name(), data.getDailyCalBurn());
            editor.putInt(Goals.Type.DAILY_CAL_INTAKE.name(), data.getDailyCalIntake());
            // goals stay valid for ten minutes
            long timeToLive = System.currentTimeMillis() + 600000L;
            editor.putLong(GOAL_TIME_TO_LIVE, timeToLive);
            // commit writes synchronously, so the values are saved before the memory copy is set.
            editor.commit();
            MEM_CACHE = data;
            MEM_CACHE.setTimeToLive(timeToLive);
        }
    }

    @Override
    public Goals loadFromCache() throws DataLoadException {
        // The memory copy is returned without any expiry check.
        if (MEM_CACHE != null) {
            return MEM_CACHE;
        }
        // Missing keys default to 0, so this builds a Goals even when nothing was cached and never
        // actually throws.
        int cal_burn = prefs.getInt(Goals.Type.DAILY_CAL_BURN.name(), 0);
        int cal_intake = prefs.getInt(Goals.Type.DAILY_CAL_INTAKE.name(), 0);
        int mod_min = prefs.getInt(Goals.Type.DAILY_MOD_MIN.name(), 0);
        int sleep_min = prefs.getInt(Goals.Type.DAILY_SLEEP_MIN.name(), 0);
        int vig_min= prefs.getInt(Goals.Type.DAILY_VIG_MIN.name(), 0);
        int steps = prefs.getInt(Goals.Type.DAILY_STEPS.name(), 0);
        // Passes intake, burn, vigorous, moderate, steps and sleep in that order, unlike the write
        // order in cache, so reordering either must keep this call matching the Goals constructor.
        return new Goals(cal_intake, cal_burn, vig_min, mod_min, steps, sleep_min);
    }

    @Override
    protected ServerCommand<Goals> getServerCommand() {
        return new CurrentGoalsCommand();
    }

    @Override
    protected boolean timeToLiveExpired() {
        // A missing expiry reads as -1, which any current time exceeds, so an empty cache counts
        // as expired. After cache runs at time t, the goals stay fresh until t + 600000 ms.
        return System.currentTimeMillis() > prefs.getLong(GOAL_TIME_TO_LIVE, -1);
    }

    @Override
    public void clearCache() {
        // The stored expiry time is removed too, so a load after clearing goes to the server.
        MEM_CACHE = null;
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(Goals.Type.DAILY_STEPS.name());
        edit.remove(Goals.Type.DAILY_SLEEP_MIN.name());
        edit.remove(Goals.Type.DAILY_MOD_MIN.name());
        edit.remove(Goals.Type.DAILY_VIG_MIN.name());
        edit.remove(Goals.Type.DAILY_CAL_BURN.name());
        edit.remove(Goals.Type.DAILY_CAL_INTAKE.name());
        edit.remove(GOAL_TIME_TO_LIVE);
        edit.commit();
    }

}
