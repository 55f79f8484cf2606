/*
 * Runs a workout as a bound service. Clients use the binder to set the type, target and view
 * descriptor, and to start or stop. While started, the service listens to the app-wide armband
 * data manager. The first fresh reading after start becomes the baseline (start values), and later
 * readings become current values in one WorkoutData object; each write to it holds its lock.
 * Broadcast intents announce start, stop, every data update and the moment the target is met. A
 * handler task refreshes the time value every second and rechecks the target.
 */
package com.fennotor.android.display;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.fennotor.android.display.account.LaunchActivity;
import com.fennotor.android.display.workout.WorkoutData;
import com.fennotor.android.display.workout.WorkoutViewDescriptor;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;
import com.fennotor.bluetooth.protocol.Packet;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

public class WorkoutService extends Service implements ArmbandDataListener
{
    private static final Logger logger = Logger.getInstance(WorkoutService.class);

    /**
     * Fixed notification id, so a second target-met notification replaces the first instead of
     * stacking.
     */
    private static final int HELLO_ID = 1;

    /**
     * Message actions.
     */
    public static final String WORKOUT_SERVICE_STOP_ACTION = "WOSERVICE_STOP_ACTION";
    public static final String WORKOUT_SERVICE_START_ACTION = "WOSERVICE_START_ACTION";
    public static final String WORKOUT_DATA_ACTION = "WOSERVICE_DATA_ACTION";
    public static final String WORKOUT_GOAL_MET_ACTION = "WOSERVICE_GOAL_MET_ACTION";

    /**
     * Extras.
     */
    public static final String WORKOUT_DATA_EXTRA = "WOSERVICE_DATA_EXTRA";
    public static final String WORKOUT_GOAL_DESCRIPTOR_EXTRA = "WOSERVICE_GOAL_DESCRIPTOR_EXTRA";
    public static final String WORKOUT_GOAL_MET_EXTRA = "WOSERVICE_GOAL_MET_EXTRA";

    /**
     * Static copy of the last descriptor set through the binder, so other code can read it without
     * binding; each setWorkoutDescriptionView call overwrites it and nothing here clears it.
     */
    public static WorkoutViewDescriptor s_workoutViewDesc = null;

    // Shared directly with the workout setup screen so it can display the
    // duration that was set.
    public static int s_duration;

    /**
     * Static counterpart of started: start sets it true and stop sets it false, and code outside
     * the service can read it without a binder.
     */
    public static boolean isWorkoutRunning = false;

    private WorkoutViewDescriptor workoutViewDescriptor;
    /**
     * Holds a start and a current value for each metric. It is passed whole as an intent extra, so
     * its class must be one putExtra accepts (Parcelable or Serializable).
     */
    private WorkoutData workoutValues = new WorkoutData();

    private WorkoutData.WorkoutValues type;
    /**
     * Amount the primary value must grow by since the baseline; -1 turns the target check off.
     */
    private int target;

    private boolean started = false;
    /**
     * Latched once the target fires, so the notification and goal broadcast happen at most once
     * per start; start clears it.
     */
    private boolean targetMet = false;

    /**
     * Read only by armbandUpdate and baseLineWorkout; payload-based updates store energy
     * unconverted.
     */
    private boolean isEnergyInJoules;

    /**
     * Handle to messages for keeping time.
     */
    private Handler mHandler = new Handler();

    /**
     * start schedules the timer only while this is 0.
     */
    private long startTime = 0;

