/*
 * Connects the app's display layer to a bound Bluetooth service that talks to the armband.
 * Incoming service broadcasts carry packets or state codes. Update and target packets fill a
 * two-slot cache of today's and yesterday's DashboardDataSets, which is saved to
 * DashboardDataStore and then pushed to registered listeners and sent as app broadcasts. Three
 * shared flags decide which armband status changes are accepted and announced: the current status,
 * an error flag and a have-values flag. The polling period sent to the service is recomputed,
 * after a short delay on a single-thread executor, from a list of held DataListenerType
 * references.
 */
package com.fennotor.android.display;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.fennotor.android.bluetooth.ArmbandState;
import com.fennotor.android.bluetooth.BluetoothService;
import com.fennotor.android.bluetooth.IBluetoothService;
import com.fennotor.android.bluetooth.IUploader;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DashboardDataStore;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.data.model.Armband;
import com.fennotor.android.display.data.model.Goals;
import com.fennotor.android.display.data.model.User;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.BluetoothHelper;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.Envelope;
import com.fennotor.bluetooth.protocol.ExtendedTargetsResponse;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;
import com.fennotor.bluetooth.protocol.Packet;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The instance is reached through getAppSingleton from DisplayApplication. The constructor only
 * sets up the DAOs, and init is what registers the receiver and binds the service.
 */
public class ArmbandDataManager {

    private static final Logger logger = Logger.getInstance(ArmbandDataManager.class);

    /**
     * Index of the cache where today's Bluetooth data should be stored and updated.
     */
    private static final int BT_CACHE_TODAY = 0;
    /**
     * Index of the cache where yesterday's Bluetooth data should be stored and updated.
     */
    private static final int BT_CACHE_YESTERDAY = 1;

    public static final int SHORT_UPDATE_PERIOD = 10;
    /**
     * Together these three form the lowest firmware version accepted for upload, 10.3.0, compared
     * part by part in armbandFirmwareSupportsUpload.
     */
    private final static int FIRMWARE_MAJOR_MINIMUM_UPLOAD = 10;
    private final static int FIRMWARE_MINOR_MINIMUM_UPLOAD = 3;
    private final static int FIRMWARE_BUILD_MINIMUM_UPLOAD = 0;

    /**
     * Tells listeners whether a data refresh came from a targets packet (TARGET) or from an
     * activity update packet (UPDATE).
     */
    public enum UpdateSource {
        TARGET,
        UPDATE
    }

    /**
     * Extras of ARMBAND_STATE_CHANGED_ACTION, holding the previous and the new ArmbandStatus.
     */
    public static final String ARMBAND_NEW_STATE_EXTRA = "ARMBAND_NEW_STATE_EXTRA";
    public static final String ARMBAND_OLD_STATE_EXTRA = "ARMBAND_OLD_STATE_EXTRA";

    /**
     * Sent twice per refresh, once with today's set and once with yesterday's, both under
     * ARMBAND_DATASET_EXTRA.
     */
    public static final String ARMBAND_DATA_UPDATED_ACTION = "ARMBAND_DATA_UPDATED_ACTION";
    public static final String ARMBAND_DATASET_EXTRA = "ARMBAND_DATASET_EXTRA";

    public static final String ARMBAND_TODAY_DATA_UPDATED_ACTION = "ARMBAND_TODAY_DATA_UPDATED_ACTION";
    public static final String ARMBAND_STATE_CHANGED_ACTION = "ARMBAND_STATE_CHANGED_ACTION";
    public static final String ARMBAND_YESTERDAY_DATA_UPDATED_ACTION = "ARMBAND_YESTERDAY_DATA_UPDATED_ACTION";

    /**
     * Set by upload(). Cleared 180 s after an upload-finished broadcast, or by an update packet
     * that arrives more than 30 s after the upload button timestamp. It is atomic because the
     * delayed clear runs on the executor thread.
     */
    private AtomicBoolean isUploading = new AtomicBoolean(false);

    /**
     * Tri-state result of isArmbandBluetooth. UNKNOWN covers a missing armband, a missing board
     * series and a user that fails to load.
     */
    public static final int BLUETOOTH_ARMBAND_UNKNOWN = 0;
    public static final int BLUETOOTH_ARMBAND_FALSE = 1;
    public static final int BLUETOOTH_ARMBAND_TRUE = 2;

    /**
     * Board series value that marks the user's armband as Bluetooth. Any other non-null series
     * gives BLUETOOTH_ARMBAND_FALSE.
     */
    private static final String BLUETOOTH_BOARD_SERIES = "17";
    /**
     * SharedPreferences key for the last sync time in milliseconds. getLastUpdateDate reads a
     * missing entry as Long.MAX_VALUE and turns it into null.
     */
    private static final String LAST_SYNC_TIME_KEY = "LAST_SYNC_TIME_KEY";

    /**
     * Stays -1 until the first update packet supplies a battery level.
     */
    private int armbandBatteryLevel = -1;
    private ArmbandStatus armbandState = ArmbandStatus.None;
    private IBluetoothService bluetoothService = null;
    private Context context = null;

    /**
     * Last error packet announced to listeners. It is compared by reference, so a new packet
     * object with the same reason is announced again.
     */
    private UpdateErrorResponse currentError = null;
    private UserDAO userDAO;
    private CurrentGoalsDAO currentGoalsDAO;
    /**
     * Becomes true only once the user is authenticated and the armband type is known. Until then
     * every init call repeats the cache load.
     */
    private boolean inited = false;
    private HashSet<ArmbandDataListener> dataListeners = new HashSet<ArmbandDataListener>();

