package com.fennotor.android.bluetooth;

import com.fennotor.android.bluetooth.command.BluetoothCommand;
import com.fennotor.android.bluetooth.command.ExtendedUpdateCommand;
import com.fennotor.android.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * An instance of this class represents the scheduler that
 * submits extended update commands to the blocking queue
 * at regular intervals.
 */
public class UpdateProducer {
    //how long to wait to see if scheduler has shutdown.
    private static final long SHUTDOWN_TIMEOUT_MS = 250l;
    //the amount of time in which we will continue attempting to get an armband
    //connection to the user.
    private static final long MAX_RETRY_TIME = 20l * 60l * 1000l;
    
    //(60 seconds x 1000 milliseconds) The maximum amount of time that we will keep
    //retrying a user-initiated connection attempt.
    private static final long CONNECTION_ESTABLISHMENT_MAX_RETRY_TIME = 60l * 1000l;
    
    //used for logging
    private static final Logger logger = Logger.getInstance(UpdateProducer.class);
    //a counter to ensure only one instance of this class is instantiated.
    private static int INSTANCE_COUNT = 0;
    //the queue this class writes to.
    private final BlockingQueue<BluetoothCommand> queue;
    //the bluetooth service this scheduler is associated with.
    private final BluetoothSession session;
    //the newly defined update period.
    private long updatePeriod = 20l;
    //the number of consecutive failures we have encountered.
    private int failureCount;
    //the object that we use when scheduling extended update requests.
    private ScheduledExecutorService executor;
    //the time the last extended update command was issued.
    private long lastConnectTime;
    //whether we should try or fail while connecting.
    private boolean manualConnectionBeingAttempted = false;

    /**
     * Creates an instance of the UpdateProducer.
     *
     * @param queue   the blocking queue this object will write to.
     * @param session the bluetooth service this object is associated with.
     */
    public UpdateProducer(BlockingQueue<BluetoothCommand> queue, BluetoothSession session) {
        //throw an error if another instance is running.
        if (++INSTANCE_COUNT > 1) throw new RuntimeException("there is already an instance of this class.");
        // The instance counter is never decremented, so a second construction in the same process
        // always throws, even after shutdown.
        this.queue = queue;
        this.session = session;
    }

    /**
     * Creates a new single-threaded runtime that does not execute items scheduled for
     * execution after the executor has been shut down.
     *
     * @return a scheduled executor service.
     */
    private static ScheduledExecutorService newScheduledExecutorService() {
        // A single worker thread means scheduled update requests never run concurrently with each
        // other.
        ScheduledThreadPoolExecutor result = new ScheduledThreadPoolExecutor(1);
        // Without this, delayed periodic tasks would keep firing after shutdown and queue stale
        // update commands.
        result.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return result;
    }

    /**
     * The runnable representing the extended update request.
     */
    private final Runnable createExtendedUpdateRequest = new Runnable() {
        public void run() {
            triggerUpdate();
        }
    };

    /**
     * Starts the update loop by queuing an initial extended update command and
     * scheduling further updates at the default update period.
     *
     * @param userInitiated whether the user started this connection attempt.
     */
    public synchronized void startLoop(boolean userInitiated) throws InterruptedException {
        logger.d("Starting up a new bluetooth loop");
        //reset the counters.
        failureCount = 0;
        // Both retry windows, the 20 minute automatic one and the 60 second manual one, are
        // measured from this timestamp.
        lastConnectTime = System.currentTimeMillis();
        //start up the loop by sending an initial update request.
        logger.d("Triggering initial update command");
        manualConnectionBeingAttempted = userInitiated;
        // The period resets to 20 seconds on every start, so a period set through setUpdatePeriod
        // does not carry over to a new loop.
        updatePeriod = 20;
        //shutdown the updates so that we don't try to schedule the extended update.
        //once we enter this loop.
        shutdownUpdates();
        logger.d("Is this a manual connection attempt by the user: " + manualConnectionBeingAttempted);
        logger.d("Scheduling initial updates.");
        scheduleInitialUpdateCommand();
        logger.d("Update period set to: ", Long.toString(updatePeriod));
        // The first periodic request fires one full period after start, for example 20 seconds,
        // while the initial command is already queued.
        executor.scheduleAtFixedRate(createExtendedUpdateRequest, updatePeriod, updatePeriod, TimeUnit.SECONDS);
    }

