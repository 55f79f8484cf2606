/*
 * Builds a Preferences object from the two JSON replies held in the inherited data map, which are
 * keyed by the PreferencesCommand constants. From each reply it reads the value of the first
 * preference entry.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.JsonMultiResponseParser;
import com.fennotor.android.display.api.MultiResponseParser;
import com.fennotor.android.display.data.model.PreferenceType;
import com.fennotor.android.display.data.model.Preferences;
import com.fennotor.android.util.JSONReader;

public class PreferencesResponseParser extends JsonMultiResponseParser implements MultiResponseParser<Preferences> {

	/**
	 * A path that selects the value field of element 0 of the preference array in each reply.
	 */
	private static final String PREFERENCE_VALUE = "preference[0].value";

    /**
     * Each reply is read on its own, so a missing or malformed one affects only its own setting;
     * the opt readers supply their defaults instead of throwing.
     */
    @Override
    public Preferences parse() {
        Preferences preferences = new Preferences();

        // get the consumption method preference
        PreferenceType.ConsumptionMethod consumptionMethodValue = PreferenceType.ConsumptionMethod
                .fromCode(new JSONReader(data.get(PreferencesCommand.CONSUMPTION_METHOD)).optString(PREFERENCE_VALUE));
        // fromCode gets whatever optString returns, including its default when the path is absent,
        // and maps it to a ConsumptionMethod.
        preferences.setConsumptionMethod(consumptionMethodValue);

        // get the energy in joules setting (whether energy is measured in kilojoules vs. kilocalories)
        Boolean energyInJoulesValue = new JSONReader(data.get(PreferencesCommand.ENERGY_IN_JOULES)).optBoolean(PREFERENCE_VALUE);
        // The flag is stored as a Boolean object and chooses between kilojoules and kilocalories.
        preferences.setEnergyInJoules(energyInJoulesValue);

        return preferences;
    }
}