    /**
     * Slots are indexed by BT_CACHE_TODAY and BT_CACHE_YESTERDAY. Either may be null after
     * clearCache or when nothing was stored for that day, until a packet fills it.
     */
    private DashboardDataSet[] cachedBluetoothData = new DashboardDataSet[2];
    /**
     * Set true by an update packet and reset by start and stop. While false, setArmbandState
     * refuses Connected and Communicating.
     */
    private boolean haveBluetoothValues = false;
    /**
     * Set by any UpdateErrorResponse. Only an update packet clears it, so a targets packet leaves
     * an error status in place.
     */
    boolean inError = false;
    /**
     * Last period handed to setUpdatePeriod. -1 means no listener type is held and is sent to the
     * service as the BACKGROUND period.
     */
    private int updatePeriod = 20;
    /**
     * Works as a reference count. Each acquire appends one entry, duplicates included, and each
     * release removes one entry.
     */
    private List<DataListenerType> dataListenerTypes = new ArrayList<DataListenerType>();
    /**
     * Pending delayed recompute of the period. A newer request cancels it so that only the latest
     * one runs.
     */
    private ScheduledFuture<?> previousUpdate;
    /**
     * One worker thread runs both the delayed period recompute and the delayed release after an
     * upload.
     */
    private ScheduledThreadPoolExecutor threadPool = new ScheduledThreadPoolExecutor(1);
    public ScheduledFuture<?> releaseFuture;
    private final BluetoothHelper bluetoothHelper = new BluetoothHelper();

    public boolean isUploading() {
        return isUploading.get();
    }

    /**
     * Returns null for any other kind of Context, such as a Service. The cast throws
     * ClassCastException if the application object is not a DisplayApplication.
     */
    public static ArmbandDataManager getAppSingleton(Context context) {
        if (context instanceof Activity) {
            return ((DisplayApplication) ((Activity) context).getApplication())
                    .getArmbandDataManager();
        }
        if (context instanceof Application) {
            return ((DisplayApplication) context).getArmbandDataManager();
        }
        return null;
    }

    /**
     * Both DAOs read the same "prefs" file that this class also uses for sync and upload
     * timestamps. No binding or registration happens here.
     */
    public ArmbandDataManager(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        userDAO = new UserDAO(prefs);
        currentGoalsDAO = new CurrentGoalsDAO(prefs);
    }

    /**
     * Two independent steps. Binding happens only for a Bluetooth armband while no service is
     * connected. The one-time part returns early, without setting inited, when the user is
     * unauthenticated or the armband type is unknown, so callers may call init again later.
     */
    public void init() {
        if (BLUETOOTH_ARMBAND_TRUE == isArmbandBluetooth() && bluetoothService == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BLUETOOTH_SERVICE_UPDATE");
            intentFilter.addAction("BLUETOOTH_SERVICE_STATE");
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction("BLUETOOTH_SERVICE_UPLOAD_FINISHED");
            // The flag form that keeps the receiver closed to other apps exists only from API 33,
            // so older versions use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(broadcastReceiver, intentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(broadcastReceiver, intentFilter);
            }

            // Starts from None before binding. If the status is already None, nothing is
            // announced.
            setArmbandState(ArmbandStatus.None);

            BluetoothServiceConnection bluetoothServiceConnection = new BluetoothServiceConnection();
            Intent btBindIntent = new Intent(context, BluetoothService.class);
            boolean bindSucceeded = context
                    .bindService(btBindIntent, bluetoothServiceConnection, 1);
            // A failed bind is only logged. bluetoothService stays null, so start, upload and the
            // other service calls return false or do nothing.
            if (!bindSucceeded) {
                logger.e("Bluetooth service cannot be bound.");
            }
        }

