/*
 * Checks how DashboardView renders a single DashboardDataSet, with no server or armband involved.
 * It builds the view on a bare Activity, fills a set with actual and target values, idles the main
 * looper so posted updates run, then reads each row's text views by child index.
 */
package com.fennotor.android.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's rows against their targets, and the balance. */
@RunWith(RobolectricTestRunner.class)
public class DashboardViewTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowValuesAgainstTargetsAndTheBalance() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null attribute set is enough, since the view is only measured by its text contents and
        // is never added to a window.
        DashboardView view = new DashboardView(activity, null);
        DashboardDataSet set = new DashboardDataSet();
        set.setActualValue(DashboardDataType.BURN, 1234);
        set.setTargetValue(DashboardDataType.BURN, 2500);
        set.setActualValue(DashboardDataType.CONSUME, 2100);
        set.setTargetValue(DashboardDataType.CONSUME, 2000);
        set.setActualValue(DashboardDataType.BALANCE, -866);
        set.setActualValue(DashboardDataType.MODERATE, 75);
        set.setTargetValue(DashboardDataType.MODERATE, 60);
        view.setDashboardDataSet(set);
        // Idling the main looper lets any update the view posted run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        View burn = view.getChildAt(0);
        assertEquals("1234", text(burn, R.id.valueLeftTextView));
        // Remaining is target minus actual: 2500 - 1234 = 1266.
        assertEquals("1266", text(burn, R.id.valueRightTextView));
        assertEquals(activity.getString(R.string.dashboard_label_remaining), text(burn, R.id.nameRightTextView));
        View consumed = view.getChildAt(1);
        // Consumed 2100 against a target of 2000 is 100 over, labelled Over and tinted with the
        // over-consume colour.
        assertEquals("100", text(consumed, R.id.valueRightTextView));
        assertEquals(activity.getString(R.string.dashboard_label_over), text(consumed, R.id.nameRightTextView));
        assertEquals(activity.getResources().getColor(R.color.dashboard_over_consume),
                ((TextView) consumed.findViewById(R.id.valueRightTextView)).getCurrentTextColor());
        View balance = view.getChildAt(3);
        // A balance of -866 shows as 866 with the surplus label, so the sign picks the label and
        // the shown amount drops it.
        assertEquals("866", text(balance, R.id.amount));
        assertEquals(activity.getString(R.string.dashboard_balance_surplus), text(balance, R.id.text));
        View moderate = view.getChildAt(6);
        // 75 minutes shows as 1:15, and 75 - 60 leaves 0:15 past the target.
        assertEquals("1:15", text(moderate, R.id.valueLeftTextView));
        assertEquals("0:15", text(moderate, R.id.valueRightTextView));

        // clearData resets the rows in place, so the same burn row now shows 0 and no remaining
        // value.
        view.clearData();
        assertEquals("0", text(burn, R.id.valueLeftTextView));
        assertEquals("", text(burn, R.id.valueRightTextView));
    }
}
