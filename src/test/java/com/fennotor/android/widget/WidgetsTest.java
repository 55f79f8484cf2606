package com.fennotor.android.widget;

import static com.fennotor.android.display.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennotor.android.display.AppTestSupport;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DashboardData;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.IWorkoutService;
import com.fennotor.android.display.R;
import com.fennotor.android.display.WorkoutDataValuesParceable;
import com.fennotor.android.display.WorkoutService;
import com.fennotor.android.display.WorkoutViewDescriptorParceable;
import com.fennotor.android.display.http.ArmbandDataUploadCommand;
import com.fennotor.android.display.workout.StepsWorkoutDescriptor;
import com.fennotor.android.display.workout.WorkoutData;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The five home-screen widgets, placed as a home screen places them, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Read once when the class loads, so every test and the server days it fills use the same date
     * string.
     */
    private static final String TODAY = DateUtils.getToday();
    /**
     * Keyed by service class name, so each service is created once per test and later start
     * intents reuse it; JUnit builds a new instance for each test.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private ShadowAppWidgetManager widgets;
    /**
     * Widget ids start at 1 in each test. startId grows with each start command delivered, as the
     * system numbers them.
     */
    private int nextId = 1, startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class; each test adds its own user to it in setUp.
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppTestSupport.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIns();
        AppTestSupport.user = AppTestSupport.server.addUser(AppTestSupport.USER, AppTestSupport.PASSWORD);
        // The shadow lets the tests bind widget ids and read back the views the providers built.
        widgets = shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The armband and the server calls of a test end with it, not in the next test's application. */
    @After
    public void tearDown() throws Exception {
        DisplayApplication.getSingleton().getArmbandDataManager().stop();
        AppTestSupport.armband.detach();
        // settle() also idles the main looper, so services and broadcasts started by the stop are
        // run before the application is discarded.
        settle();
    }

    @Test
    public void dashboardShowsTodayFromTheServerAndTheArmband() throws Exception {
        AppTestSupport.server.logFood(AppTestSupport.user, TODAY, "B", 4, 10); // 10 slices of bread: 790 kcal
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.CALORIES_TODAY, 1800);
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.MODERATE_ACTIVITY_TODAY, 45);
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.VIGOROUS_ACTIVITY_TODAY, 5);
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 12000);
        AppTestSupport.signIn();
        connectArmband();
        int id = place(DashboardWidgetProvider.class);
        // Both sources are awaited before the colours are checked: 790 comes from the server's
        // food log and 1800 from the armband.
        await(id, R.id.ValueTextView01, "790");
        await(id, R.id.ValueTextView00, "1800");

        // the armband's newer values stand over the server's; the balance is burn less consumed
        assertValue(id, R.id.ValueTextView00, "1800", R.color.widget_foreground_alert); // target 2500
        assertValue(id, R.id.ValueTextView01, "790", R.color.widget_foreground);
        // 1800 burnt less 790 consumed is 1010, which the label names a deficit.
        assertValue(id, R.id.ValueTextView02, "1010", R.color.widget_foreground);
        assertEquals(app().getString(R.string.dashboard_balance_deficit), shown(id, R.id.LabelTextView02));
        assertValue(id, R.id.ValueTextView10, "0:45", R.color.widget_foreground);
        assertValue(id, R.id.ValueTextView11, "0:05", R.color.widget_foreground_alert); // target 10
        assertValue(id, R.id.ValueTextView12, "12000", R.color.widget_foreground);
        assertEquals(app().getString(R.string.armband_connected), shown(id, R.id.statusTextView));
        assertEquals("FennoTor Armband", shown(id, R.id.statusBar_armbandName));
    }

    @Test
    public void activityShowsTheLevelOfTodaysActivityAgainstTheTarget() throws Exception {
        AppTestSupport.user.day(TODAY).minutes(600, 20, 5, 4, "M", "ARMBAND").minutes(700, 5, 9, 7, "V", "ARMBAND");
        AppTestSupport.signIn();
        int id = place(ActivityWidgetProvider.class);
        // 20 moderate plus 5 vigorous minutes show as 0:25 in h:mm.
        await(id, R.id.valueStepsTextView, "0:25");

        // (20 + 2 x 5) of (30 + 2 x 10) is 60%: level 3 of 0..5
        assertEquals("Monkey", shown(id, R.id.animalNameTextView));
        // The picture can come later than the text, so it is awaited as well.
        await(id, R.id.activityLevel, R.drawable.monkey);
    }

    @Test
    public void sleepShowsNoDataUntilTodayIsSyncedThenSleepAgainstTheTarget() throws Exception {
        AppTestSupport.user.day(TODAY).sleep(0, 400, "ASLEEP").sleep(400, 40, "LYING");
        AppTestSupport.signIn();
        int id = place(SleepWidgetProvider.class);
        await(id, R.id.sleepTargetTextView, "8:00");
        await(id, R.id.sleepImage, R.drawable.sheep_nodata);
        assertEquals("0:00", shown(id, R.id.sleepValueTextView));
        // The first loads finish before the sync, so their answers can't overwrite what the widget
        // shows after it.
        settle();

        syncToday();
        // A fresh UPDATE for the same id makes the provider load again now that today is synced.
        update(new ComponentName(app(), SleepWidgetProvider.class), id);
        await(id, R.id.sleepValueTextView, "6:40");
        // 400 of 480 minutes is level 6 of 1..8; 400 asleep of 440 lying is 91%: the high set
        await(id, R.id.sleepImage, R.drawable.sheep_high_6);
        assertValue(id, R.id.sleepValueTextView, "6:40", R.color.widget_foreground_alert);
        assertEquals("91%", shown(id, R.id.efficiencyValueTextView));
    }

    @Test
    public void nutritionShowsConsumedAndRemainingOrAnError() throws Exception {
        AppTestSupport.server.logFood(AppTestSupport.user, TODAY, "L", 4, 10); // 790 kcal of 2000
        AppTestSupport.signIn();
        int id = place(NutritionWidgetProvider.class);
        // 790 of 2000 leaves 1210. 790 / 250 is 3.16, which shows the fourth of the eighths
        // pictures.
        await(id, R.id.consumedValue, "790");
        assertEquals("1210", shown(id, R.id.consumedRemaining));
        assertEquals(app().getString(R.string.consume_remaining), shown(id, R.id.remainingLabel));
        await(id, R.id.nutritionImage, R.drawable.nutrition_04); // 60% left
        settle();

        // With the server down, the reload the broadcast starts fails, and the widget shows its
        // error message.
        AppTestSupport.stopServer();
        try {
            app().sendBroadcast(new Intent("com.fennotor.android.NUTRITION_UPDATE")); // as a logged meal does
            await(id, R.id.widgetMessage, "Error loading data");
        } finally {
            // Restarted even when the wait fails, so later tests and stopServer in @AfterClass
            // still find a server.
            startServer();
        }
    }

    @Test
    public void workoutShowsTheRunningWorkoutOrNotRunning() throws Exception {
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.STEPS_CUMULATIVE, 50000);
        AppTestSupport.signIn();
        connectArmband();
        int id = place(WorkoutWidgetProvider.class);
        await(id, R.id.updateTextView, app().getString(R.string.widget_workout_status_not_running));

        // the workout screen's start: a 3000-step workout on the workout service
        Intent intent = new Intent(app(), WorkoutService.class);
        IWorkoutService workout = IWorkoutService.Stub.asInterface(
                Robolectric.buildService(WorkoutService.class, intent).create().get().onBind(intent));
        workout.setWorkoutDescriptionView(new WorkoutViewDescriptorParceable(new StepsWorkoutDescriptor()));
        workout.setWorkoutType(new WorkoutDataValuesParceable(WorkoutData.WorkoutValues.Steps));
        workout.setDuration(3000);
        workout.start();
        // Waits until the workout has taken 50000 as its start value, so the later 51200 counts as
        // 1200 steps.
        AppTestSupport.await(() -> baseline(workout) == 50000); // the armband's first answer
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.STEPS_CUMULATIVE, 51200);
        // Asks the armband for its counters now instead of waiting for the manager's own polling.
        DisplayApplication.getSingleton().getArmbandDataManager().updateBluetoothData();
        // the service's one-second tick brings the armband's new count to the widget
        AppTestSupport.await(() -> {
            // Each poll moves the looper on by one second, so the service's tick runs and the
            // widget is updated.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "1200".equals(shown(id, R.id.workout_widget_value_textView));
        });
        assertEquals(View.VISIBLE, view(id, R.id.LinearLayout03).getVisibility());
        assertEquals("3000 Steps Workout", shown(id, R.id.workout_widget_header));
        // 3000 target less 1200 done is 1800 left.
        assertEquals("1800", shown(id, R.id.workout_widget_remaining_textView));
        ProgressBar progress = (ProgressBar) view(id, R.id.workout_widget_progressBar);
        assertEquals(1200, progress.getProgress());
        assertEquals(3000, progress.getMax());

        workout.stop();
        // Runs the stop's broadcasts and any services they start before the widget is checked.
        idle();
        assertEquals(View.GONE, view(id, R.id.LinearLayout03).getVisibility());
        assertEquals(app().getString(R.string.widget_workout_status_not_running), shown(id, R.id.updateTextView));
    }

    @Test
    public void signedOutWidgetsOpenTheLoginAndSigningInThereFillsThem() throws Exception {
        AppTestSupport.user.day(TODAY).steps(9, 1000);
        int dashboard = place(DashboardWidgetProvider.class);
        int workout = place(WorkoutWidgetProvider.class); // one cell high: the small login layout
        // Vertical and horizontal orientations tell the full login layout from the small one.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) widgets.getViewFor(dashboard)).getOrientation());
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) widgets.getViewFor(workout)).getOrientation());
        assertEquals(app().getString(R.string.widget_label_login_click),
                ((TextView) ((LinearLayout) widgets.getViewFor(dashboard)).getChildAt(1)).getText().toString());

        // The click fires the widget's PendingIntent, and the activity it starts is taken from the
        // application's shadow.
        widgets.getViewFor(dashboard).performClick();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetLoginActivity.class.getName(), tapped.getComponent().getClassName());
        // setup() takes the login activity through create, start and resume, so its fields can be
        // filled as a user would.
        Activity login = Robolectric.buildActivity(WidgetLoginActivity.class, tapped).setup().get();
        AppTestSupport.signInOnScreen(login, AppTestSupport.USER, AppTestSupport.PASSWORD);
        AppTestSupport.await(login::isFinishing);

        await(dashboard, R.id.ValueTextView12, "1000");
        await(workout, R.id.updateTextView, app().getString(R.string.widget_workout_status_not_running));
        assertEquals(null, shadowOf(login).getNextStartedActivity()); // the widget's login closes, the app stays shut
        settle();
        AppTestSupport.user.day(TODAY).steps(10, 500); // and the signed-in widgets are refreshed each hour
        // Moving the looper on by an hour fires the widgets' hourly refresh; 1000 plus the new 500
        // steps makes 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        await(dashboard, R.id.ValueTextView12, "1500");
    }

    @Test
    public void aPlacedWidgetAsksForTodaysDataEachHour() throws Exception {
        AppTestSupport.user.day(TODAY).steps(9, 1000);
        AppTestSupport.signIn();
        int id = place(DashboardWidgetProvider.class);
        await(id, R.id.ValueTextView12, "1000");
        settle();

        AppTestSupport.user.day(TODAY).steps(10, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        await(id, R.id.ValueTextView12, "1500");
    }

    @Test
    public void activityLevelIsTheShareOfTheTargetInFifthsWithVigorousMinutesCountingTwice() throws Exception {
        AppTestSupport.signIn();
        int id = place(ActivityWidgetProvider.class);
        settle();
        // the target: 30 moderate + 2 x 10 vigorous minutes = 50
        int[][] cases = {{9, 0, R.drawable.sloth}, {0, 5, R.drawable.tortoise}, {29, 10, R.drawable.rabbit},
                {100, 50, R.drawable.hummingbird}};
        // The target is 50. 9 of 50 is 18%, just under a fifth, so level 0; 10 of 50 (5 vigorous
        // counted twice) is exactly a fifth; 49 is 98%, level 4; 200 is past the target and shows
        // the top level.
        for (int[] c : cases) {
            DashboardDataSet data = new DashboardDataSet();
            data.setActualValue(DashboardDataType.MODERATE, c[0]);
            data.setTargetValue(DashboardDataType.MODERATE, 30);
            data.setActualValue(DashboardDataType.VIGOROUS, c[1]);
            data.setTargetValue(DashboardDataType.VIGOROUS, 10);
            broadcast("DASHBOARD_DATASET_UPDATE_ACTION", data);
            // The message names the inputs of a failing case.
            assertEquals(c[0] + " + " + c[1], c[2], shown(id, R.id.activityLevel));
        }
        // The last case's 100 + 50 minutes are 150, shown as 2:30.
        assertEquals("2:30", shown(id, R.id.valueStepsTextView));
    }

    @Test
    public void sleepPictureIsTheShareOfTheTargetInEighthsInTheSetOfItsEfficiency() throws Exception {
        AppTestSupport.signIn();
        int id = place(SleepWidgetProvider.class);
        settle();
        // 480 of 480 is eighth 8 and 240 is eighth 4. Even 1 minute shows the first picture, and 0
        // shows sheep_none at any efficiency. Efficiency .87 is still high and .8699 medium; .78
        // is still medium and .7799 low.
        Object[][] cases = {{480, .87, R.drawable.sheep_high_8}, {240, .8699, R.drawable.sheep_med_4},
                {1, .78, R.drawable.sheep_med_1}, {240, .7799, R.drawable.sheep_low_4}, {0, .9, R.drawable.sheep_none}};
        for (Object[] c : cases) {
            DashboardDataSet data = new DashboardDataSet();
            // A sync date is set because, as the sync test shows, sleep shows no data until today
            // is synced.
            data.setSyncDate(new java.util.Date());
            data.setActualValue(DashboardDataType.SLEEP, (Integer) c[0]);
            data.setTargetValue(DashboardDataType.SLEEP, 480);
            data.setActualValue(DashboardDataType.SLEEP_EFFICIENCY, (Double) c[1]);
            broadcast("DASHBOARD_HTTP_DATASET_UPDATE_ACTION", data);
            assertEquals(c[0] + " at " + c[1], c[2], shown(id, R.id.sleepImage));
        }
    }

    @Test
    public void platePictureShowsTheShareLeftInEighthsAndOverTheTargetInTheOverColour() throws Exception {
        AppTestSupport.signIn();
        int id = place(NutritionWidgetProvider.class);
        settle();
        // An eighth of 2000 is 250: 250 consumed shows picture 1 and 251 picture 2; 1750 shows 7
        // and 1751 shows 8. 2010 is over the target and stays on 8, leaving the 10 over that is
        // checked below.
        int[][] cases = {{250, R.drawable.nutrition_01}, {251, R.drawable.nutrition_02},
                {1750, R.drawable.nutrition_07}, {1751, R.drawable.nutrition_08}, {2010, R.drawable.nutrition_08}};
        for (int[] c : cases) {
            DashboardDataSet data = new DashboardDataSet();
            data.setActualValue(DashboardDataType.CONSUME, c[0]);
            data.setTargetValue(DashboardDataType.CONSUME, 2000);
            // a late answer of the app's own loads may still come in: the test's data is sent until it shows
            AppTestSupport.await(() -> {
                broadcast("DASHBOARD_DATASET_UPDATE_ACTION", data);
                return Integer.valueOf(c[1]).equals(shown(id, R.id.nutritionImage));
            });
        }
        assertValue(id, R.id.consumedRemaining, "10", R.color.dashboard_over_consume);
        assertEquals(app().getString(R.string.consume_over), shown(id, R.id.remainingLabel));
    }

    @Test
    public void energyInJoulesShowsKilojoulesAndItsOwnBalanceLabel() throws Exception {
        AppTestSupport.user.preferences.put("ENERGY_IN_JOULES", "true");
        AppTestSupport.signIn();
        int dashboard = place(DashboardWidgetProvider.class);
        int nutrition = place(NutritionWidgetProvider.class);
        settle();
        DashboardDataSet data = new DashboardDataSet();
        data.setActualValue(DashboardDataType.BURN, 1000);
        data.setActualValue(DashboardDataType.CONSUME, 500);
        data.setTargetValue(DashboardDataType.CONSUME, 2000);
        data.setActualValue(DashboardDataType.BALANCE, 500);
        broadcast("DASHBOARD_DATASET_UPDATE_ACTION", data);
        // 1000 kcal × 4.184 is 4184 kJ, and 500 kcal is 2092 kJ for both consumed and balance.
        assertEquals("4184", shown(dashboard, R.id.ValueTextView00));
        assertEquals("2092", shown(dashboard, R.id.ValueTextView01));
        assertEquals("2092", shown(dashboard, R.id.ValueTextView02));
        assertEquals(app().getString(R.string.dashboard_balance_deficit_joules), shown(dashboard, R.id.LabelTextView02));
        assertEquals("2092", shown(nutrition, R.id.consumedValue));
        // 2000 target less 500 consumed is 1500 kcal, which is 6276 kJ.
        assertEquals("6276", shown(nutrition, R.id.consumedRemaining));
    }

    @Test
    public void withNoIntakeGoalNutritionShowsWhatIsLeftOfTodaysBurnInKilojoules() throws Exception {
        AppTestSupport.user.preferences.put("ENERGY_IN_JOULES", "true");
        AppTestSupport.user.goals.put("DAILY_CAL_INTAKE", 0);
        AppTestSupport.user.day(TODAY).minutes(0, 600, 3, 1.2, "S", "ARMBAND"); // 1800 kcal burnt: 7531 kJ
        AppTestSupport.server.logFood(AppTestSupport.user, TODAY, "L", 4, 10); // 790 kcal: 3305 kJ
        AppTestSupport.signIn();
        int id = place(NutritionWidgetProvider.class);
        await(id, R.id.consumedValue, "3305");
        // With an intake goal of 0, what is left is the burn less the intake: 7531 - 3305 = 4226
        // kJ.
        assertEquals("4226", shown(id, R.id.consumedRemaining));
        assertEquals(app().getString(R.string.consume_remaining), shown(id, R.id.remainingLabel));
    }

    /** Places a widget as a home screen does: binds an id, then ENABLED and UPDATE to its provider. */
    private int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        ComponentName component = new ComponentName(app(), provider);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        XmlResourceParser xml = app().getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA)
                .loadXmlMetaData(app().getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips the prolog and whitespace events to the first start tag, so the attribute set read
        // below is the provider element's.
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        TypedArray size = app().getResources().obtainAttributes(Xml.asAttributeSet(xml), new int[] {android.R.attr.minHeight});
        // minHeight picks the layout: the workout provider's one-cell height gets the small login
        // layout.
        info.minHeight = size.getDimensionPixelSize(0, 0);
        size.recycle();
        int id = nextId++;
        // Checked before this id is bound, so ENABLED goes only with a provider's first widget, as
        // a home screen sends it.
        if (AppWidgetManager.getInstance(app()).getAppWidgetIds(component).length == 0) {
            widgets.addBoundWidget(id, info);
            app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
        } else {
            widgets.addBoundWidget(id, info);
        }
        update(component, id);
        return id;
    }

    private void update(ComponentName component, int id) throws Exception {
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The UPDATE is only queued by sendBroadcast; idle() runs the provider and the services it
        // starts.
        idle();
    }

    /** Runs the main looper and the services that the app started, one instance each, as the system does. */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String type = intent.getComponent().getClassName();
            // A service missing from the manifest fails the test here, since the system would not
            // start it.
            assertNotNull("not in the manifest: " + type, app.getPackageManager().resolveService(intent, 0));
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService(ReflectionHelpers.loadClass(getClass().getClassLoader(), type)
                        .asSubclass(Service.class), intent).create());
            }
            // withIntent gives the service this start's intent before onStartCommand runs with the
            // next start id.
            services.get(type).withIntent(intent).startCommand(0, ++startId);
            // Each command can post work or start more services, so the loop runs until none is
            // left to start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the app's server calls, and what they start, are done. */
    private void settle() throws Exception {
        // The executor is a private field of the HTTP manager, read by reflection.
        ThreadPoolExecutor http = ReflectionHelpers.getField(DisplayApplication.getSingleton().getHttpManager(), "executor");
        AppTestSupport.await(() -> {
            // Each poll also idles, because finished calls post to the main looper and may start
            // services.
            idle();
            return http.getActiveCount() == 0 && http.getQueue().isEmpty();
        });
    }

    /** Sends today's data set as the dashboard data manager sends it. */
    private void broadcast(String action, DashboardDataSet data) {
        // Dated today and marked as coming from the server, so the widgets take it as today's
        // data.
        data.setCanonicalDate(TODAY);
        data.setSource(DashboardData.Source.HTTP);
        app().sendBroadcast(new Intent(action).putExtra("DATASET", data));
        idle();
    }

    /** Waits for a widget's view to show the text or picture; the app updates widgets from its threads. */
    private void await(int id, int view, Object shown) throws Exception {
        AppTestSupport.await(() -> {
            idle();
            // The expected value is compared first, so a view showing nothing (null) just fails
            // the check and the poll goes on. Picture ids are boxed to Integer, matching what
            // shown returns.
            return shown.equals(shown(id, view));
        });
    }

    /** Uploads to the server as the armband's sync does, so today counts as synced. */
    private static void syncToday() throws Exception {
        String url = DisplayApplication.getSingleton().getHttpManager().getCurrentEnvironment().syncUrl;
        DisplayApplication.getSingleton().getHttpManager().submit(
                new ArmbandDataUploadCommand(url, new byte[0], new HashMap<String, Object>()));
        AppTestSupport.await(() -> !AppTestSupport.user.uploads.isEmpty());
    }

    private static double baseline(IWorkoutService workout) {
        try {
            return workout.getUpdatedData().getPacket().getStartValue(WorkoutData.WorkoutValues.Steps);
        } catch (android.os.RemoteException e) {
            // A RemoteException fails the test and also ends the wait that called this.
            throw new AssertionError(e);
        }
    }

    /** Starts the app's armband manager as the tabs do, and waits for the armband. */
    private static void connectArmband() throws Exception {
        ArmbandDataManager armband = DisplayApplication.getSingleton().getArmbandDataManager();
        armband.init();
        // Waits for Connected so the armband's counters are read before any widget is placed.
        AppTestSupport.await(() -> armband.getArmbandState() == ArmbandStatus.Connected);
    }

    private View view(int id, int view) {
        return widgets.getViewFor(id).findViewById(view);
    }

    /** What a widget's view shows: a text view its text, an image view its picture's resource id. */
    private Object shown(int id, int view) {
        View shown = widgets.getViewFor(id).findViewById(view);
        if (shown instanceof TextView) {
            return ((TextView) shown).getText().toString();
        }
        // Any other view found is taken to be an ImageView. The result is its drawable's resource
        // id, or null when there is no view or no picture.
        return shown == null || ((ImageView) shown).getDrawable() == null ? null
                : shadowOf(((ImageView) shown).getDrawable()).getCreatedFromResId();
    }

    private void assertValue(int id, int view, String text, int color) {
        assertEquals(text, shown(id, view));
        // The colour resource is turned into its int value, to compare with the view's current
        // text colour.
        assertEquals(app().getResources().getColor(color), ((TextView) widgets.getViewFor(id).findViewById(view)).getCurrentTextColor());
    }
}
