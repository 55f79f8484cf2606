/*
 * Moves a dated view one day forward on a left swipe and one day back on a right swipe, staying
 * between the subclass's first and last valid dates. Each accepted change updates displayedDate,
 * lets the subclass refresh and hide its content, and schedules the subclass's data request on the
 * handler after a delay. A newer selection cancels a request still waiting, so a run of quick
 * swipes loads only the last day. Load errors go back through the same handler and are shown only
 * if their date is still displayed.
 */
package com.fennotor.android.display;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.fennotor.android.display.views.gesture.SwipeListener;
import com.fennotor.android.display.views.gesture.SwipeViewGroup;
import com.fennotor.android.utils.Logger;

/**
 * Activity that moves between days on left and right swipes and loads the data for the selected day.
 */
public abstract class CalendarSwipeActivity extends FennoTorActivity implements SwipeListener {

    private static final Logger logger = Logger.getInstance(CalendarSwipeActivity.class);

    protected String displayedDate;
    /**
     * Shows the content again and reports the selected date; subclasses decide when to post it.
     */
    protected final Runnable removeCalendar = new Runnable() {
        @Override
        public void run() {
            showContentView();
            onDateSelected();
        }
    };

    /**
     * The data request still waiting on the handler; setSelectedDate replaces and cancels it under
     * the activity's lock.
     */
    protected Runnable pendingRequest = null;

    protected Handler handler = new Handler();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Each creation starts on today, whatever the saved state holds.
        displayedDate = DateUtils.getToday();
        SwipeViewGroup swipeView = (SwipeViewGroup) findViewById(R.id.swipeViewGroup);
        swipeView.setSwipeDelegate(this);
    }

    protected abstract void hideContentView();

    protected abstract void showContentView();

    protected abstract void onDateChange(String currentDate);

    protected abstract Runnable getDataRequestRunnable(String selectedDate);

    protected abstract void onDateSelected();

    protected abstract String getFirstValidDate();

    protected abstract String getLastValidDate();

    void onDateChanged(String date) {
        logger.d("Updating activity to reflect data for date: " + date);
        onDateChange(date);
        hideContentView();
    }

    protected void setSelectedDate(String selectedDate, long delay) {
        logger.d("Setting selected date to " + selectedDate);
        displayedDate = selectedDate;
        onDateChanged(displayedDate);
        // Removing the old runnable before storing the new one keeps at most one request from this
        // method queued; the post itself happens after the lock is released.
        synchronized (this) {
            if (pendingRequest != null) {
                handler.removeCallbacks(pendingRequest);
            }
            pendingRequest = getDataRequestRunnable(selectedDate);
        }
        handler.postDelayed(pendingRequest, delay);
    }

    protected String getDisplayedDate() {
        return displayedDate;
    }

    protected void onSwipeDetected() {
    }

    @Override
    public void onSwipeUp(View view) {
        onSwipeDetected();
    }

    @Override
    public void onSwipeDown(View view) {
        onSwipeDetected();
    }

    @Override
    public void onSwipeLeft(View view) {
        onSwipeDetected();
        String nextDay = DateUtils.getCanonical(displayedDate, 1);
        // Bounds are checked by comparing canonical date strings, so this relies on their text
        // order matching date order; reaching the bound itself is allowed.
        if (nextDay.compareToIgnoreCase(getLastValidDate()) <= 0) {
            setSelectedDate(nextDay, getLoadDataSwipeDelay());
        } else {
            logger.d("Last valid date encountered already - denying swipe left.");
            onSwipeLeftDenied();
        }
    }

    @Override
    public void onSwipeRight(View view) {
        onSwipeDetected();
        String prevDay = DateUtils.getCanonical(displayedDate, -1);
        if (prevDay.compareToIgnoreCase(getFirstValidDate()) >= 0) {
            setSelectedDate(prevDay, getLoadDataSwipeDelay());
        } else {
            logger.d("Most recent available date encountered already - denying swipe right.");
            onSwipeRightDenied();
        }
    }

    protected void onSwipeLeftDenied() {
        Toast.makeText(getBaseContext(), R.string.no_data_available_next_day, Toast.LENGTH_LONG).show();
    }

    protected void onSwipeRightDenied() {
        Toast.makeText(getBaseContext(), R.string.no_data_available_previous_day, Toast.LENGTH_LONG).show();
    }


    protected void onLoadError(String errorDate, int messageResID) {
        Toast.makeText(getBaseContext(), messageResID, Toast.LENGTH_SHORT).show();
    }

    protected void postLoadError(final String errorDate, final int messageResId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Errors for a day already swiped away from are dropped, and a null date is never
                // shown.
                if (errorDate != null && errorDate.equalsIgnoreCase(getDisplayedDate())) {
                    onLoadError(errorDate, messageResId);
                }
            }
        });
    }

    protected long getLoadDataSwipeDelay() {
        // Milliseconds to wait after a swipe before requesting data; subclasses may override it.
        return 500;
    }

}