    /**
     * Used to place the initial command on the queue.
     */
    private void scheduleInitialUpdateCommand() {
        // The result of offer is ignored, so on a bounded, full queue the initial command is
        // silently dropped.
        queue.offer(new ExtendedUpdateCommand(this, true));
    }

    /**
     * Shuts down the scheduled updates and resets the failure count.
     */
    public void shutdown() {
        // failureCount is cleared after shutdownUpdates has returned, so a task still running
        // during the shutdown wait can still change it before the reset.
        shutdownUpdates();
        failureCount = 0;
    }

    /**
     * Places an instance of the extended update command in the argument queue
     * at the requested intervals.
     */
    public void triggerUpdate() {
        //let the command objects decide to retry the operation.
        logger.d("Scheduling an ExtendedUpdateCommand. Current Queue size: ", Integer.toString(queue.size()));
        // A command is only added when the queue is empty, so slow consumption never lets periodic
        // updates pile up.
        if (queue.isEmpty() && !queue.offer(new ExtendedUpdateCommand(this, false))) {
            logger.w("Could not schedule Extended update Command, queue is full.", Integer.toString(queue.size()));
        }
    }

    /**
     * This is invoked if the extended update request fails. This decides how often we should
     * try to connect.
     *
     * @param command the command that presumably failed.
     */
    public void onFailedToRun(ExtendedUpdateCommand command) {
        //make sure that we can retry the initial attempt
        //to see if this is the first extended update.  If so, we shutdown
        //the loop.
        if (command.isOkToRetry()) {
            // A user-initiated attempt takes priority over the first-update check, so a failed
            // first command during a manual connect is retried instead of ending the loop.
            if (manualConnectionBeingAttempted) {
                retryUserInitiatedConnectionAttempt();
            } else if (command.isFirst()) {
                logger.w("No bluetooth connection and this is an initial connection, shutting down the loop.");
                // Clearing drops any periodic commands already queued, so nothing is sent after an
                // initial connection has failed.
                queue.clear();
                onCommunicationFailed();
            } else {
                failureCount++;
                // The first two consecutive failures are tolerated silently; from the third on,
                // the state becomes LISTEN and the 20 minute window is checked.
                if (failureCount > 2) {
                    logger.w("No bluetooth connection retry count: ", Integer.toString(failureCount));
                    long retryTime = System.currentTimeMillis() - lastConnectTime;
                    if (retryTime != 0) {
                        logger.w("Retry time " + retryTime / 60 / 1000 + " min | Max time is 20 min");
                    }
                    session.setArmbandState(ArmbandState.STATE_LISTEN);
                    // Example: with the last success 21 minutes ago, retryTime is about 1,260,000
                    // ms, which exceeds 1,200,000, so the loop stops.
                    if (retryTime > MAX_RETRY_TIME) {
                        logger.w("Exceeded the retry time, shutdown the updates.");
                        failureCount = 0;
                        onCommunicationFailed();
                    }
                }
            }
        } else {
            // A command that does not allow retries ends communication immediately, whatever the
            // failure count.
            onCommunicationFailed();
        }
    }

    /**
     * This method handles the logic for automatically retrying a manual (user-initiated) ArmbandConnect.  In
     * this situation we continue to retry connections.  Once the maximum retry time has exceeded the specified
     * bounds, and we fail to get a connection to the Armband, we abandon the connection attempt.
     */
    protected void retryUserInitiatedConnectionAttempt() {
        logger.d("This is a manual connection attempt and we failed to connect.  Checking timeout to retry");
        // Example: 61 seconds after startLoop or the last success, 61,000 ms exceeds 60,000, so
        // the manual attempt is abandoned.
        if (System.currentTimeMillis() - lastConnectTime > CONNECTION_ESTABLISHMENT_MAX_RETRY_TIME) {
            logger.d("Maximum retry time of " + CONNECTION_ESTABLISHMENT_MAX_RETRY_TIME + "ms has been exceeded. Abandoning connection attempts.");
            onCommunicationFailed();
            // onCommunicationFailed already set STATE_NONE; it is set again here after the
            // executor shutdown.
            session.setArmbandState(ArmbandState.STATE_NONE);
        } else {
            // Periodic updates stop during a manual retry; only the single initial command below
            // is requeued.
            shutdownUpdates();
            session.setArmbandState(ArmbandState.STATE_LISTEN);
            logger.d("Retry period has not been exceeded... retrying to connect in 6 seconds.");
            try {
                // This blocks the calling thread for one second, and the log message above says 6
                // seconds instead of 1.
                Thread.sleep(1000); //allow for bluetooth to recover
                // The retried command is marked first, so its success restarts the periodic
                // schedule in onSuccess.
                scheduleInitialUpdateCommand();
            } catch(InterruptedException e) {
                // we could just pass this exception up, but for now we give up
                // so continue to abort the connection and return, not throwing an exception
                logger.w(e, "Interrupted while waiting for armband press.");
                onCommunicationFailed();
            }
        }
    }

