/*
 * Session command for /api/v1/meals whose reply MealDayResponseParser parses. The query always
 * carries the date and adds mealCode and type only when they are set. Use the two-argument
 * constructor to filter by meal, and call setType before the command builds its query.
 */
package com.fennotor.android.display.http;

import com.fennotor.android.display.api.MealDayResponse;
import com.fennotor.android.display.api.MealDayResponseParser;
import com.fennotor.android.display.nutrition.MealCode;

public class MealDayCommand extends SessionCommand<MealDayResponse> {
	private static final String PATTERN = "/api/v1/meals";

    public enum RequestType { DAY_ESTIMATE, MEAL_LOG, ASSESSMENT }

    private String date;
    private MealCode mealCode;

    /**
     * Stays null unless setType is called, in which case no type parameter is sent.
     */
    private RequestType type;
    
    public MealDayCommand(String date, MealCode mealCode) {
    	this.date = date;
        this.mealCode = mealCode;
    }
    
    /**
     * Leaves mealCode null, so getParameters omits it.
     */
    public MealDayCommand(String date) {
        this.date = date;
    }

    public void setType(RequestType type) {
        this.type = type;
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
        StringBuffer buf = new StringBuffer();
        buf.append("?").append("date").append("=").append(date);
        if (mealCode != null) {
            buf.append("&").append("mealCode").append("=").append(mealCode.getCode());
        }
        if (type != null) {
            // Appended by the enum constant's name; for example, date D, no meal code and
            // setType(MEAL_LOG) give "?date=D&type=MEAL_LOG".
            buf.append("&").append("type").append("=").append(type);
        }

        return buf.toString();
    }

	@Override
	protected MealDayResponseParser getParser() {
		return new MealDayResponseParser();
	}
}
