/*
 * Turns a JSON sleep payload into a SleepResponse. getResponse reads the start date from the root
 * and takes efficiency, totals and periods from the first entry of the days array only. It always
 * marks the result as status 200.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepResponseParser extends JsonResponseParser<SleepResponse> {

	@Override
	protected SleepResponse getResponse() {
	    SleepResponse response = new SleepResponse();

	    JSONReader reader = new JSONReader(getJsonData());
	    SleepDetailData data = new SleepDetailData();
	    data.setDate(reader.optString("startDate"));
	    // The double is narrowed to float, and the setter then clamps it into 0..1.
	    data.setEfficiency((float)reader.optDouble("days[0].efficiency"));
	    data.setTotalLying(reader.optInt("days[0].totalLying"));
	    data.setTotalSleep(reader.optInt("days[0].totalSleep"));
	    
        JSONArray periods = reader.optJSONArray("days[0].sleepPeriods");
        if (periods != null) {
            for (int i = 0; i < periods.length(); i++) {
                // Entries that are not JSON objects give null and are skipped, so periods keep
                // array order but may be fewer than the array length.
                JSONObject periodJSON = periods.optJSONObject(i);
                if (periodJSON != null) {
                    SleepPeriod period = new SleepPeriod();
                    period.setMinuteIndex(periodJSON.optInt("minuteIndex"));
                    period.setDuration(periodJSON.optInt("duration"));
                    period.setState(SleepPeriod.State.toState(periodJSON.optString("state")));
                    data.addPeriod(period);
                }
            }
        }
	    response.setSleepDetailData(data);
	    response.setStatus(new Status(200, "Success"));
	    return response;
	}
}