    /**
     * This is invoked when the armband totally goes offline.  This will shutdown the
     * current list of update commands.
     */
    private void onCommunicationFailed() {
        session.setArmbandState(ArmbandState.STATE_NONE);
        shutdownUpdates();
        failureCount = 0;
    }

    /**
     * This is invoked when we successfully get a response to an extended update request.
     *
     * @param extendedUpdateCommand the command that was issued. If this was the first command
     *                              run after starting up the loop then the scheduler is restarted
     *                              with the current update period.
     */
    public void onSuccess(ExtendedUpdateCommand extendedUpdateCommand) {
        //we had a successful communication, set failure count back to zero.
        failureCount = 0;
        // Each success restarts both retry windows, measured from now.
        lastConnectTime = System.currentTimeMillis();
        // After any success, later failures use the automatic retry rules rather than the manual
        // 60 second window.
        manualConnectionBeingAttempted = false;
        // Only a first command restarts the schedule, so periodic successes do not reset the
        // fixed-rate timing.
        if (extendedUpdateCommand.isFirst()) {
            //shutdown the scheduler just in case.
            shutdownUpdates();
            logger.d("Update period set to: ", Long.toString(updatePeriod));
            //schedule the consumer with the initial delay and the correct update period.
            executor.scheduleAtFixedRate(createExtendedUpdateRequest, updatePeriod, updatePeriod, TimeUnit.SECONDS);
        }
    }

    /**
     * Sets the update period for calls placed to the server.
     *
     * @param newUpdatePeriod the new update period.
     * @param isRunning       whether the consumer loop is currently running.
     */
    public void setUpdatePeriod(long newUpdatePeriod, boolean isRunning) {
        // An equal period leaves the schedule alone, so no running task is restarted.
        if (newUpdatePeriod == updatePeriod) return; //nothing to do.
        logger.d("Update period set to: ", Long.toString(newUpdatePeriod));
        updatePeriod = newUpdatePeriod;
        //shutdown the scheduler and create a new one.
        if (executor == null || executor.isShutdown()) {
            logger.d("Scheduler not started because the executor is null or is shutdown");
            return;
        }
        shutdownUpdates();
        if (!isRunning) {
            logger.d("Scheduler not started because the consumer is not running.");
            return;
        }
        //schedule the consumer with the initial delay and the correct update period.
        long initialDelay = updatePeriod > 20 ? 5l : updatePeriod;
        logger.d("Update period set to: ", Long.toString(updatePeriod));
        executor.scheduleAtFixedRate(createExtendedUpdateRequest, initialDelay, updatePeriod, TimeUnit.SECONDS);
        logger.d("New scheduler set to ", Long.toString(updatePeriod), " seconds with an initial delay of ", Long.toString(initialDelay), " seconds");
    }

    /**
     * Attempts to shutdown the {@link #executor} that is used to schedule extended
     * update requests.
     */
    public synchronized void shutdownUpdates() {
        //cancel any already running or scheduled tasks.
        if (executor == null || executor.isShutdown()) {
            // A missing or shut-down executor is replaced without waiting, so after this call
            // executor is never null or shut down.
            executor = newScheduledExecutorService();
            return;
        }
        logger.d("Shutting down an updater scheduler.");
        // In-flight tasks may still finish; the delayed policy set at creation drops the pending
        // ones.
        executor.shutdown();

        try {
            //wait for termination
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                logger.w("Executor did not terminate");
                //if not forcefully terminate.
                executor.shutdownNow();
                //wait again for termination.
                if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    logger.w("Executor did not terminate");
                }
            }
        }
        catch (InterruptedException ie) {
            //reinstate the interrupt flag.
            executor.shutdownNow();
            // The interrupt flag is restored so callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
        // Every shutdown ends with a fresh executor so the schedule calls that follow never hit a
        // shut-down service.
        executor = newScheduledExecutorService();
    }

    /**
     * Gets the frequency at which the update producer sends requests to the
     * consumer.
     *
     * @return the frequency at which requests are produced.
     */
    public long getUpdatePeriod() {
        return updatePeriod;
    }
}