    /**
     * True until a reading with source UPDATE has been taken as the baseline; start resets it
     * inside the workoutValues lock.
     */
    private boolean firstPayload = true;

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the timer first, so no further tick broadcasts from a destroyed service.
        mHandler.removeCallbacks(updateTimeTask);
        try
        {
            // The listener and reference are held only after start. stop clears started, so a
            // stopped workout is not released a second time here.
            if (started)
            {
                releaseArmbandDataManager();
            }
        }
        catch (Exception e)
        {
            // Failures while unregistering are only logged, so teardown still finishes.
            logger.w("Error in WorkoutService Unregister: " + e);
        }
    }

    /**
     * Get an ArmbandDataManager
     */
    public void getArmbandDataManager()
    {
        // The manager is an application-wide singleton, so the listener and WORKOUT reference
        // added here must be paired with releaseArmbandDataManager, which stop and onDestroy call.
        ArmbandDataManager armbandDataManager = ArmbandDataManager.getAppSingleton(this.getApplicationContext());

        // Register for updates from the armband.
        armbandDataManager.addArmbandDataListener(this);
        armbandDataManager.acquireReference(DataListenerType.WORKOUT);

        // Request fresh data if the armband service is already ready
        if (armbandDataManager.isArmbandServiceReady())
        {
            // When the armband service is already ready, this asks for data now instead of
            // waiting, so a baseline reading can arrive soon after start.
            armbandDataManager.updateBluetoothData();
        }
    }

    /**
     * Release the ArmbandDataManager
     */
    public void releaseArmbandDataManager()
    {
        // Looks up the same singleton that getArmbandDataManager registered with and undoes both
        // registrations.
        ArmbandDataManager armbandDataManager = ArmbandDataManager.getAppSingleton(this.getApplicationContext());

        // Unregister as a listener from armband
        armbandDataManager.removeArmbandDataListener(this);
        armbandDataManager.releaseReference(DataListenerType.WORKOUT);
        logger.d("Workout reference released.");
    }

    public IBinder onBind(Intent arg0)
    {
        // Every client gets the same binder, so type, target and descriptor set by one client are
        // seen by all.
        return binder;
    }

    /**
     * Binder that handles incoming calls to the workout service.
     */
    private final IWorkoutService.Stub binder = new IWorkoutService.Stub()
    {

        @Override
        public void start() throws RemoteException
        {
            // Registers for armband data, then stamps Time with the current second, calls
            // setStartFromCurrent and resets firstPayload in one locked block, so the next UPDATE
            // reading becomes the baseline.
            getArmbandDataManager();
            logger.w("Starting WORKOUTS");
            started = true;
            isWorkoutRunning = true;
            synchronized (workoutValues)
            {
                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.Time, System.currentTimeMillis() / 1000);
                workoutValues.setStartFromCurrent();
                firstPayload = true;
            }
            // Clearing the latch lets a restarted workout notify again.
            targetMet = false;
            started = true;
            // Removing before posting keeps at most one copy of the timer loop queued even if
            // start is called twice.
            if (startTime == 0)
            {
                mHandler.removeCallbacks(updateTimeTask);
                mHandler.postDelayed(updateTimeTask, 0);
            }
            broadcastStartOfWorkout();
        }

        @Override
        public void stop() throws RemoteException
        {
            // Clearing started first makes any update or tick that still arrives skip target
            // checks and broadcasts.
            started = false;
            isWorkoutRunning = false;
            releaseArmbandDataManager();
            mHandler.removeCallbacks(updateTimeTask);
            broadcastEndOfWorkout();
        }

        @Override
        public boolean isStarted() throws RemoteException
        {
            return started;
        }

        @Override
        public void setWorkoutType(WorkoutDataValuesParceable workoutType) throws RemoteException
        {
            // Stored and returned only; checkForTarget takes its metric from the view descriptor,
            // not from this field.
            type = workoutType.getPacket();
        }

        @Override
        public WorkoutDataValuesParceable getWorkoutType() throws RemoteException
        {
            return new WorkoutDataValuesParceable(type);
        }

        @Override
        public void setDuration(int targetduration) throws RemoteException
        {
            // A value of -1 disables the target check.
            target = targetduration;
            s_duration = target;
        }

        @Override
        public int getDuration() throws RemoteException
        {
            return target;
        }

        /*
         * (non-Javadoc)
         * @see
         * com.fennotor.android.display.IWorkoutService#getUpdatedData()
         */
        @Override
        public WorkoutDataParceable getUpdatedData() throws RemoteException
        {
            // Wraps the live workoutValues object for the caller.
            return new WorkoutDataParceable(workoutValues);
        }

        public void stopService() throws RemoteException
        {
            // onDestroy then removes the timer and releases the armband reference if the workout
            // is still started.
            WorkoutService.this.stopSelf();
        }

        @Override
        public void isJoules(boolean isJoules) throws RemoteException
        {
            // Affects only readings that arrive later; energy values already stored are not
            // converted.
            setEnergyInJoules(isJoules);
        }

        @Override
        public void setWorkoutDescriptionView(WorkoutViewDescriptorParceable descriptor) throws RemoteException
        {
            // checkForTarget reads this descriptor on every update while started, so set it before
            // start.
            workoutViewDescriptor = descriptor.getPacket();
            s_workoutViewDesc = workoutViewDescriptor;
        }

        @Override
        public WorkoutViewDescriptorParceable getWorkoutDescriptionView() throws RemoteException
        {
            return new WorkoutViewDescriptorParceable(workoutViewDescriptor);
        }
    };

    /**
     * Copies cumulative totals from an extended update packet into current values and ignores
     * other packet types. TotalActivity is moderate plus vigorous, for example 12 + 5 = 17. Energy
     * is stored as the packet reports it.
     */
    public void payloadUpdated(Packet payload)
    {
        if (payload instanceof ExtendedUpdateResponse)
        {

            ExtendedUpdateResponse updatePayload = (ExtendedUpdateResponse) payload;

            synchronized (workoutValues)
            {
                double energy = updatePayload.getCaloriesCumulative();
                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.EnergyBurn, energy);

                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.Steps, updatePayload.getStepsCumulative());

                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.Time, System.currentTimeMillis() / 1000);

                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.ModerateActivity, updatePayload
                        .getModerateActivityCumulative());

                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.VigorousActivity, updatePayload
                        .getVigorousActivityCumulative());
                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.TotalActivity, updatePayload
                        .getModerateActivityCumulative()
                        + updatePayload.getVigorousActivityCumulative());

            }
            // Values are stored even when no workout runs, but target checks and broadcasts happen
            // only while started. The check runs first, so a goal-met broadcast comes before the
            // data broadcast of the same reading.
            if (started == true)
            {
                if (!targetMet)
                {
                    checkForTarget();
                }
                broadcastUpdates();
            }
        }
    }

    /**
     * Compares the primary value's delta, cast to int, with target. With target 500, a delta of
     * 499.9 truncates to 499 and is not met; 500.2 becomes 500 and is met. QuickStart workouts
     * never meet a target.
     */
    private void checkForTarget()
    {
        WorkoutData.WorkoutValues type = workoutViewDescriptor.getPrimaryValue();
        if (WorkoutData.WorkoutValues.QuickStart != workoutViewDescriptor.getWorkoutValue())
        {
            int valueDelta = (int) workoutValues.getDelta(type);
            if (started == true && targetMet == false && target != -1 && valueDelta >= target)
            {
                targetMet = true;
                showNotification();
                broadcastTargetMet();
            }

        }
    }

    private void showNotification()
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        int icon = R.drawable.bm_icon;
        CharSequence tickerText = "Target Met";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        Context context = getApplicationContext();
        CharSequence contentTitle = "FennoTor FIT";
        CharSequence contentText = "Workout target met!";

        // Tapping the notification starts LaunchActivity the way the launcher would, with action
        // MAIN and category LAUNCHER.
        Intent notificationIntent = new Intent(this, LaunchActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(HELLO_ID, notification);
    }

    private void broadcastTargetMet()
    {
        Intent i = new Intent(WORKOUT_GOAL_MET_ACTION);
        // Sends both the workout values and the descriptor, so receivers can tell which metric and
        // target were met.
        i.putExtra(WORKOUT_GOAL_MET_EXTRA, workoutValues);
        i.putExtra(WORKOUT_GOAL_DESCRIPTOR_EXTRA, workoutViewDescriptor);
        sendBroadcast(i);
    }

    private void broadcastUpdates()
    {
        // Sent for every reading while started and on every timer tick, so receivers get at least
        // one update a second.
        Intent i = new Intent(WORKOUT_DATA_ACTION);
        i.putExtra(WORKOUT_DATA_EXTRA, workoutValues);
        sendBroadcast(i);

    }

    private void broadcastStartOfWorkout()
    {
        Intent i = new Intent(WORKOUT_SERVICE_START_ACTION);
        sendBroadcast(i);

    }

    private void broadcastEndOfWorkout()
    {
        Intent i = new Intent(WORKOUT_SERVICE_STOP_ACTION);
        sendBroadcast(i);

    }

    /**
     * Timer for updating duration.
     */
    private Runnable updateTimeTask = new Runnable()
    {
        // Runs on the handler's thread, storing time in whole seconds. It re-posts itself every
        // 1000 ms whether or not started is set, until stop or onDestroy removes it.
        public void run()
        {
            synchronized (workoutValues)
            {
                workoutValues.setCurrentValue(WorkoutData.WorkoutValues.Time, System.currentTimeMillis() / 1000);
            }
            if (started == true)
            {
                broadcastUpdates();
                if (!targetMet)
                {
                    checkForTarget();
                }
            }

            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Same mapping as payloadUpdated, but reads a DashboardDataSet and converts energy when joules
     * are set. It handles every today-data reading after the baseline.
     */
    public void armbandUpdate(DashboardDataSet dataSet)
    {
        synchronized (workoutValues)
        {

            double energy = dataSet.getCumulativeValue(DashboardDataType.BURN);
            // the armband counts calories; a joules user's workout counts, and meets its target, in joules
            if (isEnergyInJoules) energy = UserUtil.caloriesToJoules(energy);

            logger.w("UPDATE- Energy Burn: " + energy);

            logger.w("UPDATE- Steps: " + dataSet.getCumulativeValue(DashboardDataType.STEPS));

            logger.w("UPDATE- Moderate: " + dataSet.getCumulativeValue(DashboardDataType.MODERATE));

            logger.w("UPDATE- Vigorous: " + dataSet.getCumulativeValue(DashboardDataType.VIGOROUS));
            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.EnergyBurn, energy);

            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.Steps, dataSet
                    .getCumulativeValue(DashboardDataType.STEPS));

            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.Time, System.currentTimeMillis() / 1000);

            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.ModerateActivity, dataSet
                    .getCumulativeValue(DashboardDataType.MODERATE));
            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.VigorousActivity, dataSet
                    .getCumulativeValue(DashboardDataType.VIGOROUS));
            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.TotalActivity, dataSet
                    .getCumulativeValue(DashboardDataType.MODERATE)
                    + dataSet.getCumulativeValue(DashboardDataType.VIGOROUS));
        }
        if (started == true)
        {
            if (!targetMet)
            {
                checkForTarget();
            }
            broadcastUpdates();
        }
    }

    /**
     * Writes each reading as both start and current value, so every delta is zero right after the
     * baseline. Time is left alone, keeping the stamp from start. Energy goes through the same
     * conversion as armbandUpdate, so start and current use one unit.
     */
    public void baseLineWorkout(DashboardDataSet dataSet)
    {

        synchronized (workoutValues)
        {

            double energy = dataSet.getCumulativeValue(DashboardDataType.BURN);
            // the armband counts calories; a joules user's workout counts, and meets its target, in joules
            if (isEnergyInJoules) energy = UserUtil.caloriesToJoules(energy);

            logger.w("Baseline- Energy Burn: " + energy);

            logger.w("Baseline- Energy Burn: " + dataSet.getCumulativeValue(DashboardDataType.STEPS));

            logger.w("Baseline- Energy Burn: " + dataSet.getCumulativeValue(DashboardDataType.MODERATE));

            logger.w("Baseline- Energy Burn: " + dataSet.getCumulativeValue(DashboardDataType.VIGOROUS));
            workoutValues.setStartValue(WorkoutData.WorkoutValues.EnergyBurn, energy);

            workoutValues.setStartValue(WorkoutData.WorkoutValues.Steps, dataSet
                    .getCumulativeValue(DashboardDataType.STEPS));

            workoutValues.setStartValue(WorkoutData.WorkoutValues.ModerateActivity, dataSet
                    .getCumulativeValue(DashboardDataType.MODERATE));
            workoutValues.setStartValue(WorkoutData.WorkoutValues.VigorousActivity, dataSet
                    .getCumulativeValue(DashboardDataType.VIGOROUS));
            workoutValues.setStartValue(WorkoutData.WorkoutValues.TotalActivity, dataSet
                    .getCumulativeValue(DashboardDataType.MODERATE)
                    + dataSet.getCumulativeValue(DashboardDataType.VIGOROUS));

            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.EnergyBurn, energy);

            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.Steps, dataSet
                    .getCumulativeValue(DashboardDataType.STEPS));

            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.ModerateActivity, dataSet
                    .getCumulativeValue(DashboardDataType.MODERATE));
            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.VigorousActivity, dataSet
                    .getCumulativeValue(DashboardDataType.VIGOROUS));
            workoutValues.setCurrentValue(WorkoutData.WorkoutValues.TotalActivity, dataSet
                    .getCumulativeValue(DashboardDataType.MODERATE)
                    + dataSet.getCumulativeValue(DashboardDataType.VIGOROUS));
        }
    }

    /**
     * Packet version of the baseline: sets only start values, converts no energy, and ignores
     * packet types other than extended updates.
     */
    public void setWorkoutBaseline(Packet payload)
    {
        if (payload instanceof ExtendedUpdateResponse)
        {
            ExtendedUpdateResponse updatePayload = (ExtendedUpdateResponse) payload;

            synchronized (workoutValues)
            {
                double energy = updatePayload.getCaloriesCumulative();

                workoutValues.setStartValue(WorkoutData.WorkoutValues.EnergyBurn, energy);

                workoutValues.setStartValue(WorkoutData.WorkoutValues.Steps, updatePayload.getStepsCumulative());

                workoutValues.setStartValue(WorkoutData.WorkoutValues.ModerateActivity, updatePayload
                        .getModerateActivityCumulative());

                workoutValues.setStartValue(WorkoutData.WorkoutValues.VigorousActivity, updatePayload
                        .getVigorousActivityCumulative());
                workoutValues.setStartValue(WorkoutData.WorkoutValues.TotalActivity, updatePayload
                        .getModerateActivityCumulative()
                        + updatePayload.getVigorousActivityCumulative());
            }
        }
    }

    /**
     * Only today's data drives a workout; whole-data and yesterday's updates are ignored.
     */
    @Override
    public void armbandDataUpdated(DashboardDataSet dataSet, ArmbandDataManager.UpdateSource updateSource)
    {
    }

    @Override
    public void armbandYesterdayDataUpdated(DashboardDataSet dataSet, ArmbandDataManager.UpdateSource updateSource)
    {
    }

    @Override
    public void armbandTodayDataUpdated(DashboardDataSet dataSet, ArmbandDataManager.UpdateSource updateSource)
    {
        logger.w("--- ARMBAND UPDATE: FIRST PAYLOAD = " + firstPayload + " ---");

        // Before the baseline, readings of any source other than UPDATE are dropped: they are
        // neither baselined nor applied. Only after one UPDATE reading sets the baseline do later
        // readings reach armbandUpdate.
        if (firstPayload == true)
        {

            if (ArmbandDataManager.UpdateSource.UPDATE.equals(updateSource))
            {
                logger.w("--- TRYING TO BASELINE ---");
                baseLineWorkout(dataSet);
                firstPayload = false;
            }
        }
        else
        {
            armbandUpdate(dataSet);
        }

    }

    /**
     * Errors, state changes and service availability do not affect a running workout.
     */
    @Override
    public void armbandError(UpdateErrorResponse response)
    {
    }

    @Override
    public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState)
    {
    }

    @Override
    public void armbandServiceReady(ArmbandDataManager dataMgr)
    {
    }

    @Override
    public void armbandServiceGone()
    {
    }

    public int getRequestedUpdatePeriod()
    {
        // Constant period reported to the data manager whatever the workout state.
        return 10;
    }

    public boolean isEnergyInJoules()
    {
        return isEnergyInJoules;
    }

    /**
     * Set through the binder's isJoules call.
     */
    public void setEnergyInJoules(boolean isEnergyInJoules)
    {
        this.isEnergyInJoules = isEnergyInJoules;
    }
}
