/*
 * Builds a Goals model from JSON holding a goals array of type and value entries. getResponse
 * looks up six goal types through readGoal, which rescans the array for each type. It passes the
 * results to the Goals constructor, whose argument order differs from the lookup order.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.JsonResponseParser;
import com.fennotor.android.display.data.model.Goals;
import com.fennotor.android.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parser to turn the goals response into a {@link Goals} model.
 */
public class GoalsResponseParser extends JsonResponseParser<Goals>{

    @Override
    protected Goals getResponse() {
        JSONReader jsonReader = new JSONReader(getJsonData());
        
        int dailyCalBurn = readGoal(jsonReader, Goals.Type.DAILY_CAL_BURN);
        int dailyCalIntake = readGoal(jsonReader, Goals.Type.DAILY_CAL_INTAKE);
        int dailyModMin = readGoal(jsonReader, Goals.Type.DAILY_MOD_MIN);
        int dailySleepMin = readGoal(jsonReader, Goals.Type.DAILY_SLEEP_MIN);
        int dailyVigMin = readGoal(jsonReader, Goals.Type.DAILY_VIG_MIN);
        int dailySteps = readGoal(jsonReader, Goals.Type.DAILY_STEPS);
        
        return new Goals(dailyCalIntake, dailyCalBurn,dailyVigMin,dailyModMin, dailySteps, dailySleepMin);
    }

    private int readGoal(JSONReader jsonReader, Goals.Type type) {
        // A missing goals array, a missing type or a missing or non-numeric value all give 0, and
        // with duplicate types the first entry wins; an array holding only a DAILY_SLEEP_MIN entry
        // of 480 still yields a sleep goal of 0.
        JSONArray goals = jsonReader.optJSONArray("goals");
        // The sleep goal is only read when more than one goal is present
        if (null != goals && (Goals.Type.DAILY_SLEEP_MIN != type || goals.length() > 1)) {
            for (int i = 0; i < goals.length(); i++) {
                JSONObject goal = goals.optJSONObject(i);
                if (isType(goal, type)) {
                    return goal.optInt("value", 0);
                }
            }
        }
        return 0;
    }

    private boolean isType(JSONObject goal, Goals.Type type) {
        // optString gives an empty string when type is absent, which matches no enum name; the
        // comparison is case-sensitive.
        return null != goal && type.name().equals(goal.optString("type"));
    }
    
    
}
