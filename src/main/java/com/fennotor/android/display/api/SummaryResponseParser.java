/*
 * Builds a SummaryData from a combined JSON payload whose sleep, burn, consumption and step
 * sections each hold their own days array. getResponse reads the first day of each section through
 * the path constants, derives the calorie balance, and turns the lastSync time into a Date with
 * parseSyncDate.
 */
package com.fennotor.android.display.api;

import com.fennotor.android.util.JSONReader;
import com.fennotor.android.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SummaryResponseParser extends JsonResponseParser<SummaryData> {

    private static final Logger logger = Logger.getInstance(SummaryResponseParser.class);
    
    /**
     * Each constant is a dotted path read by JSONReader, with days[0] selecting the first day of
     * that section.
     */
    private static final String LAST_SYNC = "lastSync.dateTime";
    private static final String SLEEP_MINUTES = "sleep.days[0].totalSleep";
    private static final String SLEEP_EFFICIENCY = "sleep.days[0].efficiency";
    private static final String MODERATE_MINUTES = "burn.days[0].intensity.moderate.totalMinutes";
    private static final String VIGOROUS_MINUTES = "burn.days[0].intensity.vigorous.totalMinutes";
    private static final String CONSUME_CALORIES = "consumption.days[0].totalCalories";
    private static final String BURN_CALORIES = "burn.days[0].totalCalories";
    private static final String DAILY_STEPS = "step.days[0].totalSteps";
    
    /**
     * Returns null for null or empty input, and also for text that fails to parse, which is
     * logged. The pattern expects eight date digits, a literal T, six time digits and a numeric
     * zone offset such as +0100. A new formatter per call avoids sharing one, since
     * SimpleDateFormat is not thread-safe.
     */
    private Date parseSyncDate(String date) {
        if (date != null && !"".equals(date)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmssZ");
            try {
                return formatter.parse(date);
            } catch (ParseException pe) {
                logger.w(pe, "Could not read the last sync date.");
            }
        }
        return null;
    }
    
	@Override
	protected SummaryData getResponse() {
		
        SummaryData summaryData = new SummaryData();
		JSONReader summaryJSONData = new JSONReader(getJsonData());
		
		summaryData.setLastSyncDate(parseSyncDate(summaryJSONData.optString(LAST_SYNC)));
		
		int burnActual = summaryJSONData.optInt(BURN_CALORIES);
		int consumeActual = summaryJSONData.optInt(CONSUME_CALORIES);
		// Balance is burn minus intake, so 2400 burned and 1900 consumed gives 500, and the
		// balance goes negative when intake is larger.
		int balanceActual = burnActual - consumeActual;
		summaryData.setExpenditure(burnActual);
		summaryData.setConsumption(consumeActual);
		summaryData.setBalance(balanceActual);

		int moderateActual = summaryJSONData
		        .optInt(MODERATE_MINUTES);
		
		int vigorousActual = summaryJSONData
		        .optInt(VIGOROUS_MINUTES);
		
		summaryData.setModerateActivity(moderateActual);
		summaryData.setVigorousActivity(vigorousActual);
		summaryData.setSteps(summaryJSONData.optInt(DAILY_STEPS));
		// An explicit default of 0 is given here, and this setter does no clamping.
		summaryData.setSleepEfficiency((float)summaryJSONData.optDouble(SLEEP_EFFICIENCY, 0));
		summaryData.setSleepMinutes(summaryJSONData.optInt(SLEEP_MINUTES));
		// The date comes from the payload root, not from any of the sections.
		summaryData.setDate(summaryJSONData.optString("startDate"));
		return summaryData;
	}
	
}
