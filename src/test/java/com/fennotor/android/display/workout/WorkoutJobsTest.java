/*
 * Runs the workout screens end to end under Robolectric: choosing a workout, picking a goal,
 * running it on armband counters, saving it, and viewing, renaming, listing and deleting saved
 * workouts, plus music playback. The HTTP server starts once per class. Before each test,
 * AppTestSupport's setup is reapplied, the WorkoutManager singleton is cleared, the two services
 * are bound, the user is signed in and the app is launched, and the test waits until the armband
 * reports available. Armband values reach the app only when a test sets a counter on
 * AppTestSupport.armband and then asks ArmbandDataManager to read it. Work on background threads
 * is awaited by polling with await, while main-looper work is run by idling the shadow looper.
 */
package com.fennotor.android.display.workout;

import static com.fennotor.android.display.AppTestSupport.armband;
import static com.fennotor.android.display.AppTestSupport.await;
import static com.fennotor.android.display.AppTestSupport.bindServices;
import static com.fennotor.android.display.AppTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Playlists;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennotor.android.display.AppTestSupport;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.MusicService;
import com.fennotor.android.display.R;
import com.fennotor.android.display.WorkoutService;
import com.fennotor.android.display.data.DashboardDataStore;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.util.UserUtil;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The workout jobs, signed in as the Bluetooth-armband user with the stand-in armband connected. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {
    /**
     * Taken from the application after launch so the tests read the same manager the screens use.
     */
    private ArmbandDataManager armbandData;

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppTestSupport.stopServer();
    }

    @After
    public void letTheServiceLocatorsFinish() throws Exception {
        // WorkoutSelectionActivity's locator thread polls every 100 ms, then posts to the main
        // looper: its post is run here, not in the next test
        Thread.sleep(250);
        // Idling after the sleep runs the locator's post before the next test's setup replaces the
        // services and singletons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void connect() throws Exception {
        AppTestSupport.useStandIns();
        // Cleared through reflection so the next access builds a new WorkoutManager instead of
        // reusing the one an earlier test left.
        ReflectionHelpers.setStaticField(WorkoutManager.class, "singleton", null);
        bindServices(WorkoutService.class, MusicService.class);
        // Put before signIn so the signed-in user carries it; the joules test puts true and signs
        // in again for the same reason.
        AppTestSupport.user.preferences.put("ENERGY_IN_JOULES", "false");
        AppTestSupport.signIn();
        AppTestSupport.launch(); // the tabs connect the armband
        armbandData = DisplayApplication.getSingleton().getArmbandDataManager();
        // Waits for the background connection, because the launch alone returns before the armband
        // is available.
        await(armbandData::isArmbandAvailable);
    }

    @Test
    public void chooseListsTheWorkoutsAndNeedsTheArmbandOnBody() throws Exception {
        WorkoutSelectionActivity choose = Robolectric.buildActivity(WorkoutSelectionActivity.class).setup().get();
        List<String> names = new ArrayList<String>();
        // The six types are searched across both selection lists by row(), so the expected names
        // fix the display order of these types, not the layout.
        for (WorkoutValues type : new WorkoutValues[] {WorkoutValues.QuickStart, WorkoutValues.Time, WorkoutValues.Steps,
                WorkoutValues.EnergyBurn, WorkoutValues.TotalActivity, WorkoutValues.VigorousActivity}) {
            names.add(((TextView) row(choose, type).findViewById(R.id.workoutNameTextView)).getText().toString());
        }
        assertEquals(Arrays.asList("Quick start", "Timed", "Steps", "Calories", "Total activity", "Vigorous"), names);

        // setWorn alone changes nothing visible; updateBluetoothData makes the manager read the
        // armband, and the await waits for the state that read produces.
        armband.setWorn(false);
        armbandData.updateBluetoothData();
        await(() -> armbandData.getArmbandState() == ArmbandStatus.OffBody);
        row(choose, WorkoutValues.Steps).performClick();
        assertEquals("Connect your armband to start this workout.", dialogMessage());
        // A null next activity proves the dialog replaced navigation rather than appearing beside
        // it.
        assertNull(shadowOf(choose).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Stopping the manager gives a second refusal case, no armband at all, which shows the
        // same message as off-body.
        armbandData.stop();
        await(() -> armbandData.getArmbandState() == ArmbandStatus.None);
        row(choose, WorkoutValues.TotalActivity).performClick();
        assertEquals("Connect your armband to start this workout.", dialogMessage());
        assertNull(shadowOf(choose).getNextStartedActivity());
    }

    @Test
    public void goalOffersPresetsAndACustomValueThatTheCodeRefusesEmptyOrTooLarge() throws Exception {
        WorkoutActivity run = open(WorkoutValues.Steps);
        // Peeked, not taken, so the started intent stays queued for follow and can be handed back
        // to receiveResult as the request it answers.
        Intent pick = shadowOf(run).peekNextStartedActivity();
        WorkoutDurationActivity goal = (WorkoutDurationActivity) follow(run);
        ListAdapter presets = goal.getListView().getAdapter();
        assertEquals("1000 steps", itemText(presets, 0));
        assertEquals("6000 steps", itemText(presets, 5));
        assertEquals("Custom value…", itemText(presets, 6));
        // Each round reopens the custom dialog at position 6. The empty value and 20000 are
        // refused with the range toast and leave the picker open. Only 2500 is accepted, and the
        // picker finishing is what skips the toast check on that round.
        for (String value : new String[] {"", "20000", "2500"}) {
            shadowOf(goal.getListView()).performItemClick(6);
            AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) custom.findViewById(R.id.duration_custom_textView)).setText(value);
            custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (!goal.isFinishing()) {
                assertEquals(value, "Enter 1 to 19999 steps.", ShadowToast.getTextOfLatestToast());
            }
        }
        // The picker's result intent is delivered to the running screen as the answer to the
        // original request, so its goal label updates.
        shadowOf(run).receiveResult(pick, Activity.RESULT_OK, shadowOf(goal).getResultIntent());
        assertEquals("2500 Goal", text(run, R.id.workout_activity_targetValue));

        // minutes workouts take hours and minutes, and at least one minute
        Intent minutes = new Intent(run, WorkoutDurationActivity.class)
                .putExtra(WorkoutActivity.EXTRA_WORKOUT_VIEW_DESCRIPTOR, new TotalActivityWorkoutViewDescriptor());
        goal = Robolectric.buildActivity(WorkoutDurationActivity.class, minutes).setup().get();
        // The custom entry is the last item here, whatever the number of presets for this type.
        shadowOf(goal.getListView()).performItemClick(goal.getListView().getCount() - 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The OK button starts disabled, so a zero duration cannot be chosen.
        assertFalse(picker.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // 1 hour 30 minutes gives the 90 expected below, since minutes workouts return their goal
        // in minutes.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90, shadowOf(goal).getResultIntent().getIntExtra(WorkoutActivity.EXTRA_WORKOUT_DURATION_VALUE, 0));
    }

    @Test
    public void aStepsWorkoutRunsOnTheArmbandsCountersUntilStoppedAndSaved() throws Exception {
        WorkoutActivity run = open(WorkoutValues.Steps);
        pickGoal(run, 0); // 1000 steps
        assertEquals("1000 Goal", text(run, R.id.workout_activity_targetValue));
        // The counter starts at 5000, which becomes the baseline, so the shown value is the
        // counter minus 5000.
        start(run, ExtendedUpdateResponse.STEPS_CUMULATIVE, 5000, DashboardDataType.STEPS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drawer closes over the start button
        assertEquals(View.VISIBLE, run.findViewById(R.id.workout_activity_stopButton).getVisibility());
        // Trace: 5400 shows 400 and 5800 shows 800, leaving 200 of the 1000 goal and a progress of
        // 800.
        for (int steps : new int[] {5400, 5800}) {
            update(ExtendedUpdateResponse.STEPS_CUMULATIVE, steps, DashboardDataType.STEPS);
            await(() -> text(run, R.id.workout_activity_value_textView).equals(Integer.toString(steps - 5000)));
        }
        assertEquals("200 Remaining", text(run, R.id.workout_activity_remainingValue));
        assertEquals(800, ((ProgressBar) run.findViewById(R.id.workout_activity_progressBar)).getProgress());

        // 6100 is 1100 over the baseline, which passes the goal and is shown as 100 over.
        update(ExtendedUpdateResponse.STEPS_CUMULATIVE, 6100, DashboardDataType.STEPS);
        await(() -> "You reached your Steps target!".equals(dialogMessage()));
        assertEquals("100 Over", text(run, R.id.workout_activity_remainingValue));

        // Stopping is what saves the workout, so the newest history entry is read right after the
        // click.
        run.findViewById(R.id.workout_activity_stopButton).performClick();
        WorkoutData saved = new DashboardDataStore(run).loadWorkoutHistory().get(0);
        assertEquals(1100, saved.getDelta(WorkoutValues.Steps), 0);
        assertEquals(1000, saved.getTarget(), 0);
        Button ok = (Button) run.findViewById(R.id.workout_activity_startButton);
        assertEquals("OK", ok.getText().toString());
        // After stopping, the start button is relabelled OK and opens the summary of the saved
        // workout by its id.
        ok.performClick();
        Intent summary = shadowOf(run).getNextStartedActivity();
        assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(saved.getId(), summary.getLongExtra(WorkoutView.EXTRA_WORKOUT_ID, -1));
    }

    @Test
    public void aMinutesWorkoutShowsItsTimeInHoursAndMinutes() throws Exception {
        WorkoutActivity run = open(WorkoutValues.VigorousActivity);
        pickGoal(run, 0);
        start(run, ExtendedUpdateResponse.VIGOROUS_ACTIVITY_CUMULATIVE, 100, DashboardDataType.VIGOROUS);
        // The counter rises from 100 to 170, a 70-minute delta, shown as 1 hr 10 min.
        update(ExtendedUpdateResponse.VIGOROUS_ACTIVITY_CUMULATIVE, 170, DashboardDataType.VIGOROUS);
        await(() -> (text(run, R.id.workout_activity_hours_value) + " " + text(run, R.id.workout_activity_hours_label) + " "
                + text(run, R.id.workout_activity_minutes_value) + " " + text(run, R.id.workout_activity_minutes_label))
                .equals("1 hr 10 min"));
    }

    @Test
    public void aJoulesUsersEnergyWorkoutCountsJoulesAndSavesCalories() throws Exception {
        // Switching the preference needs a fresh sign-in before the screen opens, as connect()
        // does for the default.
        AppTestSupport.user.preferences.put("ENERGY_IN_JOULES", "true");
        AppTestSupport.signIn();
        WorkoutActivity run = open(WorkoutValues.EnergyBurn);
        pickGoal(run, 0); // 400 joules
        start(run, ExtendedUpdateResponse.CALORIES_CUMULATIVE, 1000, DashboardDataType.BURN);
        update(ExtendedUpdateResponse.CALORIES_CUMULATIVE, 1050, DashboardDataType.BURN);
        // The counter rose by 50 calories and 209 joules are shown; 400 minus 209 leaves the 191
        // remaining.
        await(() -> text(run, R.id.workout_activity_value_textView).equals("209")); // 50 calories
        assertEquals("191 Remaining", text(run, R.id.workout_activity_remainingValue));
        // A delta of 100 calories is about 418 joules at the rate above, past the 400-joule goal.
        update(ExtendedUpdateResponse.CALORIES_CUMULATIVE, 1100, DashboardDataType.BURN);
        await(() -> "You reached your Joules target!".equals(dialogMessage()));

        run.findViewById(R.id.workout_activity_stopButton).performClick();
        WorkoutData saved = new DashboardDataStore(run).loadWorkoutHistory().get(0);
        // The saved values are in calories, 100 for the delta and the 400-joule goal divided by
        // JOULES_PER_CALORIE, whatever unit the screen showed.
        assertEquals(100, saved.getDelta(WorkoutValues.EnergyBurn), 0.001);
        assertEquals(400 / UserUtil.JOULES_PER_CALORIE, saved.getTarget(), 0.001);
    }

    @Test
    public void summaryShowsTheSavedWorkoutAndALongPressRenamesIt() throws Exception {
        WorkoutData workout = saved(WorkoutValues.Steps, 1000, 1100, 1000);
        Intent intent = new Intent().putExtra(WorkoutView.EXTRA_WORKOUT_ID, workout.getId());
        Activity summary = Robolectric.buildActivity(WorkoutSummaryActivity.class, intent).setup().get();
        // The workout is loaded after setup returns, so the test polls for the value instead of
        // asserting at once.
        await(() -> text(summary, R.id.textViewWorkoutValue).equals("1100"));
        assertEquals("Steps workout", text(summary, R.id.textViewWorkoutName));
        assertEquals("1000", text(summary, R.id.textViewWorkoutTarget));
        List<String> rows = new ArrayList<String>();
        LinearLayout list = (LinearLayout) summary.findViewById(R.id.workoutSummaryList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof WorkoutSummaryRowView) {
                rows.add(text(list.getChildAt(i), R.id.workoutDescriptionTextView) + " " + text(list.getChildAt(i), R.id.workoutTotalView));
            }
        }
        // These rows come from the values saved() sets for every workout: Time 1800 shows as
        // 30:00, and the activity minutes 20 and 5 show as hours:minutes.
        assertEquals(Arrays.asList("Time 30:00", "Calories 90", "Total activity 0:20", "Vigorous 0:05"), rows);

        // The rename dialog is opened by long-pressing the primary value area, not by a menu.
        summary.findViewById(R.id.workoutSummaryPrimary).performLongClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.workoutName)).setText("Morning walk");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(summary, R.id.textViewWorkoutName).equals("Morning walk"));
        // Reloading from the store confirms the new name was persisted, not only shown.
        assertEquals("Morning walk", new DashboardDataStore(summary).loadWorkout(workout.getId()).getName());
    }

    @Test
    public void historyListsTheWorkoutsNewestFirstOpensDeletesAndClearsThem() throws Exception {
        // Start seconds 1000, 3000 and 2000 make the Timed workout the newest and the Steps one
        // the oldest, which fixes the expected list order.
        saved(WorkoutValues.Steps, 1000, 1100, 1000);
        WorkoutData newest = saved(WorkoutValues.Time, 1200, 1250, 3000);
        saved(WorkoutValues.TotalActivity, 30, 40, 2000);
        WorkoutSelectionActivity choose = Robolectric.buildActivity(WorkoutSelectionActivity.class).setup().get();
        choose.findViewById(R.id.workoutHistory).performClick();
        Activity history = follow(choose);
        ListView list = (ListView) history.findViewById(R.id.historyList);
        await(() -> list.getCount() == 3);
        // The Timed value 1250 shows as 20:50, 20 minutes and 50 seconds, and the Total activity
        // value 40 shows as 0:40.
        assertEquals(Arrays.asList("Timed workout 20:50", "Total activity workout 0:40", "Steps workout 1100"), items(list));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(WorkoutSummaryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newest.getId(), open.getLongExtra(WorkoutView.EXTRA_WORKOUT_ID, -1));

        // populateItems lays out the list's child views, without which getChildAt(0) has no row to
        // long-press.
        shadowOf(list).populateItems();
        list.getChildAt(0).performLongClick();
        // The long press on the newest row opens a menu whose second item is Delete, which then
        // asks for confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("Total activity workout 0:40", "Steps workout 1100"), items(list));

        history.findViewById(R.id.clearHistoryButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After clearing, the empty view, the store and the disabled clear button are each
        // checked.
        await(() -> history.findViewById(R.id.emptyList).getVisibility() == View.VISIBLE);
        assertTrue(new DashboardDataStore(history).loadWorkoutHistory().isEmpty());
        assertFalse(history.findViewById(R.id.clearHistoryButton).isEnabled());
    }

    @Test
    public void musicPlaysAPlaylistFromTheMediaStore() throws Exception {
        // songs is static and shared by every test, so it is emptied before this test adds its
        // own.
        MediaStore.songs.clear();
        for (String song : new String[] {"First song", "Second song"}) {
            File file = File.createTempFile("song", ".mp3");
            file.deleteOnExit();
            // The files need only exist, since the media info provider below supplies the
            // duration.
            Files.write(file.toPath(), new byte[16]); // silence: Robolectric's player only times it
            MediaStore.songs.add(new String[] {file.getPath(), song});
        }
        // Registers MediaStore under the media authority, so the app's playlist queries reach it.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        // Any source is reported as 180000 ms long, which lets the player prepare and play the
        // silent files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        WorkoutActivity run = open(WorkoutValues.QuickStart);

        // The back button opens the playlist picker, whose intent is peeked for receiveResult as
        // in pickGoal.
        run.findViewById(R.id.workout_activity_back_button).performClick();
        Intent pick = shadowOf(run).peekNextStartedActivity();
        ListActivity playlists = (ListActivity) follow(run);
        assertEquals("Run mix", playlists.getListAdapter().getItem(0).toString());
        shadowOf(playlists.getListView()).performItemClick(0);
        shadowOf(run).receiveResult(pick, Activity.RESULT_OK, shadowOf(playlists).getResultIntent());
        await(() -> text(run, R.id.playlist_textView).equals("Run mix"));

        run.findViewById(R.id.workout_music_play).performClick();
        // The title joins the fixed artist from MediaStore with the song title, giving The Band /
        // First song.
        await(() -> text(run, R.id.song_title_textView).equals("The Band / First song"));
        assertTrue(run.isMusicPlaying());
        run.findViewById(R.id.workout_music_pause).performClick();
        assertFalse(run.isMusicPlaying());
        run.findViewById(R.id.workout_music_play).performClick();
        assertTrue(run.isMusicPlaying());
        run.findViewById(R.id.workout_music_next).performClick();
        await(() -> text(run, R.id.song_title_textView).equals("The Band / Second song"));
        run.findViewById(R.id.workout_music_previous).performClick();
        await(() -> text(run, R.id.song_title_textView).equals("The Band / First song"));
    }

    /** MediaStore's audio playlists as the device has them: one playlist of the songs that a test made. */
    public static class MediaStore extends ContentProvider {
        static final List<String[]> songs = new ArrayList<String[]>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A query whose last path segment is the members directory returns the songs; every
            // other query gets the playlist list.
            if (Playlists.Members.CONTENT_DIRECTORY.equals(uri.getLastPathSegment())) {
                MatrixCursor members = new MatrixCursor(new String[] {Playlists.Members.AUDIO_ID, Playlists.Members.DATA,
                        Playlists.Members.TITLE, Playlists.Members.ARTIST});
                for (int i = 0; i < songs.size(); i++) {
                    // Audio ids start at 1, and every song gets the same artist, which the running
                    // screen shows before the title.
                    members.addRow(new Object[] {i + 1, songs.get(i)[0], songs.get(i)[1], "The Band"});
                }
                return members;
            }
            // Exactly one playlist, id 1, named Run mix, is returned whatever the uri.
            MatrixCursor playlists = new MatrixCursor(new String[] {Playlists._ID, Playlists.NAME});
            playlists.addRow(new Object[] {1, "Run mix"});
            return playlists;
        }

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A workout of the type saved in the store, started at the given second of the epoch. */
    private static WorkoutData saved(WorkoutValues type, int target, int primary, long startSecond) {
        // Every workout gets the same five values, then the type's own value is overwritten with
        // primary, so only the primary differs between saved workouts.
        WorkoutData workout = new WorkoutData();
        workout.setWorkoutType(type);
        workout.setTarget(target);
        // The start time is stored in milliseconds, so startSecond is multiplied by 1000.
        workout.setStartTime(startSecond * 1000);
        workout.setCurrentValue(WorkoutValues.Steps, 1100);
        workout.setCurrentValue(WorkoutValues.Time, 1800);
        workout.setCurrentValue(WorkoutValues.EnergyBurn, 90);
        workout.setCurrentValue(WorkoutValues.TotalActivity, 20);
        workout.setCurrentValue(WorkoutValues.VigorousActivity, 5);
        workout.setCurrentValue(type, primary);
        new DashboardDataStore(AppTestSupport.app()).saveWorkout(workout);
        return workout;
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built by the adapter with no recycled view, so the text is read without
            // needing the list laid out.
            View item = list.getAdapter().getView(i, null, list);
            items.add(text(item, R.id.textViewWorkoutName) + " " + text(item, R.id.textViewWorkoutValue));
        }
        return items;
    }

    /** Chooses the workout on the selection screen and returns its running screen, bound. */
    private static WorkoutActivity open(WorkoutValues type) throws Exception {
        WorkoutSelectionActivity choose = Robolectric.buildActivity(WorkoutSelectionActivity.class).setup().get();
        row(choose, type).performClick();
        WorkoutActivity run = (WorkoutActivity) follow(choose);
        // Polls rather than asserts, as the start button is not guaranteed to exist when follow
        // returns.
        await(() -> run.findViewById(R.id.workout_activity_startButton) != null);
        return run;
    }

    /** Picks the goal at the position in the picker that the running screen opened. */
    private static void pickGoal(WorkoutActivity run, int position) {
        // The request intent is kept so the picker's result can be delivered back to the running
        // screen as its answer.
        Intent pick = shadowOf(run).peekNextStartedActivity();
        WorkoutDurationActivity goal = (WorkoutDurationActivity) follow(run);
        shadowOf(goal.getListView()).performItemClick(position);
        shadowOf(run).receiveResult(pick, Activity.RESULT_OK, shadowOf(goal).getResultIntent());
    }

    /** Starts the workout on the counter's value, which the first update makes its baseline. */
    private void start(WorkoutActivity run, String counter, int value, DashboardDataType type) throws Exception {
        // The counter is set before the start click, and the await ensures the manager has read
        // that value, so it becomes the baseline.
        armband.setCounter(counter, value);
        run.findViewById(R.id.workout_activity_startButton).performClick();
        await(() -> armbandData.getTodaysArmbandData().getCumulativeValue(type) == value);
    }

    /** Sets the armband's counter and waits until the app has its update. */
    private void update(String counter, int value, DashboardDataType type) throws Exception {
        armband.setCounter(counter, value);
        // Forces a read of the armband, and the await blocks until the new value has arrived in
        // today's data.
        armbandData.updateBluetoothData();
        await(() -> armbandData.getTodaysArmbandData().getCumulativeValue(type) == value);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog is showing, which is why await conditions compare a literal
        // to this value, never the reverse.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private static String itemText(ListAdapter adapter, int position) {
        // Builds the row with no parent and no recycled view, enough to read its text without a
        // laid-out list.
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.workout_duration_list_textView)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static WorkoutSelectionRowView row(Activity choose, WorkoutValues type) {
        // Workouts are split over two selection lists, so both are searched, and only row views
        // whose descriptor matches the type count.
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
        // Fails with the missing type, so a test naming an absent workout stops here rather than
        // with a null pointer later.
        throw new AssertionError(type);
    }
}
