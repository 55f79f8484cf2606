/*
 * Robolectric tests that sign a user in against the server AppTestSupport starts, put a day's
 * minutes, steps, sleep and food there, and then drive ChartActivity. They cover opening it from
 * StartActivity's landscape turn, paging and swiping between days, long-press range selection and
 * meal filters, and the sync, no-data and load-error masks. showCharts builds the activity for a
 * date and waits until loaded finds every chart's loading mask gone. The legend and text helpers
 * then read what each chart shows. Every test seeds its own days relative to today on the one
 * server the class shares.
 */
package com.fennotor.android.display;

import static com.fennotor.android.display.AppTestSupport.await;
import static com.fennotor.android.display.AppTestSupport.drag;
import static com.fennotor.android.display.AppTestSupport.server;
import static com.fennotor.android.display.AppTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennotor.android.display.api.StepData;
import com.fennotor.android.display.api.StepResponse;
import com.fennotor.android.display.data.DataLoadException;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The landscape charts of a day on the stand-in server, signed in; the chart frame's masks. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /**
     * The four chart ids; loaded checks each of them, and the first test compares every one's date
     * label.
     */
    private static final int[] CHARTS = {R.id.burnChart, R.id.consumptionChart, R.id.stepChart, R.id.sleepChart};

    /**
     * Computed per test instance; yesterday is today's canonical date moved one day back, the same
     * form the DISPLAY_DATE extra carries.
     */
    private final String today = DateUtils.getToday(), yesterday = DateUtils.getCanonical(today, -1);
    private ChartActivity charts;

    /**
     * The server starts once for the class and every test seeds its own days on it; AfterClass
     * stops it after the last test.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppTestSupport.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIns();
    }

    /** Shows the charts as StartActivity opens them for the dashboard's day, and lets them load. */
    private ActivityController<ChartActivity> showCharts(Intent intent, String date) throws Exception {
        // setup() runs the activity through create, start and resume with DISPLAY_DATE set, the
        // extra StartActivity puts on the intent it opens.
        ActivityController<ChartActivity> controller =
                Robolectric.buildActivity(ChartActivity.class, intent.putExtra("DISPLAY_DATE", date)).setup();
        charts = controller.get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the charts' load delay
        await(this::loaded);
        return controller;
    }

    /**
     * True only when every chart's loading mask is GONE; a mask still VISIBLE or INVISIBLE means
     * that chart's data has not arrived.
     */
    private boolean loaded() {
        for (int chart : CHARTS) {
            if (charts.findViewById(chart).findViewById(R.id.loadingMask).getVisibility() != View.GONE) {
                return false;
            }
        }
        return true;
    }

    private String text(int chartId, int id) {
        return ((TextView) charts.findViewById(chartId).findViewById(id)).getText().toString();
    }

    /** A chart's legend values, in order. */
    private String legend(int chartId) {
        // Joins each legend row's textValue with single spaces, so an empty legend gives an empty
        // string and the assertions depend on row order.
        ViewGroup legend = (ViewGroup) charts.findViewById(chartId).findViewById(R.id.legend);
        String shown = "";
        for (int i = 0; i < legend.getChildCount(); i++) {
            shown += (i == 0 ? "" : " ") + ((TextView) legend.getChildAt(i).findViewById(R.id.textValue)).getText();
        }
        return shown;
    }

    @Test
    public void landscapeShowsTheDaysChartsWhichPageAndChangeDayAndPortraitReturnsTheDay() throws Exception {
        // The burn totals asserted below agree with duration times the third argument summed over
        // blocks: 60 × 5 + 30 × 10 = 600 for yesterday and 10 × 5 = 50 for today; steps add to
        // 1000 + 1500 = 2500.
        user.day(yesterday).minutes(600, 60, 5, 4, "M", "ARMBAND").minutes(660, 30, 10, 7, "V", "ARMBAND")
                .steps(9, 1000).steps(10, 1500).sleep(60, 400, "ASLEEP").sleep(460, 40, "LYING");
        server.logFood(user, yesterday, "B", 1, 2);
        server.logFood(user, yesterday, "L", 8, 1);
        user.day(today).minutes(480, 10, 5, 4, "M", "ARMBAND").steps(8, 700);
        // Marks the disclaimer and the tutorial flag in the preferences, committed before
        // StartActivity is built so its setup reads them.
        AppTestSupport.prefs().edit().putInt("disclaimer", 1).putBoolean("SETTINGS_TUTORIAL_TOGGLE_BT", true).commit();
        AppTestSupport.signIn();
        ActivityController<StartActivity> startController = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = startController.get();
        ((DashboardActivity) AppTestSupport.tab(start, "dashboard")).setSelectedDate(yesterday, 0);

        // Turning to landscape and replaying the configuration change on the start screen is what
        // makes it start ChartActivity for a result.
        RuntimeEnvironment.setQualifiers("+land");
        startController.configurationChange();
        ShadowActivity.IntentForResult opened = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(ChartActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(yesterday, opened.intent.getStringExtra("DISPLAY_DATE")); // the hosted dashboard's day
        ActivityController<ChartActivity> controller = showCharts(opened.intent, yesterday);
        assertEquals("600 0.31 0:30 1:00 0:00 0:00", legend(R.id.burnChart));
        // Consumption is breakfast's two apples, 2 × 182 g × 0.52 = 189.28 kcal, plus the lunch
        // food, rounded to 408.
        assertEquals("408 93% 3% 5% 0%", legend(R.id.consumptionChart));
        assertEquals("2500", legend(R.id.stepChart));
        // 400 minutes asleep is 6:40, plus 40 minutes lying makes 7:20 in all, and 400 / 440 =
        // 90.9% rounds to 91%.
        assertEquals("6:40 7:20 91%", legend(R.id.sleepChart));
        for (int chart : CHARTS) {
            assertEquals(DateUtils.fullDowShortMonthDay(charts, yesterday), text(chart, R.id.date));
        }

        View pages = charts.findViewById(R.id.chartRootView);
        // The looper is advanced and computeScroll called after the drag so the settling scroll
        // finishes, leaving scrollY at the consumption chart's top.
        drag(pages, 235, 250, 235, 50, 100); // a flick up shows the next page
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        pages.computeScroll();
        assertEquals(charts.findViewById(R.id.consumptionChart).getTop(), pages.getScrollY());

        drag(pages, 335, 150, 135, 150, 100); // a swipe to the left: the next day
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Polled because the new day's data arrives after the load delay; 700 is today's single
        // step entry.
        await(() -> legend(R.id.stepChart).equals("700"));
        assertEquals("50 0.03 0:00 0:10 0:00 0:00", legend(R.id.burnChart));
        drag(pages, 335, 150, 135, 150, 100);
        // Today is the last day with data, so a further left swipe does not move and only shows
        // the toast.
        assertEquals(charts.getString(R.string.no_data_available_next_day), ShadowToast.getTextOfLatestToast());

        // Back in portrait the chart screen finishes and returns the day it last showed, today
        // rather than the yesterday it was opened with; handing that result to the start screen
        // brings its tab host back into view.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(charts.isFinishing());
        Intent result = shadowOf(charts).getResultIntent();
        assertEquals(today, result.getStringExtra("DISPLAY_DATE"));
        shadowOf(start).receiveResult(opened.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, start.findViewById(R.id.start_tabHost).getVisibility());
    }

    @Test
    public void rangeSelectShowsTheRangesTotalsAndTheMealButtonsFilterConsumption() throws Exception {
        String day = DateUtils.getCanonical(today, -2);
        // The range result of 300 = 30 × 10 below shows that only the block at 1140 falls between
        // midday and the day's end; the block at 420 is outside the selection.
        user.day(day).minutes(420, 60, 5, 4, "M", "ARMBAND").minutes(1140, 30, 10, 7, "V", "ARMBAND");
        server.logFood(user, day, "B", 1, 2); // two apples, 189 kcal
        server.logFood(user, day, "D", 8, 1);
        AppTestSupport.signIn();
        showCharts(new Intent(AppTestSupport.app(), ChartActivity.class), day);
        assertEquals("600 0.31 0:30 1:00 0:00 0:00", legend(R.id.burnChart));

        // a long press at the evening's end, then a drag to midday
        View pages = charts.findViewById(R.id.chartRootView), graph = charts.findViewById(R.id.chart);
        int[] at = new int[2], origin = new int[2];
        graph.getLocationInWindow(at);
        pages.getLocationInWindow(origin);
        // Touches go to the pager, so the graph's window position is made relative to the pager's;
        // y is the graph's vertical middle, end its last pixel column and midday its horizontal
        // middle.
        float left = at[0] - origin[0], y = at[1] - origin[1] + graph.getHeight() / 2;
        float end = left + graph.getWidth() - 1, midday = left + graph.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, end, y, 0));
        // Cleared before the hold so the invalidation checked after idling can only come from the
        // selection starting.
        shadowOf(graph).clearWasInvalidated();
        Thread.sleep(500); // held: the selection starts after 200 ms, on the UI thread
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(graph).wasInvalidated()); // and is drawn at once
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, midday, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, midday, y, 0));
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("300 7.00 0:30 0:00 0:00 0:00", legend(R.id.burnChart));
        assertEquals(View.VISIBLE, charts.findViewById(R.id.burnChart).findViewById(R.id.rangeFields).getVisibility());
        // The range end reads 11:59pm because the press began at the graph's last pixel.
        assertEquals("11:59pm", text(R.id.burnChart, R.id.rangeEnd));

        // The Breakfast filter leaves only the 189 kcal of apples and appends the meal name to the
        // chart's date; All restores the day's 408.
        charts.findViewById(R.id.breakfastButton).performClick();
        assertEquals("189", legend(R.id.consumptionChart).split(" ")[0]);
        assertEquals(DateUtils.fullDowShortMonthDay(charts, day) + " - Breakfast", text(R.id.consumptionChart, R.id.date));
        charts.findViewById(R.id.allButton).performClick();
        assertEquals("408", legend(R.id.consumptionChart).split(" ")[0]);
    }

    @Test
    public void aDayTheArmbandNeverSyncedAsksForASyncAndAnEmptyChartSaysNoData() throws Exception {
        // Three days back has nothing seeded; four days back has only one ten-minute block, 10 × 5
        // = 50 kcal.
        String empty = DateUtils.getCanonical(today, -3), burnOnly = DateUtils.getCanonical(today, -4);
        user.day(burnOnly).minutes(600, 10, 5, 4, "M", "ARMBAND");
        AppTestSupport.signIn();
        ActivityController<ChartActivity> controller = showCharts(new Intent(AppTestSupport.app(), ChartActivity.class), empty);
        // Consumption is left out: the sync mask is checked on burn, steps and sleep only.
        for (int chart : new int[] {R.id.burnChart, R.id.stepChart, R.id.sleepChart}) {
            assertEquals(View.VISIBLE, charts.findViewById(chart).findViewById(R.id.syncDataMask).getVisibility());
        }

        // A drag to the right goes to the previous day, the burnOnly date.
        drag(charts.findViewById(R.id.chartRootView), 135, 150, 335, 150, 100); // the day before
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        await(this::loaded);
        assertEquals("50", legend(R.id.burnChart).split(" ")[0]);
        // On a day that has some burn data, steps and sleep drop the sync mask and show the
        // no-data message on the error mask instead.
        for (int chart : new int[] {R.id.stepChart, R.id.sleepChart}) {
            assertEquals(View.GONE, charts.findViewById(chart).findViewById(R.id.syncDataMask).getVisibility());
            assertEquals(charts.getString(R.string.chart_no_data), text(chart, R.id.errorText));
            assertEquals(View.VISIBLE, charts.findViewById(chart).findViewById(R.id.errorMask).getVisibility());
        }

        controller.recreate(); // e.g. after the system reclaimed it: the charts still show that day
        // The recreated activity is a new object, so the field is refreshed before the helpers
        // read it.
        charts = controller.get();
        assertEquals(DateUtils.fullDowShortMonthDay(charts, burnOnly), text(R.id.burnChart, R.id.date));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        await(this::loaded);
        assertEquals("50", legend(R.id.burnChart).split(" ")[0]);
    }

    @Test
    public void aFailedLoadOfTheShownDaySaysSo() {
        // Built directly around a StepChart and its ChartDataCallback, without the server, so the
        // test sets the order of response and error itself.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StepChart chart = new StepChart(activity, null);
        // The callback gets a main-looper Handler; the looper is idled after the error so whatever
        // it posts has run before the checks.
        ChartDataCallback<StepResponse> callback = new ChartDataCallback<StepResponse>(new Handler(Looper.getMainLooper()), chart);
        StepData data = new StepData();
        data.setDate(yesterday);
        data.setTotalSteps(350);
        StepResponse response = new StepResponse();
        response.setStepData(data);
        chart.setDisplayedDate(yesterday);
        // A successful 350-step response for yesterday, delivered while yesterday is displayed.
        callback.onCommandSuccess("steps", response);

        // The chart is then moved to today and put back into loading before the error arrives, so
        // the only data it holds belongs to another day.
        chart.setDisplayedDate(today);
        chart.setLoading(true);
        chart.refresh();
        callback.onCommandError("steps", new DataLoadException("down"));
        shadowOf(Looper.getMainLooper()).idle();
        // the last response is the day before's, so the chart shows nothing and says so
        assertEquals("0", ((TextView) chart.findViewById(R.id.textValue)).getText().toString());
        assertEquals(View.VISIBLE, chart.findViewById(R.id.errorMask).getVisibility());
        assertEquals(activity.getString(R.string.chart_error_loading_data), ((TextView) chart.findViewById(R.id.errorText)).getText().toString());
    }
}
