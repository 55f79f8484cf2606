/*
 * Builds a new BurnResponse on each call from the JSON that getJsonData returns. It reads only the
 * top-level startDate and days[0], so any later days in the array are ignored.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the first day of the burn JSON: its totals and its minutes.
 */
public class BurnResponseParser extends JsonResponseParser<BurnResponse> {

	@Override
	protected BurnResponse getResponse() {
		BurnResponse response = new BurnResponse();
		BurnData data = new BurnData();
		JSONReader reader = new JSONReader(getJsonData());
		data.setDate(reader.optString("startDate"));
		data.setTotalEnergy(reader.optInt("days[0].totalCalories"));
		data.setAverageMets((float) reader.optDouble("days[0].averageMets", 0));
		data.setTotalVigorous(reader.optInt("days[0].intensity.vigorous.totalMinutes"));
		data.setTotalModerate(reader.optInt("days[0].intensity.moderate.totalMinutes"));
		data.setTotalSedentary(reader.optInt("days[0].intensity.sedentary.totalMinutes"));
		data.setTotalNotWorn(reader.optInt("days[0].notWorn.totalMinutes"));

		// Minutes are appended in array order from midnight; entries that are not objects are
		// skipped.
		JSONArray minutes = reader.optJSONArray("days[0].minutes");
		if (minutes != null) {
			for (int i = 0; i < minutes.length(); i++) {
				JSONObject minuteJSON = minutes.optJSONObject(i);
				if (minuteJSON != null) {
					BurnMinute minute = new BurnMinute();
					// Missing or non-numeric energy and mets values become 0 through the optDouble
					// default.
					minute.setEnergy((float) minuteJSON.optDouble("energy", 0));
					minute.setMets((float) minuteJSON.optDouble("mets", 0));
					minute.setIntensity(Intensity.fromCode(minuteJSON.optString("intensity")));
					// optString gives an empty string for a missing key, which matches no Source
					// constant, so a minute with no source gets a null source.
					minute.setSource(BurnMinute.Source.fromCode(minuteJSON.optString("source")));
					// optBoolean returns false when the key is absent.
					minute.setOffArm(minuteJSON.optBoolean("offArm"));
					data.addBurnMinute(minute);
				}
			}
		}
		response.setBurnData(data);
		// The status is always 200, so isSuccess is true for every parsed response, whatever the
		// JSON held.
		response.setStatus(new Status(200, "Success"));
		return response;
	}
}