        if (!inited) {
            if (!OAuthManager.getInstance().isAuthenticated()) {
                logger.i("Not authenticated so not going to try an init armband manager");
                return;
            }
            // Runs before the type check, so the cache is cleared and reloaded from the store on
            // every call until inited becomes true.
            initDataSetCaches();
            if (BLUETOOTH_ARMBAND_UNKNOWN == isArmbandBluetooth()) {
                logger.i("Don't know if it is or isn't a bluetooth armband yet");
                return;
            }
            inited = true;
        }
    }

    // The BroadcastReceiver that listens for Bluetooth service broadcasts
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Dispatches on the action. A service update carries a Packet, a state change carries an
        // int code, and upload completion starts a timed reference hold.
        public void onReceive(Context context, Intent intent) {
            if ("BLUETOOTH_SERVICE_UPDATE".equals(intent.getAction())) {
                Packet updatePacket = (Packet) intent
                        .getSerializableExtra("PAYLOAD_EXTRA");
                // Basic and extended variants of each packet kind take the same handler. Any other
                // packet type is only logged.
                switch (updatePacket.getPacketType()) {
                    case Envelope.PACKET_TYPE_BASIC_TARGETS_RESPONSE:
                    case Envelope.PACKET_TYPE_EXTENDED_TARGETS_RESPONSE: {
                        updateBluetoothTargetResponse(updatePacket);
                        break;
                    }
                    case Envelope.PACKET_TYPE_BASIC_UPDATE_RESPONSE:
                    case Envelope.PACKET_TYPE_EXTENDED_UPDATE_RESPONSE: {
                        updateBluetoothUpdateResponse(updatePacket);
                        break;
                    }
                    case Envelope.PACKET_TYPE_UPDATE_ERROR_RESPONSE: {
                        handleBluetoothUpdateError(updatePacket);
                        break;
                    }
                }

                logger.d("ArmbandDataManager broadcast receiver got event.");
            } else if ("BLUETOOTH_SERVICE_STATE".equals(intent.getAction())) {
                // A state broadcast without STATE_EXTRA is treated as STATE_NONE.
                setArmbandStatus(intent.getIntExtra("STATE_EXTRA",
                        ArmbandState.STATE_NONE.getCode()));
            } else if ("BLUETOOTH_SERVICE_UPLOAD_FINISHED".equals(intent.getAction())) {
                // Holds an ARMBAND_RESET reference for 180 s, which can lower the polling period
                // while that type is held, then releases it and clears the upload flag. Each
                // finished broadcast adds one more hold and one more scheduled release, and
                // releaseFuture keeps only the newest.
                acquireReference(DataListenerType.ARMBAND_RESET);
                final Runnable release = new Runnable() {
                    @Override
                    public void run() {
                        releaseReference(DataListenerType.ARMBAND_RESET);
                        isUploading.set(false);
                    }
                };
                // The release runs on the executor thread, which is why releaseReference is
                // synchronized and the flag is atomic.
                releaseFuture = threadPool.schedule(release, 180, TimeUnit.SECONDS);
            }
        }
    };

    /**
     * Backed by a HashSet, so adding the same listener twice keeps a single entry. The full set is
     * logged after each change.
     */
    public void addArmbandDataListener(ArmbandDataListener listener) {
        dataListeners.add(listener);
        logger.i("Number of armband listeners = " + dataListeners.size());
        for (ArmbandDataListener cur : dataListeners) {
            logger.i("     Listener: " + cur.getClass().getName());
        }
    }

    public void removeArmbandDataListener(ArmbandDataListener listener) {
        dataListeners.remove(listener);
        logger.i("Number of armband listeners = " + dataListeners.size());
        for (ArmbandDataListener cur : dataListeners) {
            logger.i("     Listener: " + cur.getClass().getName());
        }
    }

    /**
     * Asks the service for a fresh update, then pulls its current state code through
     * setArmbandStatus. It expects a bound service; start calls it only after checking
     * isArmbandServiceReady. A RemoteException is logged and the status is left as it was.
     */
    public void updateBluetoothData() {
        try {
            bluetoothService.triggerUpdate();
            setArmbandStatus(bluetoothService.getBluetoothState());
        } catch (RemoteException e) {
            logger.w(e);
        }
    }

    /**
     * Re-announces the current status to listeners only, with old and new equal. Unlike
     * requestArmbandStateUpdate, it sends no broadcast.
     */
    public void updateTextDisplay() {
        for (ArmbandDataListener listener : dataListeners) {
            listener.armbandStateChanged(armbandState, armbandState);
        }
    }

    /** Handle an update packet from the Bluetooth service */
    protected void updateBluetoothUpdateResponse(Packet packet) {
        // Cast the packet to an ExtendedUpdateResponse
        ExtendedUpdateResponse lastBluetoothUpdateResponse = (ExtendedUpdateResponse) packet;

        // This is the only place the error flag is cleared, which lets the Connected status set
        // below get through.
        inError = false;

        // The same Date becomes the last-sync preference and the sync date of both data sets.
        final Date syncDate = new Date();
        setLastUpdateDate(syncDate);

        // Cache today and yesterday dates and goals
        final String today = DateUtils.getCanonical(BT_CACHE_TODAY);
        // Yesterday's canonical date is the day offset -1 from today.
        final String yesterday = DateUtils.getCanonical(-BT_CACHE_YESTERDAY);
        Goals goals;
        // If goals fail to load, every target falls back to zero, so the packet is still applied
        // rather than dropped.
        try {
            goals = currentGoalsDAO.loadFromCache();
        } catch (DataLoadException e) {
            logger.w(e, "error loading user goals.");
            goals = new Goals(0, 0, 0, 0, 0, 0);
        }

        // Make sure the DashboardDataSet containers are set up
        for (int n = 0; n < cachedBluetoothData.length; n++) {
            // Creates any empty slot, since clearCache or a missing stored day can leave either
            // slot null.
            if (null == cachedBluetoothData[n]) {
                cachedBluetoothData[n] = new DashboardDataSet();
            }
        }
        DashboardDataSet todayDataSet;
        DashboardDataSet yesterdayDataSet;

        // Dole data into the appropriate places in cache
        armbandBatteryLevel = lastBluetoothUpdateResponse.getBatteryLevel();

        // Today's data
        todayDataSet = cachedBluetoothData[BT_CACHE_TODAY];
        // Only today's set receives cumulative values. Yesterday's set gets actual and target
        // values, so any cumulative values it had keep their earlier contents.
        double todaysBurn = lastBluetoothUpdateResponse.getCaloriesToday();
        double cumulativeBurn = lastBluetoothUpdateResponse.getCaloriesCumulative();
        todayDataSet.setActualValue(DashboardDataType.BURN, todaysBurn);
        todayDataSet.setTargetValue(DashboardDataType.BURN, goals.getDailyCalBurn());
        todayDataSet.setCumulativeValue(DashboardDataType.BURN, cumulativeBurn);
        todayDataSet.setActualValue(DashboardDataType.MODERATE,
                lastBluetoothUpdateResponse.getModerateActivityToday());
        todayDataSet.setTargetValue(DashboardDataType.MODERATE, goals.getDailyModMin());
        todayDataSet.setCumulativeValue(DashboardDataType.MODERATE,
                lastBluetoothUpdateResponse.getModerateActivityCumulative());
        todayDataSet.setActualValue(DashboardDataType.VIGOROUS,
                lastBluetoothUpdateResponse.getVigorousActivityToday());
        todayDataSet.setTargetValue(DashboardDataType.VIGOROUS, goals.getDailyVigMin());
        todayDataSet.setCumulativeValue(DashboardDataType.VIGOROUS,
                lastBluetoothUpdateResponse.getVigorousActivityCumulative());
        todayDataSet.setActualValue(DashboardDataType.STEPS,
                lastBluetoothUpdateResponse.getStepsToday());
        todayDataSet.setTargetValue(DashboardDataType.STEPS, goals.getDailySteps());
        todayDataSet.setCumulativeValue(DashboardDataType.STEPS,
                lastBluetoothUpdateResponse.getStepsCumulative());
        // Marks the set as Bluetooth data for today's date, which is also how storeDataSets files
        // it.
        todayDataSet.setSource(DashboardData.Source.BLUETOOTH);
        todayDataSet.setCanonicalDate(today);
        todayDataSet.setSyncDate(syncDate);

        // Yesterday's data
        yesterdayDataSet = cachedBluetoothData[BT_CACHE_YESTERDAY];
        // Yesterday's set is updated the same way as today's, apart from the cumulative values.
        double yesterdaysBurn = lastBluetoothUpdateResponse.getCaloriesYesterday();
        yesterdayDataSet.setActualValue(DashboardDataType.BURN, yesterdaysBurn);
        yesterdayDataSet.setTargetValue(DashboardDataType.BURN, goals.getDailyCalBurn());
        yesterdayDataSet.setActualValue(DashboardDataType.MODERATE,
                lastBluetoothUpdateResponse.getModerateActivityYesterday());
        yesterdayDataSet.setTargetValue(DashboardDataType.MODERATE, goals.getDailyModMin());
        yesterdayDataSet.setActualValue(DashboardDataType.VIGOROUS,
                lastBluetoothUpdateResponse.getVigorousActivityYesterday());
        yesterdayDataSet.setTargetValue(DashboardDataType.VIGOROUS, goals.getDailyVigMin());
        yesterdayDataSet.setActualValue(DashboardDataType.STEPS,
                lastBluetoothUpdateResponse.getStepsYesterday());
        yesterdayDataSet.setTargetValue(DashboardDataType.STEPS, goals.getDailySteps());
        yesterdayDataSet.setSource(DashboardData.Source.BLUETOOTH);
        yesterdayDataSet.setCanonicalDate(yesterday);
        yesterdayDataSet.setSyncDate(syncDate);

        // Must come before the Connected request, because setArmbandState drops Connected while no
        // values have arrived.
        haveBluetoothValues = true;
        setArmbandState(ArmbandStatus.Connected);

        // Example: upload pressed at time T. A packet at T+10 s keeps the upload flag, and one at
        // T+31 s clears it. With no stored timestamp the default is -1, so the flag is always
        // cleared.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long uploadPressedTimestamp = prefs.getLong("uploadButtonPressedTimestamp", -1);
        if (System.currentTimeMillis() > (uploadPressedTimestamp + (30 * 1000))) {
            isUploading.set(false);
        }

        // Saves both sets before listeners and broadcasts are told, with UPDATE as the source.
        storeDataSets();
        handleBluetoothUpdateError(null);
        fireBluetoothUpdated(UpdateSource.UPDATE);
    }

    /**
     * Handle a target packet from the Bluetooth Service.
     *
     * @param packet
     *            the new targets packet
     */
    protected void updateBluetoothTargetResponse(Packet packet) {
        /* Cast the packet to an ExtendedTargetsResponse */
        ExtendedTargetsResponse lastBluetoothTargetResponse = (ExtendedTargetsResponse) packet;

        // Today is derived from the sync date, and yesterday from today's string with offset -1.
        final Date syncDate = new Date();
        // Set up dates
        final String today = DateUtils.getCanonical(syncDate);
        final String yesterday = DateUtils.getCanonical(today, -BT_CACHE_YESTERDAY);

        // Make sure the DashboardDataSet containers are set up
        for (int n = 0; n < cachedBluetoothData.length; n++) {
            if (null == cachedBluetoothData[n]) {
                cachedBluetoothData[n] = new DashboardDataSet();
            }
        }

        // Only the calorie target goes through UserUtil.convertEnergy. The other targets are
        // stored as received.
        double calorieTarget = lastBluetoothTargetResponse.getCalorieTarget();
        calorieTarget = UserUtil.convertEnergy(calorieTarget);
        final double moderateActivityTarget = lastBluetoothTargetResponse
                .getModerateActivityTarget();
        final double vigorousActivityTarget = lastBluetoothTargetResponse
                .getVigorousActivityTarget();
        final double stepsTarget = lastBluetoothTargetResponse.getStepsTarget();

        // Only targets, source, date and sync date change here. Actual and cumulative values keep
        // what earlier update packets wrote.
        DashboardDataSet todayDataSet = cachedBluetoothData[BT_CACHE_TODAY];
        DashboardDataSet yesterdayDataSet = cachedBluetoothData[BT_CACHE_YESTERDAY];

        // Today's data
        todayDataSet.setTargetValue(DashboardDataType.BURN, calorieTarget);
        todayDataSet.setTargetValue(DashboardDataType.MODERATE, moderateActivityTarget);
        todayDataSet.setTargetValue(DashboardDataType.VIGOROUS, vigorousActivityTarget);
        todayDataSet.setTargetValue(DashboardDataType.STEPS, stepsTarget);
        todayDataSet.setSource(DashboardData.Source.BLUETOOTH);
        todayDataSet.setCanonicalDate(today);
        todayDataSet.setSyncDate(syncDate);

        // Yesterday's data
        yesterdayDataSet.setTargetValue(DashboardDataType.BURN, calorieTarget);
        yesterdayDataSet.setTargetValue(DashboardDataType.MODERATE, moderateActivityTarget);
        yesterdayDataSet.setTargetValue(DashboardDataType.VIGOROUS, vigorousActivityTarget);
        yesterdayDataSet.setTargetValue(DashboardDataType.STEPS, stepsTarget);
        yesterdayDataSet.setSource(DashboardData.Source.BLUETOOTH);
        yesterdayDataSet.setCanonicalDate(yesterday);
        yesterdayDataSet.setSyncDate(syncDate);

        // Unlike the update path, this leaves the error flag, the have-values flag and the status
        // untouched.
        storeDataSets();
        handleBluetoothUpdateError(null);
        fireBluetoothUpdated(UpdateSource.TARGET);
    }

    /**
     * Filters status changes in order: an unchanged status, Connected or Communicating while in
     * error, and Connected or Communicating before values arrive are all dropped. Example: from
     * OffBody, a Disconnecting request is stored but not announced; a second Disconnecting is then
     * ignored as unchanged.
     */
    private void setArmbandState(ArmbandStatus newState) {
        if (armbandState == newState) {
            // Ignore no status change
            return;
        }

        // Other statuses, such as None, NotSetUp and OffBody, still pass while in error.
        if (inError && (newState == ArmbandStatus.Communicating || newState == ArmbandStatus.Connected)) {
            // Ignore setting the state connected or communicating while in error
            return;
        }

        if (!haveBluetoothValues
                && (newState == ArmbandStatus.Communicating || newState == ArmbandStatus.Connected)) {
            // Ignore setting the state to connected or communicating until we have values
            return;
        }

        // The status is stored before the silent-transition check, so a silent Disconnecting still
        // becomes the current status.
        ArmbandStatus oldState = armbandState;
        armbandState = newState;

        // Going from off-body or no state to disconnecting is not broadcast
        if ((oldState == ArmbandStatus.OffBody || oldState == ArmbandStatus.None)
                && newState == ArmbandStatus.Disconnecting) {
            return;
        }

        logger.d("Bluetooth state: " + armbandState);
        fireArmbandStateChanged(oldState, armbandState);
    }

    /**
     * Converts the service's int code to ArmbandState, then to the display-side ArmbandStatus,
     * before applying the same filters.
     */
    private void setArmbandStatus(int state) {
        ArmbandState as;
        as = ArmbandState.fromCode(state);
        setArmbandState(ArmbandStatus.fromArmbandState(as));
    }

    /**
     * Anything that is not an UpdateErrorResponse, null included, is ignored. The error flag is
     * set even for a repeated packet object, but status and listeners are touched only when the
     * object differs from the last one.
     */
    protected void handleBluetoothUpdateError(Packet packet) {
        if (packet instanceof UpdateErrorResponse) {
            inError = true;
            UpdateErrorResponse errorResponse = (UpdateErrorResponse) packet;
            if (currentError != errorResponse) {
                // NotSetUp, OffBody and None are not blocked by the error flag, so the mapped
                // status is applied unless it equals the current one. fireBluetoothError runs in
                // every case.
                switch (errorResponse.getReason()) {
                    case ArmbandNotSetUp:
                        setArmbandState(ArmbandStatus.NotSetUp);
                        break;
                    case WearerNotDetected:
                        setArmbandState(ArmbandStatus.OffBody);
                        break;
                    default:
                        setArmbandState(ArmbandStatus.None);
                        break;
                }

                currentError = errorResponse;
                fireBluetoothError(currentError);
            }
        }
    }

    /**
     * Returns -1 when no service is bound or the helper returns null. Otherwise it returns the
     * helper's paired-device count, which does not come from the service.
     */
    public int getNumberOfPairedArmbands() {
        int numPaired = -1;
        if (null != bluetoothService) {
            Set<BluetoothDevice> existingDevices = bluetoothHelper
                    .getPairedFennotorArmbands();
            if (existingDevices != null) {
                numPaired = existingDevices.size();
            }
        }

        return numPaired;
    }

    /**
     * Receives the bind result. On connect it stores the binder interface, starts the service
     * without user initiation, pushes the stored period and tells listeners. On disconnect it
     * drops the interface and resets the status.
     */
    class BluetoothServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {
            logger.d("Bluetooth Service connected.");
            bluetoothService = IBluetoothService.Stub.asInterface(service);
            // start(false) runs before the period push and the ready event, so listeners hear
            // about readiness only after a start has been attempted.
            ArmbandDataManager.this.onServiceConnected();
            // The period may have been set while no service was bound, so once the service has
            // started, the stored period is pushed to it, with -1 mapped to the BACKGROUND period.
            try {
                bluetoothService.setUpdatePeriod(updatePeriod != -1 ? updatePeriod
                        : DataListenerType.BACKGROUND.getUpdatePeriod());
            } catch (RemoteException e) {
                logger.e(e);
            }
            ArmbandDataManager.this.fireArmbandServiceReady();
        }

        /**
         * Clearing the interface makes isArmbandServiceReady false. Methods that check it return
         * false or do nothing until a reconnect.
         */
        public void onServiceDisconnected(ComponentName className) {
            bluetoothService = null;
            setArmbandState(ArmbandStatus.None);
            ArmbandDataManager.this.fireArmbandServiceGone();
            logger.i("onServiceDisconnected");
        }
    }

    /**
     * Returns false when no service is bound or the firmware query throws RemoteException.
     */
    public boolean armbandFirmwareSupportsUpload() {
        boolean uploadSupported = false;
        if (null != bluetoothService) {
            try {
                String armbandFirmwareString = bluetoothService.getFirmware();
                uploadSupported = armbandFirmwareSupportsUpload(armbandFirmwareString);
            } catch (RemoteException e) {
                logger.w(e, "Error getting firmware version from bluetooth service.");
            }
        }
        return uploadSupported;
    }

    /**
     * Only a string with exactly three dot-separated parts can pass. The parts are compared in
     * order, so "10.3.0" passes, while "10.2.9" and "9.12.0" fail. A null
     * string, a string with two or four parts, or a non-numeric part returns false and does not
     * throw.
     */
    public static boolean armbandFirmwareSupportsUpload(String armbandFirmwareString) {
        boolean uploadSupported = false;
        if (armbandFirmwareString == null) {
            logger.w("Null version number ");
        } else {
            // The pattern escapes the dot, since split takes a regular expression.
            String[] armbandFirmwareSplit = armbandFirmwareString.split("\\.");

            if (armbandFirmwareSplit.length == 3) {
                try {
                    int armBandFirmwareMajor = Integer.valueOf(armbandFirmwareSplit[0]);
                    int armBandFirmwareMinor = Integer.valueOf(armbandFirmwareSplit[1]);
                    int armBandFirmwareBuild = Integer.valueOf(armbandFirmwareSplit[2]);
                    // Only the first differing part decides. Example: "11.0.0" passes on major
                    // alone, "10.4.1" passes on minor, and in "10.3.x" the build must be at least
                    // 0, so "10.3.-1" fails.
                    if (armBandFirmwareMajor != FIRMWARE_MAJOR_MINIMUM_UPLOAD) {
                        uploadSupported = armBandFirmwareMajor > FIRMWARE_MAJOR_MINIMUM_UPLOAD;
                    } else if (armBandFirmwareMinor != FIRMWARE_MINOR_MINIMUM_UPLOAD) {
                        uploadSupported = armBandFirmwareMinor > FIRMWARE_MINOR_MINIMUM_UPLOAD;
                    } else {
                        uploadSupported = armBandFirmwareBuild >= FIRMWARE_BUILD_MINIMUM_UPLOAD;
                    }
                } catch (NumberFormatException e) {
                    logger.w("Bad version number: ", armbandFirmwareString);
                }
            }
        }

        return uploadSupported;
    }

    public void setUploading(boolean uploading) {
        isUploading.set(uploading);
    }

    /**
     * Any exception from start is caught and logged, so a failed start does not stop the
     * connection callback from pushing the period and announcing readiness.
     */
    protected void onServiceConnected() {
        try {
            this.start(false);
        } catch (Exception e) {
            logger.w(e, "Unable to restore connection to saved address");
        }
    }

    /**
     * -1 until an update packet has reported a level.
     */
    public int getArmbandBatteryLevel() {
        return armbandBatteryLevel;
    }

    public ArmbandStatus getArmbandState() {
        return armbandState;
    }

    /**
     * Returns an empty string if the remote call throws RemoteException.
     */
    public String getArmbandSerialNumber() {
        String armbandSerialNumber = "";
        try {
            armbandSerialNumber = bluetoothService.getDeviceSerialNumber();
        } catch (RemoteException e) {
            logger.e(e, "Error getting device serial number");
        }

        return armbandSerialNumber;
    }

    /**
     * Returns an empty string when no service is bound or the remote call fails.
     */
    public String getArmbandName() {
        if (null == bluetoothService) {
            return "";
        }

        String armbandName = "";
        try {
            armbandName = bluetoothService.getDeviceName();
        } catch (RemoteException re) {
            // do nothing.
        }

        return armbandName;
    }

    public boolean isArmbandAvailable() {
        return (armbandState == ArmbandStatus.Connected || armbandState == ArmbandStatus.Communicating);
    }

    /**
     * Reloads the user from the DAO on each call. Example: board series "17" gives
     * BLUETOOTH_ARMBAND_TRUE, and "12" gives BLUETOOTH_ARMBAND_FALSE.
     */
    public int isArmbandBluetooth() {
        int isBluetooth;
        try {
            User user = userDAO.loadFromCache();
            Armband armband = user.getArmband();
            if (armband == null || null == armband.getBoardSeries()) {
                isBluetooth = BLUETOOTH_ARMBAND_UNKNOWN;
            } else {
                isBluetooth = (BLUETOOTH_BOARD_SERIES.equals(armband.getBoardSeries())) ? BLUETOOTH_ARMBAND_TRUE
                        : BLUETOOTH_ARMBAND_FALSE;
            }
        } catch (DataLoadException e) {
            logger.e(e, "Error loading user.");
            isBluetooth = BLUETOOTH_ARMBAND_UNKNOWN;
        }
        return isBluetooth;
    }

    public IBluetoothService getBluetoothService() {
        return bluetoothService;
    }

    /**
     * Only moves the stored time forward. Example: with 12:00 stored, a date of 11:59 writes
     * nothing. commit writes synchronously.
     */
    void setLastUpdateDate(Date date) {
        Date lastDate = getLastUpdateDate();

        boolean newDate = (lastDate == null || date.after(lastDate));
        if (newDate) {
            SharedPreferences.Editor prefs = context
                    .getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
            prefs.putLong(LAST_SYNC_TIME_KEY, date.getTime());
            logger.d("Updating the last armband data date to : " + date);
            prefs.commit();
        }
    }

    /**
     * A missing key yields the Long.MAX_VALUE default, which means no sync has been recorded and
     * returns null.
     */
    public Date getLastUpdateDate() {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long lastUpdateDateLong = prefs.getLong(LAST_SYNC_TIME_KEY, Long.MAX_VALUE);
        if (lastUpdateDateLong == Long.MAX_VALUE) {
            return null;
        }
        return new Date(lastUpdateDateLong);
    }

    /**
     * Each listener gets four callbacks in a fixed order: general today, general yesterday,
     * yesterday-specific, today-specific. Then four broadcasts follow, two under the general
     * action and one under each day-specific action.
     */
    private void fireBluetoothUpdated(UpdateSource source) {
        for (ArmbandDataListener listener : dataListeners) {
            listener.armbandDataUpdated(cachedBluetoothData[BT_CACHE_TODAY], source);
            listener.armbandDataUpdated(cachedBluetoothData[BT_CACHE_YESTERDAY], source);
            listener.armbandYesterdayDataUpdated(cachedBluetoothData[BT_CACHE_YESTERDAY], source);
            listener.armbandTodayDataUpdated(cachedBluetoothData[BT_CACHE_TODAY], source);

        }

        if (context != null) {
            Intent dataUpdatedIntent = new Intent(ARMBAND_DATA_UPDATED_ACTION);
            dataUpdatedIntent.putExtra(ARMBAND_DATASET_EXTRA, this.getTodaysArmbandData());
            context.sendBroadcast(dataUpdatedIntent);

            Intent yesterdayUpdatedIntent = new Intent(ARMBAND_DATA_UPDATED_ACTION);
            yesterdayUpdatedIntent.putExtra(ARMBAND_DATASET_EXTRA,
                    this.getYesterdaysArmbandData());
            context.sendBroadcast(yesterdayUpdatedIntent);

            Intent todayAndStateUpdateIntent = new Intent(ARMBAND_TODAY_DATA_UPDATED_ACTION);
            todayAndStateUpdateIntent
                    .putExtra(ARMBAND_DATASET_EXTRA, this.getTodaysArmbandData());
            context.sendBroadcast(todayAndStateUpdateIntent);

            Intent yesterdayAndStateUpdatedIntent = new Intent(
                    ARMBAND_YESTERDAY_DATA_UPDATED_ACTION);
            yesterdayAndStateUpdatedIntent.putExtra(ARMBAND_DATASET_EXTRA,
                    this.getYesterdaysArmbandData());
            context.sendBroadcast(yesterdayAndStateUpdatedIntent);
        }
    }

    /**
     * Re-announces the current status, with old and new equal, to listeners and as a broadcast.
     */
    public void requestArmbandStateUpdate() {
        fireArmbandStateChanged(armbandState, armbandState);
    }

    private void fireArmbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState) {
        for (ArmbandDataListener listener : dataListeners) {
            listener.armbandStateChanged(oldState, newState);
        }

        if (context != null) {
            Intent stateChangedIntent = new Intent(ARMBAND_STATE_CHANGED_ACTION);
            stateChangedIntent.putExtra(ARMBAND_OLD_STATE_EXTRA, oldState);
            stateChangedIntent.putExtra(ARMBAND_NEW_STATE_EXTRA, newState);
            context.sendBroadcast(stateChangedIntent);
        }
    }

    /**
     * May return null before any data is loaded or packet handled, or after clearCache.
     */
    public DashboardDataSet getTodaysArmbandData() {
        return cachedBluetoothData[BT_CACHE_TODAY];
    }

    public DashboardDataSet getYesterdaysArmbandData() {
        return cachedBluetoothData[BT_CACHE_YESTERDAY];
    }

    /**
     * Without force, a slot is filled only while empty. With force, any existing set is
     * overwritten.
     */
    private synchronized void cacheBluetoothData(int which, DashboardDataSet newData, boolean force) {
        if (force || null == cachedBluetoothData[which]) {
            cachedBluetoothData[which] = newData;
        }
    }

    private synchronized void cacheBluetoothData(int which, DashboardDataSet newData) {
        cacheBluetoothData(which, newData, false);
    }

    /**
     * Saves both slots under the Bluetooth source. Both callers fill the slots before calling
     * this.
     */
    private void storeDataSets() {
        if (context != null) {
            DashboardDataStore dataStore = new DashboardDataStore(context);
            dataStore.saveDataSet(cachedBluetoothData[BT_CACHE_TODAY], DashboardData.Source.BLUETOOTH);
            dataStore.saveDataSet(cachedBluetoothData[BT_CACHE_YESTERDAY], DashboardData.Source.BLUETOOTH);
        }
    }

    /**
     * Clears both slots first, so the non-forcing cache calls below always fill them. A day with
     * nothing stored stays null until a packet creates a fresh set.
     */
    private void initDataSetCaches() {
        clearCache();
        DashboardDataStore dataStore = new DashboardDataStore(context);

        String today = DateUtils.getToday();
        DashboardDataSet cacheData = dataStore.loadDataSet(today, DashboardData.Source.BLUETOOTH);
        if (cacheData != null) {
            cacheBluetoothData(BT_CACHE_TODAY, cacheData);
        }

        String yesterday = DateUtils.getCanonical(-1);
        cacheData = dataStore.loadDataSet(yesterday, DashboardData.Source.BLUETOOTH);
        if (cacheData != null) {
            cacheBluetoothData(BT_CACHE_YESTERDAY, cacheData);
        }
    }

    private void fireBluetoothError(UpdateErrorResponse errorResponse) {
        for (ArmbandDataListener listener : dataListeners) {
            listener.armbandError(errorResponse);
        }
    }

    private void fireArmbandServiceReady() {
        for (ArmbandDataListener listener : dataListeners) {
            listener.armbandServiceReady(this);
        }
    }

    private void fireArmbandServiceGone() {
        for (ArmbandDataListener listener : dataListeners) {
            listener.armbandServiceGone();
        }
    }

    public synchronized void clearCache() {
        cachedBluetoothData[BT_CACHE_TODAY] = null;
        cachedBluetoothData[BT_CACHE_YESTERDAY] = null;
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    public boolean isArmbandServiceReady() {
        return bluetoothService != null;
    }

    /**
     * Needs a bound service and a Bluetooth armband, otherwise it returns false. A null address
     * lets the service choose its device, while an address starts that device. A RemoteException
     * is only logged, and the method still resets the have-values flag, triggers an update and
     * returns true.
     */
    public boolean start(String bluetoothAddress, boolean createBond, boolean userInitiated) {
        if (isArmbandServiceReady() && BLUETOOTH_ARMBAND_TRUE == isArmbandBluetooth()) {
            try {
                if (bluetoothAddress == null) {
                    bluetoothService.start(userInitiated);
                } else {
                    bluetoothService.startWithDevice(bluetoothAddress, createBond, userInitiated);
                }
            } catch (RemoteException e) {
                logger.w(e);
            }

            // Resetting the flag keeps the status away from Connected until a fresh update packet
            // arrives after this start.
            haveBluetoothValues = false;
            updateBluetoothData();
            return true;
        }

        return false;
    }

    /**
     * Java monitors are reentrant, so this flag only stops a nested start on the same thread. That
     * can happen when a listener notified during updateBluetoothData calls start again.
     */
    private boolean startingUp;

    public synchronized void start(boolean userInitiated) {
        if (startingUp) {
            return;
        }

        startingUp = true;
        try {
            start(null, false, userInitiated);
        } finally {
            startingUp = false;
        }
    }

    /**
     * The have-values flag is reset only when the remote stop succeeds.
     */
    public boolean stop() {
        if (isArmbandServiceReady()) {
            try {
                bluetoothService.stop();
                haveBluetoothValues = false;
            } catch (RemoteException e) {
                logger.w(e);
            }
        }

        return false;
    }

    /**
     * An equal period is ignored. Otherwise the value is stored even while unbound, and
     * onServiceConnected pushes it later. -1 is sent as the BACKGROUND period.
     */
    public void setUpdatePeriod(int newUpdatePeriod) {
        if (newUpdatePeriod == updatePeriod) {
            logger.d("Update period is the same " + newUpdatePeriod);
            return;
        }

        updatePeriod = newUpdatePeriod;
        if (bluetoothService != null) {
            try {
                if (updatePeriod != -1) {
                    logger.d("setting update period to : " + updatePeriod);
                    bluetoothService.setUpdatePeriod(updatePeriod);
                } else {
                    logger.d("setting update period to : "
                            + DataListenerType.BACKGROUND.getUpdatePeriod());
                    bluetoothService.setUpdatePeriod(DataListenerType.BACKGROUND.getUpdatePeriod());
                }
            } catch (RemoteException e) {
                logger.e(e);
            }
        }
    }

    /**
     * Debounces period changes by 3 s. Example: an acquire and then a release within 3 s cancel
     * the first pending job, so only one recompute runs. cancel(false) does not interrupt a job
     * that is already running.
     */
    private void setUpdatePeriod() {
        final Runnable setupUpdate = new Runnable() {
            @Override
            public void run() {
                // MAX_VALUE marks an empty list, which maps to -1. Otherwise the shortest period
                // among held types wins.
                Integer newUpdatePeriod = Integer.MAX_VALUE;
                for (DataListenerType dataListenerType : dataListenerTypes) {
                    int periodForType = dataListenerType.getUpdatePeriod();
                    newUpdatePeriod = Math.min(newUpdatePeriod, periodForType);
                }

                if (newUpdatePeriod == Integer.MAX_VALUE) {
                    setUpdatePeriod(-1);
                } else {
                    setUpdatePeriod(newUpdatePeriod);
                }
            }
        };
        if (previousUpdate != null && !previousUpdate.isCancelled()) {
            logger.d("canceling update period update.");
            previousUpdate.cancel(false);
        }

        previousUpdate = threadPool.schedule(setupUpdate, 3, TimeUnit.SECONDS);
    }

    /**
     * Duplicates are kept, so acquiring the same type twice needs two releases.
     */
    public synchronized void acquireReference(DataListenerType type) {
        dataListenerTypes.add(type);

        logger.d("added DataListenerType:" + type);
        logger.d("dataListenerTypes: " + dataListenerTypes);

        setUpdatePeriod();
    }

    /**
     * A count of zero or less adds nothing and schedules no recompute.
     */
    public void acquireReference(DataListenerType type, int count) {
        for (int ii = 0; ii < count; ii++) {
            acquireReference(type);
        }
    }

    /**
     * Removes a single occurrence. Releasing a type that is not held changes nothing and schedules
     * no recompute.
     */
    public synchronized void releaseReference(DataListenerType type) {
        if (dataListenerTypes.remove(type)) {
            logger.d("removed DataListenerType:" + type);
            logger.d("dataListenerTypes: " + dataListenerTypes);
            setUpdatePeriod();
        }
    }

    public boolean isBluetoothSupported() {
        return bluetoothHelper.bluetoothSupported();
    }

    public boolean isBluetoothEnabled() {
        return bluetoothHelper.bluetoothEnabled();
    }

    /**
     * The saved timestamp opens the 30 s window that the update path uses before clearing the
     * upload flag. The flag is set before the remote call, so on RemoteException it stays true
     * while the method returns false.
     */
    public boolean upload(IUploader uploader) {
        if (isArmbandServiceReady()) {
            SharedPreferences.Editor prefs = context.getSharedPreferences("prefs",
                    Context.MODE_PRIVATE).edit();
            prefs.putLong("uploadButtonPressedTimestamp", System.currentTimeMillis());
            prefs.commit();

            isUploading.set(true);
            try {
                bluetoothService.triggerUpload(true, uploader);
                return true;
            } catch (RemoteException e) {
                logger.w(e);
            }
        }

        return false;
    }

    /**
     * Does nothing while no service is bound. A RemoteException is only logged.
     */
    public void suspendServiceAutomation() {
        try {
            if (bluetoothService != null) {
                bluetoothService.suspendServiceAutomation();
            }
        } catch (RemoteException e) {
            logger.w(e);
        }
    }

    /**
     * Does nothing while no service is bound. A RemoteException is only logged.
     */
    public void resumeServiceAutomation() {
        try {
            if (bluetoothService != null) {
                bluetoothService.resumeServiceAutomation();
            }
        } catch (RemoteException e) {
            logger.w(e);
        }
    }
}
