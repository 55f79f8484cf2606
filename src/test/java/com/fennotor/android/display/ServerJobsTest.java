package com.fennotor.android.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fennotor.android.display.api.BurnData;
import com.fennotor.android.display.api.BurnMinute;
import com.fennotor.android.display.api.ConsumptionResponse;
import com.fennotor.android.display.api.ConsumptionType;
import com.fennotor.android.display.api.DayEstimate;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.Intensity;
import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.api.Measure;
import com.fennotor.android.display.api.MetaMeal;
import com.fennotor.android.display.api.Nutrient;
import com.fennotor.android.display.api.SleepDetailData;
import com.fennotor.android.display.api.StepData;
import com.fennotor.android.display.data.BaseDAO;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.data.model.PreferenceType;
import com.fennotor.android.display.http.ArmbandDataUploadCommand;
import com.fennotor.android.display.http.BurnDataCommand;
import com.fennotor.android.display.http.ConsumptionDataCommand;
import com.fennotor.android.display.http.DayEstimateCommand;
import com.fennotor.android.display.http.FoodSearchCommand;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.LoginStatus;
import com.fennotor.android.display.http.MealDayCommand;
import com.fennotor.android.display.http.MeasureListCommand;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.display.http.PreferenceListCommand;
import com.fennotor.android.display.http.RepairResult;
import com.fennotor.android.display.http.SaveFoodCommand;
import com.fennotor.android.display.http.ServerCommand;
import com.fennotor.android.display.http.SessionManager;
import com.fennotor.android.display.http.SleepDataCommand;
import com.fennotor.android.display.http.StepDataCommand;
import com.fennotor.android.display.nutrition.CustomFoodChangeListener;
import com.fennotor.android.display.nutrition.MealCode;
import com.fennotor.android.display.nutrition.MealListener;
import com.fennotor.android.display.nutrition.MetaMealListListener;
import com.fennotor.android.display.nutrition.NutritionManager;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;
import com.fennotor.stub.server.StandInServer;
import com.fennotor.stub.server.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server jobs, through the app's own managers and commands, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * Started on the first setUp and stopped after the class, so every test in the class shares
     * one server and whatever it has stored.
     */
    private static StandInServer server;
    /**
     * The one user every test signs in as; tests seed its days, foods and firmware, so data seeded
     * by one test stays in place for the later ones.
     */
    private static Store.User user;

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Starts the server lazily rather than in a @BeforeClass; stopServer nulls the field again
        // so the next class starts a fresh one.
        if (server == null) {
            server = StandInServer.start();
            user = server.addUser("alice", "secret");
        }
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The environment name has to be committed before loadEnvironmentFromSettings, which reads
        // it from these preferences.
        prefs.edit().putString("environmentName", "DEVELOPMENT").commit();
        httpManager().loadEnvironmentFromSettings(app);
        // Every test starts signed in, so any test that breaks the sign-in does not spoil the next
        // one.
        assertEquals(LoginStatus.SUCCESS, OAuthManager.getInstance().login("alice", "secret"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Test
    public void signInStoresTheTokenAndAnExpiredOneIsRenewed() {
        OAuthManager oauth = OAuthManager.getInstance();
        // A wrong password must leave no token behind in the preferences.
        assertEquals(LoginStatus.INVALID_CREDENTITALS, oauth.login("alice", "wrong"));
        assertNull(prefs.getString("token", null));

        assertEquals(LoginStatus.SUCCESS, oauth.login("alice", "secret"));
        String token = prefs.getString("token", null);
        assertEquals(token, oauth.getAccessToken().getToken());
        // Moving the expiry one millisecond into the past makes the token stale without any
        // waiting; authorize must then fetch a new token and store it with a future expiry.
        oauth.getAccessToken().setExpires(System.currentTimeMillis() - 1);
        assertFalse(oauth.isAuthenticated());
        assertEquals(RepairResult.OK, oauth.authorize());
        assertTrue(oauth.isAuthenticated());
        assertNotEquals(token, prefs.getString("token", null));
        assertTrue(prefs.getLong("tokenExpires", 0) > System.currentTimeMillis());
    }

    @Test
    public void aSessionCommandThatGetsA401IsRepairedAndRunAgain() throws Exception {
        // With the server's sessions gone, the first call gets a 401; the command is still
        // expected to return its data, and a valid session must exist afterwards.
        server.dropSessions();
        assertEquals("LOG_MEALS", run(new PreferenceListCommand()).getPreferenceList().get(0).getValue());
        assertTrue(SessionManager.getInstance().isValidSession());
    }

    @Test
    public void aRepairWithARevokedTokenLogsOut() throws Exception {
        server.dropSessions();
        // Dropping the tokens too means the session repair itself fails, which is expected to end
        // in UNAUTHORIZED, clear the stored token and start the logout action.
        server.dropTokens();
        DataLoadException error = runError(new PreferenceListCommand());
        assertEquals(RepairResult.UNAUTHORIZED, error.getStatus());
        assertNull(prefs.getString("token", null));
        // The logout activity is started through the main looper, so the test polls for it instead
        // of checking right away.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.fennotor.action.LOGOUT", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void dashboardDataIsComputedFromTheDaysDataAndGoals() throws Exception {
        // The expected values follow from this seed: burn 345 is 30 minutes at 7.5 plus 10 at 12,
        // and sleep efficiency 0.8 is the 400 asleep minutes out of 400 + 100.
        user.day("20120315").minutes(480, 30, 7.5, 5, "M", "ARMBAND").minutes(600, 10, 12, 8, "V", "ARMBAND")
                .steps(9, 3000).sleep(0, 400, "ASLEEP").sleep(400, 100, "LYING");
        // Each DAO load must both return the value and write it into the preferences, which the
        // pairs of assertions check.
        assertEquals(10000, load(new CurrentGoalsDAO(prefs)).getDailySteps());
        assertEquals(10000, prefs.getInt("DAILY_STEPS", 0));
        assertEquals("20120101", load(new UserDAO(prefs)).getRegistrationDate());
        assertEquals("20120101", prefs.getString(UserDAO.REGISTRATION_DATE, null));
        assertEquals(PreferenceType.ConsumptionMethod.LOG_MEALS, load(new PreferencesDAO(prefs)).getConsumptionMethod());
        assertEquals("LOG_MEALS", prefs.getString(PreferencesDAO.CONSUMPTION_METHOD, null));

        // One-element arrays let the anonymous listeners hand their result back, because captured
        // locals have to be effectively final.
        final DashboardDataSet[] received = new DashboardDataSet[1];
        DashboardDataManager.getInstance().addDashboardDataListener(new DashboardDataListener() {
            public void httpDataUpdated(DashboardDataSet dataSet) {
                received[0] = dataSet;
            }
            public void dataUpdated(DashboardDataSet dataSet) { }
            public void bluetoothDataUpdated(DashboardDataSet dataSet) { }
            public void bluetoothError(UpdateErrorResponse errorResponse) { }
            public void httpError(String dataSetId, DataLoadException e) { }
        });
        // The dataset reaches the listener through httpDataUpdated on the main looper, so await
        // idles the looper until it arrives.
        DashboardDataManager.getInstance().requestDashboardDataSet("20120315");
        await(() -> received[0] != null);
        assertEquals(345, received[0].getActualValue(DashboardDataType.BURN), 0.5);
        assertEquals(30, received[0].getActualValue(DashboardDataType.MODERATE), 0);
        assertEquals(10, received[0].getActualValue(DashboardDataType.VIGOROUS), 0);
        assertEquals(3000, received[0].getActualValue(DashboardDataType.STEPS), 0);
        assertEquals(10000, received[0].getTargetValue(DashboardDataType.STEPS), 0);
        assertEquals(400, received[0].getActualValue(DashboardDataType.SLEEP), 0);
        assertEquals(0.8, received[0].getActualValue(DashboardDataType.SLEEP_EFFICIENCY), 0.001);
    }

    @Test
    public void chartDataOfADate() throws Exception {
        // Burn total 320 is 120 minutes at 1 plus 20 at 10; the step total 2000 is the two hours
        // 1200 + 800.
        user.day("20120316").minutes(60, 120, 1, 1, "S", "ARMBAND").minutes(300, 20, 10, 7, "V", "ARMBAND")
                .steps(7, 1200).steps(8, 800).sleep(0, 50, "ASLEEP");
        server.logFood(user, "20120316", "B", 1, 1);

        BurnData burn = run(new BurnDataCommand("20120316")).getBurnData();
        assertEquals(320, burn.getTotalEnergy());
        // The burn data covers a full day, one entry per minute (1440), with untracked minutes
        // marked as such; minute 300 starts the vigorous run.
        assertEquals(1440, burn.getBurnMinutes().size());
        assertEquals(Intensity.VIGOROUS, burn.getBurnMinutes().get(300).getIntenisity());
        assertEquals(BurnMinute.Source.NOT_TRACKED, burn.getBurnMinutes().get(0).getSource());
        ConsumptionResponse consumption = run(new ConsumptionDataCommand("20120316"));
        assertEquals(95, consumption.getConsumptionData(ConsumptionType.DAY).getCalories());
        assertEquals(95, consumption.getConsumptionData(ConsumptionType.BREAKFAST).getCalories());
        StepData steps = run(new StepDataCommand("20120316")).getStepData();
        assertEquals(2000, steps.getTotalSteps());
        assertEquals(1200, (int) steps.getHours().get(7));
        SleepDetailData sleep = run(new SleepDataCommand("20120316")).getSleepDetailData();
        assertEquals(50, sleep.getTotalSleep());
        assertEquals(1, sleep.getPeriods().size());
    }

    @Test
    public void nutritionManagerLogsMealsAndKeepsCustomAndFrequentFoods() throws Exception {
        NutritionManager nutrition = NutritionManager.getInstance();
        Food apple = run(new FoodSearchCommand("apple", 0)).getFoods().get(0);
        // The custom food is saved on the server first, so the meal below refers to a food that
        // already exists there.
        Food shake = run(new SaveFoodCommand(customFood("Green shake"))).getFood();

        final Meal[] loaded = new Meal[1];
        nutrition.addMealListener(new MealListener() {
            public void onMealLoaded(Meal meal, boolean isUpdate) {
                loaded[0] = meal;
            }
            public void onMealLoadError(String date, MealCode mealCode) { }
            public void onMealSaveError(Meal meal, Meal previous) { }
        });
        nutrition.getMeal("20120317", MealCode.BREAKFAST);
        await(() -> loaded[0] != null);
        Meal breakfast = loaded[0];
        breakfast.addFood(apple);
        breakfast.addFood(shake);
        // The save runs in the background; the frequent breakfast foods holding both items is the
        // sign that it has finished.
        nutrition.saveMeal(breakfast);
        await(() -> nutrition.getFrequentFoods() != null && nutrition.getFrequentFoods().get("B").size() == 2);

        final List<?>[] metas = new List<?>[1];
        nutrition.setMetaMealListListener(new MetaMealListListener() {
            public void onMetaMealsAvailable(List<MetaMeal> metaMeals, String date) {
                metas[0] = metaMeals;
            }
            public void onError(String msg) { }
        });
        nutrition.getMetaMealListAsync("20120317", true);
        await(() -> metas[0] != null);
        MetaMeal meta = (MetaMeal) metas[0].get(0);
        assertEquals(MealCode.BREAKFAST, meta.getMealCode());
        assertEquals(2, meta.getFoodCount());
        // The 95 comes from the apple found by the search; the 100 is the shake's energy, the 0.4
        // set through setApg times its 250 serving weight.
        assertEquals(95 + 100, meta.getEnergy());

        final boolean[] changed = new boolean[1];
        nutrition.addCustomFoodListener(new CustomFoodChangeListener() {
            public void onChange() {
                changed[0] = true;
            }
        });
        nutrition.initCustomFoods(true);
        await(() -> changed[0]);
        assertTrue(names(nutrition.getCustomFoods()).contains("Green shake"));
        // The flag is reset before the delete, so the second await waits for a new change and not
        // the one already seen.
        changed[0] = false;
        nutrition.deleteFood(shake);
        await(() -> changed[0]);
        assertFalse(names(nutrition.getCustomFoods()).contains("Green shake"));
    }

    @Test
    public void nutritionCommandsSearchMeasuresAndDayEstimate() throws Exception {
        assertEquals("Banana, raw", run(new FoodSearchCommand("banana", 0)).getFoods().get(0).getName());
        boolean gram = false;
        for (Measure measure : run(new MeasureListCommand()).getMeasures()) {
            // Collects whether any measure is GRAM with weight 1, without depending on the order
            // of the list.
            gram |= measure.getCode().equals("GRAM") && measure.getWeight() == 1;
        }
        assertTrue(gram);

        // 20120312 is seven days before 20120319, so the lunch logged there is what the week-ago
        // and day-of-week figures are built from.
        server.logFood(user, "20120312", "L", 8, 2);
        assertEquals(1800, run(new DayEstimateCommand("20120319", 1800)).getDayEstimate().getLogged());
        MealDayCommand day = new MealDayCommand("20120319");
        day.setType(MealDayCommand.RequestType.DAY_ESTIMATE);
        DayEstimate estimate = run(day).getDayEstimate();
        assertEquals(1800, estimate.getLogged());
        assertEquals(437, estimate.getWeekAgo());
        assertEquals(437, estimate.getAverageDOW());
    }

    @Test
    public void aDuplicateCustomFoodNameIsRefused() throws Exception {
        run(new SaveFoodCommand(customFood("Protein bar")));
        // The second name differs from the first only in case and must still be refused with 409.
        assertEquals(409, runError(new SaveFoodCommand(customFood("protein bar"))).getResponseCode());
    }

    @Test
    public void uploadPostsTheBytesAndHeadersAndReturnsTheServersAnswer() throws Exception {
        // The answer's firmwareVersion has to echo what the server holds for the user, not the
        // version sent in the header.
        user.latestFirmware = "2.0.0";
        byte[] data = {1, 2, 3, 4, 5};
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("bm-armband-firmware", "1.2.3");
        headers.put("bm-armband-serialnumber", "AB1234567");
        String uploadUrl = httpManager().getCurrentEnvironment().syncUrl;
        // The command returns the server's answer as a string, which is parsed here to check its
        // fields.
        JSONObject answer = new JSONObject(run(new ArmbandDataUploadCommand(uploadUrl, data, headers)));
        assertEquals("2.0.0", answer.getString("firmwareVersion"));
        assertEquals("alice", answer.getJSONObject("userInfo").getString("id"));
        assertEquals(2500, answer.getJSONArray("goals").getJSONObject(0).getInt("intValue"));
        assertTrue(answer.has("epoch") && answer.has("actuals") && answer.has("reminders"));
        // The latest upload is the last one in the list; header values are stored as lists, so the
        // first value is read.
        Store.Upload upload = user.uploads.get(user.uploads.size() - 1);
        assertArrayEquals(data, upload.body);
        assertEquals("AB1234567", upload.headers.get("bm-armband-serialnumber").get(0));
    }

    /**
     * Builds a custom food with a single 250-weight SERVING measure and one energy nutrient,
     * enough for the server to take it and to compute its energy.
     */
    private static Food customFood(String name) {
        Food food = new Food();
        food.setId(-1L);
        food.setName(name);
        food.setCode("");
        food.setSource("USER");
        food.setCustom(true);
        food.setQuantity(1);
        food.setDefaultQuantity(1);
        food.setMeasureCode("SERVING");
        food.setDefaultMeasureCode("SERVING");
        Measure serving = new Measure();
        serving.setCode("SERVING");
        serving.setWeight(250);
        food.addMeasure(serving);
        Nutrient energy = new Nutrient();
        energy.setCode(Nutrient.ENERGY);
        energy.setmCode("KILOCALORIE");
        energy.setApg(0.4f);
        food.addNutrient(energy);
        return food;
    }

    /**
     * Maps foods to names so a list check does not depend on how Food compares for equality.
     */
    private static List<String> names(List<Food> foods) {
        List<String> names = new ArrayList<String>();
        for (Food food : foods) {
            names.add(food.getName());
        }
        return names;
    }

    private static HttpManager httpManager() {
        return DisplayApplication.getSingleton().getHttpManager();
    }

    /**
     * Turns a command error into an AssertionError that carries the command's name and the
     * DataLoadException as its cause.
     */
    private static <T> T run(ServerCommand<T> command) throws InterruptedException {
        Result<T> result = submit(command);
        if (result.error != null) {
            throw new AssertionError(command.getCommandName() + " failed", result.error);
        }
        return result.data;
    }

    /**
     * The opposite of run: the command must fail, and its error is returned for the test to
     * inspect.
     */
    private static DataLoadException runError(ServerCommand<?> command) throws InterruptedException {
        Result<?> result = submit(command);
        assertNotNull(command.getCommandName() + " succeeded", result.error);
        return result.error;
    }

    /**
     * Gives the command a fresh Result as receiver before submitting it, so the callback cannot
     * fire before the receiver is set; a command that answers neither way within 10 seconds fails
     * the test.
     */
    private static <T> Result<T> submit(ServerCommand<T> command) throws InterruptedException {
        Result<T> result = new Result<T>();
        command.setReceiver(result);
        httpManager().submit(command);
        assertTrue(command.getCommandName() + " timed out", result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Works like submit but for DAOs, which take the callback through load instead of setReceiver.
     */
    private static <T> T load(BaseDAO<T> dao) throws InterruptedException {
        Result<T> result = new Result<T>();
        dao.load(result, true, false);
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        assertNull(result.error);
        return result.data;
    }

    /** Waits for a condition that the app's threads and the main looper's messages make true. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks first and sleeps after, so a condition already true returns after one idle with
        // no delay; the deadline is 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling runs the messages posted to the main looper, where listener callbacks are
            // delivered; without it they would never run in Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /**
     * Holds whichever callback arrives first; data and error are written on the command's thread
     * and read after the latch opens, and the latch makes those writes visible to the reader.
     */
    private static class Result<T> implements DataCallback<T> {
        /**
         * A count of 1 means the first success or error releases the waiter.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T data;
        DataLoadException error;

        public void onCommandSuccess(String command, T data) {
            this.data = data;
            done.countDown();
        }

        public void onCommandError(String command, DataLoadException e) {
            error = e;
            done.countDown();
        }
    }
}
