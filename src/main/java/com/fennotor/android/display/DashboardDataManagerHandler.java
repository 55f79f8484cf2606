/*
 * Runs on the looper of the thread that built it and turns each MESSAGE_HTTP_UPDATE carrying
 * SummaryData into a DashboardDataSet. Actual values come from the summary, and targets come from
 * the goals cached in shared preferences. The set is stored in the manager's cache, replacing any
 * entry for the summary's date, and then announced through fireHttpUpdated.
 */
package com.fennotor.android.display;

import android.os.Handler;
import android.os.Message;

import com.fennotor.android.display.api.SummaryData;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.model.Goals;
import com.fennotor.android.utils.Logger;

import java.util.Date;

/**
 * Turns summary data received over HTTP into a dashboard data set and hands it to the manager.
 */
public class DashboardDataManagerHandler extends Handler
{
    /**
     * Message code sent by DashboardUpdateCallback; handleMessage ignores any other code.
     */
    static final int MESSAGE_HTTP_UPDATE = 1;

    private static final Logger logger = Logger.getInstance(DashboardDataManager.class);

    private final CurrentGoalsDAO currentGoalsDAO;
    private final DashboardDataManager manager;

    public DashboardDataManagerHandler(DashboardDataManager dashboardDataManager, CurrentGoalsDAO currentGoalsDAO) {
        manager = dashboardDataManager;
        this.currentGoalsDAO = currentGoalsDAO;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            case MESSAGE_HTTP_UPDATE:

                SummaryData summaryData = (SummaryData) msg.obj;
                Goals currentGoals;
                try {
                    currentGoals = currentGoalsDAO.loadFromCache();
                } catch (DataLoadException e) {
                    logger.e(e, "Error loading goals.");
                    // When goals cannot be read, every target falls back to zero so the data set
                    // is still built and shown.
                    currentGoals = new Goals(0,0,0,0,0,0);
                }

                DashboardDataSet dataSet = new DashboardDataSet();

                Date d = summaryData.getLastSyncDate();
                dataSet.setSyncDate(d);
                // The server's sync time also advances the manager's last update time when it is
                // newer.
                manager.setLastUpdateDate(d);

                // The cache key is the date the server reports, not the date that was requested.
                String date = summaryData.getDate();
                dataSet.setCanonicalDate(date);

                dataSet.setActualValue(DashboardDataType.VIGOROUS, summaryData.getVigorousActivity());
                dataSet.setTargetValue(DashboardDataType.VIGOROUS, currentGoals.getDailyVigMin());

                dataSet.setActualValue(DashboardDataType.STEPS, summaryData.getSteps());
                dataSet.setTargetValue(DashboardDataType.STEPS, currentGoals.getDailySteps());
                dataSet.setActualValue(DashboardDataType.MODERATE, summaryData.getModerateActivity());
                dataSet.setTargetValue(DashboardDataType.MODERATE, currentGoals.getDailyModMin());
                dataSet.setActualValue(DashboardDataType.BURN, summaryData.getExpenditure());
                dataSet.setTargetValue(DashboardDataType.BURN, currentGoals.getDailyCalBurn());
                dataSet.setActualValue(DashboardDataType.SLEEP, summaryData.getSleepMinutes());
                dataSet.setTargetValue(DashboardDataType.SLEEP, currentGoals.getDailySleepMin());
                dataSet.setActualValue(DashboardDataType.SLEEP_EFFICIENCY, summaryData.getSleepEfficiency());
                // There is no sleep-efficiency goal, so efficiency has no target.
                dataSet.setTargetValue(DashboardDataType.SLEEP_EFFICIENCY, 0);
                dataSet.setActualValue(DashboardDataType.CONSUME, summaryData.getConsumption());
                dataSet.setTargetValue(DashboardDataType.CONSUME, currentGoals.getDailyCalIntake());
                
                // The balance target is the burn goal minus the intake goal.
                dataSet.setActualValue(DashboardDataType.BALANCE, summaryData.getBalance());
                // Example: a burn goal of 2500 and an intake goal of 2000 give a balance target of
                // 500.
                dataSet.setTargetValue(DashboardDataType.BALANCE, currentGoals.getDailyCalBurn() - currentGoals.getDailyCalIntake());
                
                // Runs after all values are set, because it marks only entries that already exist
                // in the set.
                dataSet.setSource(DashboardData.Source.HTTP);

                manager.cacheServerData(date, dataSet, true); // Overwrite any cached data for this date

                // Runs only after the cache write, because fireHttpUpdated reads the data set back
                // from the cache.
                manager.fireHttpUpdated(date);
        
                break;
        }
    }
}
