/*
 * Fetches both user preferences as one multi-request command. Each map entry pairs a key with a
 * path pattern that has one %s slot, and that slot matches the single path parameter, today's date
 * from DateUtils. The replies are parsed by a PreferencesResponseParser, which looks them up under
 * the same two key constants.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.api.MultiResponseParser;
import com.fennotor.android.display.data.model.Preferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PreferencesCommand extends MultiServerCommand<Preferences> {

    public final static String CONSUMPTION_METHOD = "CONSUMPTION_METHOD";
    public final static String ENERGY_IN_JOULES = "ENERGY_IN_JOULES";
    
    /**
     * A single unmodifiable map is shared by all instances, so callers cannot add or change
     * requests.
     */
    private static Map<String, String> REQUESTS = initRequestMap();

    // preference requests
    private static Map<String, String> initRequestMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(CONSUMPTION_METHOD, "/v2/preference/CONSUMPTION_METHOD/%s");
        map.put(ENERGY_IN_JOULES, "/v2/preference/ENERGY_IN_JOULES/%s");
        return Collections.unmodifiableMap(map);
    }

    @Override
    protected Map<String, String> getApiPatterns() {
        return REQUESTS;
    }

    @Override
    protected MultiResponseParser<Preferences> getMultiParser() {
        return new PreferencesResponseParser();
    }

    @Override
    protected Object[] getPathParameters(String pattern) {
        // The pattern argument is ignored: every request gets the same single value, today's date.
        return new String[] {DateUtils.getToday()};
    }

    @Override
    public String getCommandName() {
        return "PreferenceCommand";
    }

}
