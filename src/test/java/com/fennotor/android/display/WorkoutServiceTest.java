/*
 * Drives WorkoutService in-process through the AIDL binder its onBind returns, feeding it armband
 * data sets and reading back the broadcasts Robolectric records. Each test configures a workout
 * with start(), calls setWorkoutDescriptionView, setDuration and start in that order, then pushes
 * updates straight into armbandTodayDataUpdated. It checks the reported delta and how many
 * goal-met broadcasts go out. Since JUnit makes a new instance per test, each test gets its own
 * service and binder, but the recorded broadcasts are read from the shared application shadow.
 */
package com.fennotor.android.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fennotor.android.display.ArmbandDataManager.UpdateSource;
import com.fennotor.android.display.workout.TimedWorkoutDescriptor;
import com.fennotor.android.display.workout.TotalActivityWorkoutViewDescriptor;
import com.fennotor.android.display.workout.WorkoutData;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.display.workout.WorkoutViewDescriptor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WorkoutService's rules: the first armband update is the baseline, and the target is met once. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutServiceTest {
    /**
     * Built and created through Robolectric's service controller, so onCreate has run before the
     * binder is asked for.
     */
    private final WorkoutService service = Robolectric.buildService(WorkoutService.class).create().get();
    /**
     * Calls go through the IWorkoutService interface, as a bound client's would, while updates
     * bypass it and go to the service object directly.
     */
    private final IWorkoutService binder = IWorkoutService.Stub.asInterface(service.onBind(null));

    @Test
    public void aMinutesWorkoutCountsModeratePlusVigorousFromTheFirstUpdateAndMeetsItsTargetOnce() throws Exception {
        // Trace: the UPDATE at 10+5 gives a baseline of 15. The update at 29+15=44 gives delta 29,
        // just under the target of 30. The update at 30+15=45 gives 30, which meets it. The update
        // at 40+20=60 gives 45, and still only one goal-met broadcast is expected.
        start(new TotalActivityWorkoutViewDescriptor(), 30);
        update(0, 0, UpdateSource.TARGET); // only an update from the armband is the baseline
        update(10, 5, UpdateSource.UPDATE);
        update(29, 15, UpdateSource.UPDATE);
        List<Intent> data = sent(WorkoutService.WORKOUT_DATA_ACTION);
        WorkoutData last = (WorkoutData) data.get(data.size() - 1).getSerializableExtra(WorkoutService.WORKOUT_DATA_EXTRA);
        assertEquals(29, last.getDelta(WorkoutValues.TotalActivity), 0);
        assertEquals(0, sent(WorkoutService.WORKOUT_GOAL_MET_ACTION).size());

        update(30, 15, UpdateSource.UPDATE);
        update(40, 20, UpdateSource.UPDATE);
        // The count covers every goal-met broadcast since the test began, so 1 here proves the
        // second update past the target sent nothing more.
        assertEquals(1, sent(WorkoutService.WORKOUT_GOAL_MET_ACTION).size());
    }

    @Test
    public void aTimedWorkoutMeetsItsTargetOnTheClock() throws Exception {
        // A target of 1 is met once one second of wall-clock time has passed since start.
        start(new TimedWorkoutDescriptor(), 1);
        // Running the main looper before any time passes checks that start alone does not meet the
        // goal.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent(WorkoutService.WORKOUT_GOAL_MET_ACTION).size());
        Thread.sleep(1000); // the service's clock is the wall clock
        // idleFor only moves Robolectric's looper clock, so the sleep above is what advances the
        // clock the service reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, sent(WorkoutService.WORKOUT_GOAL_MET_ACTION).size());
    }

    private void start(WorkoutViewDescriptor workout, int target) throws Exception {
        binder.setWorkoutDescriptionView(new WorkoutViewDescriptorParceable(workout));
        binder.setDuration(target);
        binder.start();
    }

    private void update(int moderate, int vigorous, UpdateSource source) {
        // Only MODERATE and VIGOROUS are set, the two values a TotalActivity workout adds
        // together.
        DashboardDataSet today = new DashboardDataSet();
        today.setCumulativeValue(DashboardDataType.MODERATE, moderate);
        today.setCumulativeValue(DashboardDataType.VIGOROUS, vigorous);
        service.armbandTodayDataUpdated(today, source);
    }

    /**
     * Broadcasts are never cleared during a test, so the list holds every intent with the action
     * sent so far, in send order.
     */
    private static List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
