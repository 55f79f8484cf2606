package com.fennotor.android.display.workout;

import static com.fennotor.android.display.AppTestSupport.armband;
import static com.fennotor.android.display.AppTestSupport.await;
import static com.fennotor.android.display.AppTestSupport.bindServices;
import static com.fennotor.android.display.AppTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennotor.android.bluetooth.BluetoothService;
import com.fennotor.android.display.AppTestSupport;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.MusicService;
import com.fennotor.android.display.R;
import com.fennotor.android.display.WorkoutService;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.data.DashboardDataStore;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.util.UserUtil;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The workout jobs, signed in as the Bluetooth-armband user with the stand-in armband connected. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {
    private ArmbandDataManager armbandData;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppTestSupport.stopServer();
    }

    @Before
    public void connect() throws Exception {
        ShadowLog.stream = System.out;
        AppTestSupport.useStandIns();
        ReflectionHelpers.setStaticField(WorkoutManager.class, "singleton", null);
        bindServices(BluetoothService.class, WorkoutService.class, MusicService.class);
        AppTestSupport.signIn();
        AppTestSupport.launch(); // the tabs connect the armband
        armbandData = DisplayApplication.getSingleton().getArmbandDataManager();
        await(armbandData::isArmbandAvailable);
    }

    @Test
    public void aStepsWorkoutRunsOnTheArmbandsCountersUntilStoppedAndSaved() throws Exception {
        WorkoutActivity run = open(WorkoutValues.Steps);
        pickGoal(run, 0); // 1000 steps
        assertEquals("1000 Goal", text(run, R.id.workout_activity_targetValue));
        start(run, ExtendedUpdateResponse.STEPS_CUMULATIVE, 5000, DashboardDataType.STEPS);
        for (int steps : new int[] {5400, 5800}) {
            update(ExtendedUpdateResponse.STEPS_CUMULATIVE, steps, DashboardDataType.STEPS);
            await(() -> text(run, R.id.workout_activity_value_textView).equals(Integer.toString(steps - 5000)));
        }
        assertEquals("200 Remaining", text(run, R.id.workout_activity_remainingValue));
        assertEquals(800, ((ProgressBar) run.findViewById(R.id.workout_activity_progressBar)).getProgress());

        update(ExtendedUpdateResponse.STEPS_CUMULATIVE, 6100, DashboardDataType.STEPS);
        await(() -> "You reached your Steps target!".equals(dialogMessage()));
        assertEquals("100 Over", text(run, R.id.workout_activity_remainingValue));

        run.findViewById(R.id.workout_activity_stopButton).performClick();
        WorkoutData saved = new DashboardDataStore(run).loadWorkoutHistory().get(0);
        assertEquals(1100, saved.getDelta(WorkoutValues.Steps), 0);
        assertEquals(1000, saved.getTarget(), 0);
        Button ok = (Button) run.findViewById(R.id.workout_activity_startButton);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        Intent summary = shadowOf(run).getNextStartedActivity();
        assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(saved.getId(), summary.getLongExtra(WorkoutView.EXTRA_WORKOUT_ID, -1));
    }

    @Test
    public void aJoulesUsersEnergyWorkoutCountsJoulesAndSavesCalories() throws Exception {
        AppTestSupport.user.preferences.put("ENERGY_IN_JOULES", "true");
        AppTestSupport.signIn();
        WorkoutActivity run = open(WorkoutValues.EnergyBurn);
        pickGoal(run, 0); // 400 joules
        start(run, ExtendedUpdateResponse.CALORIES_CUMULATIVE, 1000, DashboardDataType.BURN);
        update(ExtendedUpdateResponse.CALORIES_CUMULATIVE, 1050, DashboardDataType.BURN);
        await(() -> text(run, R.id.workout_activity_value_textView).equals("209")); // 50 calories
        assertEquals("191 Remaining", text(run, R.id.workout_activity_remainingValue));
        update(ExtendedUpdateResponse.CALORIES_CUMULATIVE, 1100, DashboardDataType.BURN);
        await(() -> "You reached your Joules target!".equals(dialogMessage()));

        run.findViewById(R.id.workout_activity_stopButton).performClick();
        WorkoutData saved = new DashboardDataStore(run).loadWorkoutHistory().get(0);
        assertEquals(100, saved.getDelta(WorkoutValues.EnergyBurn), 0.001);
        assertEquals(400 / UserUtil.JOULES_PER_CALORIE, saved.getTarget(), 0.001);
    }

    /** Chooses the workout on the selection screen and returns its running screen, bound. */
    private static WorkoutActivity open(WorkoutValues type) throws Exception {
        WorkoutSelectionActivity choose = Robolectric.buildActivity(WorkoutSelectionActivity.class).setup().get();
        row(choose, type).performClick();
        WorkoutActivity run = (WorkoutActivity) follow(choose);
        await(() -> run.findViewById(R.id.workout_activity_startButton) != null);
        return run;
    }

    /** Picks the goal at the position in the picker that the running screen opened. */
    private static void pickGoal(WorkoutActivity run, int position) {
        Intent pick = shadowOf(run).peekNextStartedActivity();
        WorkoutDurationActivity goal = (WorkoutDurationActivity) follow(run);
        shadowOf(goal.getListView()).performItemClick(position);
        shadowOf(run).receiveResult(pick, Activity.RESULT_OK, shadowOf(goal).getResultIntent());
    }

    /** Starts the workout on the counter's value, which the first update makes its baseline. */
    private void start(WorkoutActivity run, String counter, int value, DashboardDataType type) throws Exception {
        armband.setCounter(counter, value);
        run.findViewById(R.id.workout_activity_startButton).performClick();
        await(() -> armbandData.getTodaysArmbandData().getCumulativeValue(type) == value);
    }

    /** Sets the armband's counter and waits until the app has its update. */
    private void update(String counter, int value, DashboardDataType type) throws Exception {
        armband.setCounter(counter, value);
        armbandData.updateBluetoothData();
        await(() -> armbandData.getTodaysArmbandData().getCumulativeValue(type) == value);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WorkoutSelectionRowView row(Activity choose, WorkoutValues type) {
        for (int list : new int[] {R.id.workoutSelectionListOne, R.id.workoutSelectionListTwo}) {
            LinearLayout rows = (LinearLayout) choose.findViewById(list);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (row instanceof WorkoutSelectionRowView
                        && ((WorkoutSelectionRowView) row).getWorkoutViewDescriptor().getWorkoutValue() == type) {
                    return (WorkoutSelectionRowView) row;
                }
            }
        }
        throw new AssertionError(type);
    }
}
