package com.fennotor.android.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennotor.android.display.api.StepResponse;
import com.fennotor.android.display.api.StepData;
import com.fennotor.android.display.data.DataLoadException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chart frame: a day's data through its callback, the masks, and range select. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private static final String DAY = "20120315";

    private Activity activity;
    private StepChart chart;
    private ChartDataCallback<StepResponse> callback;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        chart = new StepChart(activity, null);
        callback = new ChartDataCallback<StepResponse>(new Handler(Looper.getMainLooper()), chart);
        chart.setDisplayedDate(DAY);
    }

    private static StepResponse steps(String date, int total, int... hours) {
        StepData data = new StepData();
        data.setDate(date);
        data.setTotalSteps(total);
        for (int hour : hours) {
            data.addStepHour(hour);
        }
        StepResponse response = new StepResponse();
        response.setStepData(data);
        return response;
    }

    private void load(StepResponse response) {
        chart.setLoading(true);
        chart.refresh();
        assertEquals(View.VISIBLE, chart.findViewById(R.id.loadingMask).getVisibility());
        callback.onCommandSuccess("steps", response);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, chart.findViewById(R.id.loadingMask).getVisibility());
    }

    private String text(int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return chart.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheDaysStepsAndAFailedLoadOfTheNextDay() {
        load(steps(DAY, 350, 100, 250));
        assertEquals("350", text(R.id.textValue));
        assertEquals(View.GONE, visibility(R.id.errorMask));
        assertEquals(View.GONE, visibility(R.id.syncDataMask));

        chart.setDisplayedDate(DateUtils.getCanonical(DAY, 1));
        chart.setLoading(true);
        chart.refresh();
        callback.onCommandError("steps", new DataLoadException("down"));
        shadowOf(Looper.getMainLooper()).idle();
        // The last response is for the day before, so the chart shows nothing and says so.
        assertEquals("0", text(R.id.textValue));
        assertEquals(View.VISIBLE, visibility(R.id.errorMask));
        assertEquals(activity.getString(R.string.chart_error_loading_data), text(R.id.errorText));
    }

    @Test
    public void dayWithoutStepsShowsNoDataOrAsksForASync() {
        load(steps(DAY, 0));
        assertEquals(View.VISIBLE, visibility(R.id.errorMask));
        assertEquals(activity.getString(R.string.chart_no_data), text(R.id.errorText));

        chart.setSynced(false);
        load(steps(DAY, 0));
        assertEquals(View.VISIBLE, visibility(R.id.syncDataMask));
        assertEquals(View.GONE, visibility(R.id.errorMask));
    }

    /** Hears the selection as ChartActivity does. */
    private static class SelectWatcher extends ContextWrapper implements SelectListener {
        volatile boolean started;
        boolean ended;

        SelectWatcher(Context base) {
            super(base);
        }

        @Override
        public void onSelectStart() {
            started = true;
        }

        @Override
        public void onSelectEnd() {
            ended = true;
        }
    }

    @Test
    public void rangeSelectShowsTheRangesTotalAndTimesAndTellsTheActivity() throws Exception {
        SelectWatcher watcher = new SelectWatcher(activity);
        chart = new StepChart(watcher, null);
        callback = new ChartDataCallback<StepResponse>(new Handler(Looper.getMainLooper()), chart);
        chart.setDisplayedDate(DAY);
        int[] hours = new int[24];
        hours[9] = 100;
        hours[10] = 250;
        load(steps(DAY, 5000, hours));
        assertEquals("5000", text(R.id.textValue));

        chart.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 800, 480);
        View graph = chart.findViewById(R.id.chart);
        // A long press (over 200 ms) starts the selection; the drag covers the whole day.
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        for (int i = 0; i < 50 && !watcher.started; i++) {
            Thread.sleep(20);
        }
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, graph.getWidth(), 10, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, graph.getWidth(), 10, 0));
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));

        assertTrue(watcher.started && watcher.ended);
        assertEquals("350", text(R.id.textValue));
        assertEquals(View.VISIBLE, visibility(R.id.rangeFields));
        assertEquals("12:00am", text(R.id.rangeStart));
        assertEquals("12:00am", text(R.id.rangeEnd));
    }
}
