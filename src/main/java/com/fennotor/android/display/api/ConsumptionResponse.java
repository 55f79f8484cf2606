package com.fennotor.android.display.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A day's consumption: the whole day's and each logged meal's.
 */
public class ConsumptionResponse extends BaseResponse {

	private String date;
	/**
	 * Keyed by type, so setting a type again replaces its earlier data. A type never set reads as
	 * null.
	 */
	private final Map<ConsumptionType, ConsumptionData> data = new HashMap<ConsumptionType, ConsumptionData>();

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Null when the day or meal has no data.
	 */
	public ConsumptionData getConsumptionData(ConsumptionType type) {
		return data.get(type);
	}

	public void setConsumptionData(ConsumptionType type, ConsumptionData consumptionData) {
		data.put(type, consumptionData);
	}
}
