/*
 * Wraps one SleepDetailData as a BaseResponse. NULLRESPONSE is built once when the class loads and
 * carries an empty SleepDetailData, so callers read zero totals and an empty period list instead
 * of null.
 */
package com.fennotor.android.display.api;

public class SleepResponse extends BaseResponse {
    // Used to prevent null pointer / npe and provide default values
    public static SleepResponse NULLRESPONSE = initEmptyResponse();
    
    private SleepDetailData sleepData;
    
    public SleepDetailData getSleepDetailData() { return sleepData; }
    
    private static SleepResponse initEmptyResponse() {
        SleepResponse response = new SleepResponse();
        response.setSleepDetailData(new SleepDetailData());
        return response;
    }
    
    public void setSleepDetailData(SleepDetailData sleepDetailData) {
        this.sleepData = sleepDetailData;
    }
}
