/*
 * Turns a JSON step payload into a StepResponse: the start date and total steps come from the
 * root, and each object in the first day's hours array adds one hourly step count, in order.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class StepResponseParser extends JsonResponseParser<StepResponse> {

	@Override
	protected StepResponse getResponse() {
	    StepResponse response = new StepResponse();
	    StepData data = new StepData();
	    JSONReader reader = new JSONReader(getJsonData());
		data.setDate(reader.optString("startDate"));
		data.setTotalSteps(reader.optInt("totalSteps"));

		JSONArray hours = reader.optJSONArray("days[0].hours");
		if (hours != null) {
		    for (int i = 0; i < hours.length(); i++) {
		        // A non-object entry is skipped without a placeholder, so later hours move up one
		        // position in the stored list.
		        JSONObject hour = hours.optJSONObject(i);
		        if (hour != null) {
    		        data.addStepHour(hour.optInt("totalSteps"));
		        }
		    }
		}
        response.setStepData(data);
        response.setStatus(new Status(200, "Success"));
		return response;
	}
	


}
