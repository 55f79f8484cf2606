package com.fennotor.android.display.http;

import com.fennotor.android.utils.Logger;

/**
 * Management class that handles the State patterns associated
 * with repairing a broken session state.  If the oauth token
 * is expired it will be renewed and we will then attempt to renew
 * the session.  If an attempt fails we will increment a retry
 * counter.  Once the retry counter exceeds the max retry value we
 * will back off, assume defeat and return an error.
 *
 */
public class SessionRepairman
{

    /**
     * Provide access to the internal logger.
     */
    private static final Logger logger = Logger.getInstance(SessionRepairman.class);

    /**
     * Counter used for tracking total retries.
     */
    int retries = 0;

    /**
     * Max retries to execute before failing the command.
     */
    final int maxRetries;

    /**
     * OAuth access.
     */
    final OAuthManager oAuthManager;

    /**
     * Session manager access.
     */
    private final SessionManager sessionManager;

    /**
     * cache the current state for the state pattern
     */
    private RepairState currentState;

    /**
     * Construct the repair manager and uses the max retry value passed in.
     *
     * @param maxRetries the max number of times it should attempt a repair before failing.
     */
    public SessionRepairman(int maxRetries)
    {
        // With maxRetries = 2, the REPAIR_FAILED check lets retries 0, 1 and 2 pass, so up to
        // three extra rounds can run before giving up.
        this.maxRetries = maxRetries;
        oAuthManager = OAuthManager.getInstance();
        sessionManager = SessionManager.getInstance();
    }

    /**
     * Start the repair process.
     *
     * @return value indicating the state of the repair and if it was successful.
     */
    public RepairResult repair()
    {
        // Counter and state are reset on every call, so one instance can be reused. Concurrent
        // calls would share these fields.
        retries = 0;
        currentState = RepairState.NONE;
        RepairState repairState = doRepair();
        switch (repairState)
        {
            case SUCCESS:
            {
                return RepairResult.OK;
            }
            case REPAIR_UNAUTHORIZED:
            {
                return RepairResult.UNAUTHORIZED;
            }
            case NO_TOKEN:
            {
                return RepairResult.NO_TOKEN_FOUND;
            }
            default:
            {
                return RepairResult.FAILED;
            }
        }
    }

    /**
     * Internal repair handler method.  Checks the state of the repair
     * and attempts to repair the session.  Once the repair has been
     * attempted the translate functions are called to switch the
     * current state member variable to the next desired state.  This method
     * is called recursively until it reaches a termination condition
     * (i.e. NO_TOKEN, SUCCESS, REPAIR_UNAUTHORIZED or REPAIR_FAILED).
     *
     * @return the repair state.
     */
    private RepairState doRepair()
    {
        logger.d("Repair State: ", currentState.toString());
        switch (currentState)
        {
            case NONE:
            {
                currentState = translateTokenState(oAuthManager.getTokenState());
                break;
            }
            case EXPIRED_TOKEN:
            {
                currentState = translateTokenRepairState(oAuthManager.authorize());
                break;
            }
            case RENEW_SESSION:
            {
                currentState = translateSessionRepairState(sessionManager.repairSession());
                break;
            }
            case REPAIR_FAILED:
            {
                // Post-increment: this compares the old value, then adds one.
                if (retries++ <= maxRetries)
                {
                    //try again
                    currentState = RepairState.NONE;
                }
                else
                {
                    return RepairState.REPAIR_FAILED;
                }
                break;
            }
            case SUCCESS:
            case REPAIR_UNAUTHORIZED:
            case NO_TOKEN:
            {
                return currentState;
            }
        }

        // Each step recurses once. Depth is bounded because every retry path increments retries
        // against maxRetries.
        return doRepair();
    }

    /**
     * Translate and store the state returned from a session repair attempt.
     *
     * @param repairResult the result of the session repair call
     * @return the state of the repair
     */
    private RepairState translateSessionRepairState(RepairResult repairResult)
    {
        RepairState state;
        switch (repairResult)
        {
            case FAILED:
            {
                state = RepairState.REPAIR_FAILED;
                break;
            }
            case UNAUTHORIZED:
            {
                // A rejected session triggers a token renewal. This shares the retry counter with
                // the REPAIR_FAILED path.
                state = retries++ <= maxRetries ? RepairState.EXPIRED_TOKEN : RepairState.REPAIR_FAILED;
                break;
            }
            case OK:
            {
                state = RepairState.SUCCESS;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unexpected RepairResult");
            }
        }
        return state;
    }

    /**
     * Translate the result of the token repair into the state of the repair.
     *
     * @param repairResult the result of the oauth token repair
     * @return the next state of the repair
     */
    private RepairState translateTokenRepairState(RepairResult repairResult)
    {
        RepairState state;
        switch (repairResult)
        {
            case FAILED:
            {
                state = RepairState.REPAIR_FAILED;
                break;
            }
            case UNAUTHORIZED:
            {
                // A rejected token renewal ends the repair with no retry.
                state = RepairState.REPAIR_UNAUTHORIZED;
                break;
            }
            case OK:
            {
                state = RepairState.RENEW_SESSION;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unexpected RepairResult");
            }
        }
        return state;
    }

    /**
     * Translate the token state and store it as the repair state
     *
     * @param tokenState the state of the token
     * @return the next state of the repair.
     */
    private RepairState translateTokenState(TokenHandler.TokenState tokenState)
    {
        RepairState state;
        switch (tokenState)
        {
            case NO_TOKEN:
            {
                state = RepairState.NO_TOKEN;
                break;
            }
            case EXPIRED:
            {
                // renew the token first
                state = RepairState.EXPIRED_TOKEN;
                break;
            }
            case AUTHORIZED:
            {
                // token is valid, renew the session
                state = RepairState.RENEW_SESSION;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unexpected TokenState");
            }
        }
        return state;
    }

    private enum RepairState
    {
        NONE, NO_TOKEN, EXPIRED_TOKEN, RENEW_SESSION, SUCCESS, REPAIR_FAILED, REPAIR_UNAUTHORIZED
    }
}
