/*
 * Runs server commands on a pool and decides what happens when a command reports a failure through
 * failed. A 401 stops normal work: the pool is marked REPAIRING and paused while SessionRepairman
 * tries to restore the session, and the outcome chooses between re-running the command, failing
 * it, or also logging the user out. Other failures are re-executed, either without being counted
 * while a repair is under way or up to a retry limit, after which the command is told it failed.
 */
package com.fennotor.android.display.http;

import android.content.Context;
import android.content.Intent;

import com.fennotor.android.display.account.LoginActivity;
import com.fennotor.android.utils.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of a thread pool executor for the HTTP server commands.
 *
 */
public class HttpThreadPoolExecutor extends PausableThreadPoolExecutor implements HttpStateListener {
    private static final Logger logger = Logger.getInstance(HttpThreadPoolExecutor.class);
    
    private enum PoolStatus {REPAIRING, RUNNING}
    /**
     * Shared by every thread that calls failed; while it reads REPAIRING, their non-401 failures
     * are requeued rather than counted as retries.
     */
    private AtomicReference<PoolStatus> status = new AtomicReference<PoolStatus>(PoolStatus.RUNNING);
    /**
     * With the check getRetries() <= 2, a command whose count starts at 0 is re-executed at counts
     * 0, 1 and 2, and it is failed once its count reaches 3.
     */
    private final int MAX_RETRIES = 2;
    
    private final Context context;
    
    private SessionRepairman sessionRepairmen = new SessionRepairman(3);
    
    public HttpThreadPoolExecutor(Context context, int coreSize, int maxSize, long keepAliveTime, TimeUnit unit) {
        super(coreSize, maxSize, keepAliveTime, unit);
        this.context = context;
    }

    public void failed(int statusCode, ServerCommand command) {
        logger.d("Command failed ", command.getCommandName(), " with code " + statusCode);
        
        if (statusCode == 401) {
            status.set(PoolStatus.REPAIRING);
            // pause() comes before the repair attempt, and resume() after whichever branch below
            // runs.
            pause();

            logger.d("repairing token.");
            RepairResult repairStatus = sessionRepairmen.repair();
            logger.d("Repair attempt status: ", repairStatus.toString());
            
            // UNAUTHORIZED logs out with the expired-session dialog, NO_TOKEN_FOUND logs out
            // without it, and FAILED only fails the command, leaving the user signed in.
            if (repairStatus == RepairResult.UNAUTHORIZED) {
                logger.d("NOT AUTHORIZED, purging queue.");
                purge();
                command.notifyFailure(statusCode, repairStatus);
                logout(true);
            }
            else if (repairStatus == RepairResult.NO_TOKEN_FOUND) {
                logger.d("User has no auth token in the cache/preferences.  Logging the user out...");
                purge();
                command.notifyFailure(statusCode, repairStatus);
                logout(false);
            }
            else if (repairStatus == RepairResult.FAILED) {
                logger.d("token expired, purging queue.");
                // token expired
                purge();
                command.notifyFailure(statusCode, repairStatus);
            }
            else {
                // retry
                status.set(PoolStatus.RUNNING);
                // Any other result, such as OK, counts as a repaired session: the same command is
                // re-executed and its retry count is left unchanged.
                execute(command);
            }
            resume();
            // Redundant after the retry branch, but it is what returns the pool to RUNNING after
            // the three failure branches.
            this.status.set(PoolStatus.RUNNING);
        } else if (this.status.get() == PoolStatus.REPAIRING) {
            logger.d("Pool is repairing, rescheduling command: ", command.getCommandName());
            // Requeued without incrementing retries, so failures that happen during a repair don't
            // use up the command's retry budget.
            execute(command);
        } else if (command.getRetries() <= MAX_RETRIES) {
            logger.d("Retrying command: ", command.getCommandName());
            command.incrementRetries();
            execute(command);
        } else {
            logger.d("Retries exceeded for command: ", command.getCommandName());
            // retries exhausted, so notify the failure.
            command.notifyFailure(statusCode, RepairResult.OK);
        }
    }
    
    /**
     * Triggers a logout sequence by sending the user to the login screen.
     * @param expired whether the login screen should show the expired session dialog
     */
    protected void logout(boolean expired) {
        SessionManager.getInstance().invalidateSession();
        final Intent logout = new Intent().setClass(context, LoginActivity.class);
        logout.setAction("com.fennotor.action.LOGOUT");
        // NEW_TASK is required when starting an activity from a non-Activity context; CLEAR_TOP
        // with SINGLE_TOP reuses an existing LoginActivity and clears the activities above it.
        logout.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        logout.putExtra("com.fennotor.login.EXTRA_NEXT", "com.fennotor.action.LAUNCH_APPLICATION");
        if (expired) {
            logout.putExtra("com.fennotor.login.DIALOG", 1);
        }
        context.startActivity(logout);
    }
}
