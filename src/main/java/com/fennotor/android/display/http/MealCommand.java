/*
 * Session command that asks /api/v1/meal for one meal and parses the reply with
 * MealResponseParser. The query is built from the date and the meal's code, both appended
 * unencoded; for example, date D and code C give "?date=D&mealCode=C".
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.MealResponse;
import com.fennotor.android.display.api.MealResponseParser;
import com.fennotor.android.display.nutrition.MealCode;

public class MealCommand extends SessionCommand<MealResponse> {
	private static final String PATTERN = "/api/v1/meal";
    
    private String date;
    private MealCode mealCode;
    
    public MealCommand(String date, MealCode mealCode) {
    	this.date = date;
        this.mealCode = mealCode;
    }

    public String getCommandName() {
    	return "MealCommand";
    }
    
    @Override
    protected String getApiPattern() {
    	return PATTERN;
    }
    
    @Override
    protected String getParameters() {
    	StringBuilder buf = new StringBuilder();
    	buf.append("?");
    	buf.append("date").append("=").append(date);
    	buf.append("&");
    	// mealCode must be non-null here; the constructor does not check it.
    	buf.append("mealCode").append("=").append(mealCode.getCode());
        return buf.toString();
    }

	@Override
	protected MealResponseParser getParser() {
		return new MealResponseParser();
	}
}
