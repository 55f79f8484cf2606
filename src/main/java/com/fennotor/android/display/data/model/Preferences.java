/*
 * Mutable preference snapshot carrying the time-to-live from Data; both fields start as null and
 * stay null until their setter runs.
 */
package com.fennotor.android.display.data.model;

import com.fennotor.android.display.data.model.PreferenceType.ConsumptionMethod;

public class Preferences extends Data {
	/**
	 * Boxed Boolean, so a caller unboxing an unset value into a plain boolean would throw a
	 * NullPointerException.
	 */
	private Boolean energyInJoules;
	private ConsumptionMethod consumptionMethod;
	
	public Boolean getEnergyInJoules() {
		return energyInJoules;
	}

	public void setEnergyInJoules(Boolean energyInJoules) {
		this.energyInJoules = energyInJoules;
	}

	public ConsumptionMethod getConsumptionMethod() {
		return consumptionMethod;
	}

	public void setConsumptionMethod(ConsumptionMethod consumptionMethod) {
		this.consumptionMethod = consumptionMethod;
	}
}
