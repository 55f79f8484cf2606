/*
 * Exercises the dashboard tab against the class-wide server and the fake armband. Each test seeds
 * the server's day data and the armband's counters, signs in and launches the app so the armband
 * connects, then builds DashboardActivity separately and reads its rows as joined text. Most
 * checks go through await, because values from the armband and the server land only after
 * background work and main-looper messages. The tests cover live values against targets, moving
 * between days by swipe and the Today button, and upload success and failure.
 */
package com.fennotor.android.display;

import static com.fennotor.android.display.AppTestSupport.armband;
import static com.fennotor.android.display.AppTestSupport.await;
import static com.fennotor.android.display.AppTestSupport.server;
import static com.fennotor.android.display.AppTestSupport.user;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennotor.bluetooth.protocol.ErrorResponse;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dashboard tab on the stand-in server and armband, signed in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Both are computed from the device clock for each test instance; yesterday is the canonical
     * date one day before today.
     */
    private final String today = DateUtils.getToday(), yesterday = DateUtils.getCanonical(today, -1);
    /**
     * Set by showDashboard; row and text read from it, so each test must call showDashboard first.
     */
    private DashboardActivity dashboard;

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

    /** Signs in, starts the app (which connects the armband) and shows the dashboard tab. */
    private void showDashboard() throws Exception {
        AppTestSupport.signIn();
        // Launching the app is what connects the armband; the dashboard is then built as its own
        // activity rather than taken from the tab host.
        AppTestSupport.launch();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // the window shows, which Robolectric doesn't tell the views
        dashboard.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /** A dashboard row: its value, what remains (or is over) and how much. */
    private String row(int index) {
        // Balance rows carry amount and text views, while the others carry a value, a label and
        // the remaining amount; the presence of R.id.amount selects which set is read. A burn row
        // gives, for example, "1800 Remaining 700".
        View row = ((ViewGroup) dashboard.findViewById(R.id.dashboardView)).getChildAt(index);
        int[] ids = row.findViewById(R.id.amount) != null ? new int[] {R.id.amount, R.id.text}
                : new int[] {R.id.valueLeftTextView, R.id.nameRightTextView, R.id.valueRightTextView};
        String shown = "";
        for (int id : ids) {
            // The pieces are joined with single spaces, with none before the first.
            shown += (shown.isEmpty() ? "" : " ") + ((TextView) row.findViewById(id)).getText();
        }
        return shown;
    }

    private void swipe(float dx) {
        // The drag is horizontal at y 300 and centred on x 240: swipe(-200) runs from 340 to 140,
        // leftwards to the next day, and swipe(200) runs from 140 to 340, to the previous day,
        // each taking 200 ms.
        AppTestSupport.drag(dashboard.findViewById(R.id.swipeViewGroup), 240 - dx / 2, 300, 240 + dx / 2, 300, 200);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the swipe's load delay
    }

    @Test
    public void todayShowsTheServersDayWithTheArmbandsLiveValuesAgainstTheTargets() throws Exception {
        user.day(today).minutes(600, 60, 5, 4, "M", "ARMBAND").sleep(0, 420, "ASLEEP");
        server.logFood(user, today, "B", 1, 2); // two apples, 189 kcal
        armband.setCounter(ExtendedUpdateResponse.CALORIES_TODAY, 1800);
        armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 4000);
        armband.setCounter(ExtendedUpdateResponse.MODERATE_ACTIVITY_TODAY, 45);
        armband.setCounter(ExtendedUpdateResponse.VIGOROUS_ACTIVITY_TODAY, 5);
        showDashboard();

        // Waiting until the burn row shows the armband's 1800 ensures the live update has arrived
        // before the other rows are checked. Remaining 700 implies a burn target of 2500.
        await(() -> row(0).startsWith("1800"));
        assertEquals("1800 Remaining 700", row(0));
        assertEquals("189 Remaining 1811", row(1));
        // The balance is burn minus consumed, 1800 - 189 = 1611, and it is labelled a deficit
        // because burn is larger.
        assertEquals("1611 Calorie deficit", row(3));
        assertEquals("4000 Remaining 6000", row(5));
        // Minutes are shown as h:mm; 45 moderate minutes against 15 over implies a 30-minute
        // target.
        assertEquals("0:45 Over 0:15", row(6));
        assertEquals("0:05 Remaining 0:05", row(7));
        // 420 minutes shows as 7:00, one hour short of the target.
        assertEquals("7:00 Remaining 1:00", row(8));
        assertEquals("Today", text(R.id.dateTextView));

        // the armband's next update shows at once
        armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 4200);
        // triggerUpdate pushes the changed counter through the Bluetooth service; 4200 steps leave
        // 5800 of the 10000 target.
        dashboard.getArmbandDataManager().getBluetoothService().triggerUpdate();
        await(() -> row(5).equals("4200 Remaining 5800"));
        // each update replaced today's stored set, leaving no values of the replaced sets behind
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(dashboard.getDatabasePath("FennoTorDisplay").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // This counts dashboard rows whose dataSetId matches no dataSet row, so any orphaned
            // value makes the count nonzero.
            assertEquals(0, DatabaseUtils.longForQuery(db, "select count(*) from dashboardData where dataSetId not in (select id from dataSet)", null));
        }
    }

    @Test
    public void swipesAndTodayMoveBetweenRegistrationDayAndToday() throws Exception {
        // With registration set to yesterday, one step back is allowed and a second step back is
        // refused.
        user.registrationDate = yesterday;
        armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 3000);
        showDashboard();
        await(() -> row(5).startsWith("3000"));

        swipe(-200); // left: the next day
        // Today is the latest day, so the swipe only shows this toast and the day stays the same.
        assertEquals(dashboard.getString(R.string.no_data_available_next_day), ShadowToast.getTextOfLatestToast());
        swipe(200); // right: the day before, which has no data
        assertEquals("Yesterday", text(R.id.dateTextView));
        final View todayButton = dashboard.findViewById(R.id.navTodayButton);
        // Yesterday has no server data and does not get the armband's live counters, so steps show
        // 0 against 10000 and burn shows 0 against 2500; the Today button enables once the shown
        // day is not today.
        await(() -> row(5).equals("0 Remaining 10000") && todayButton.isEnabled());
        assertEquals("0 Remaining 2500", row(0));
        swipe(200);
        // A second step back would go before the registration date, so it is refused with a toast.
        assertEquals(dashboard.getString(R.string.no_data_available_previous_day), ShadowToast.getTextOfLatestToast());

        // The Today button returns to today and disables itself there.
        todayButton.performClick();
        await(() -> row(5).startsWith("3000") && !todayButton.isEnabled());
        assertEquals("Today", text(R.id.dateTextView));
    }

    /** Presses the dashboard's Upload button once the armband is connected. */
    private void upload() throws Exception {
        // The button enables only once the armband connects and must read Upload; the click starts
        // an activity that follow builds so that the upload runs.
        final TextView button = (TextView) dashboard.findViewById(R.id.armbandInteractivityButton);
        await(button::isEnabled);
        assertEquals("Upload", button.getText().toString());
        button.performClick();
        AppTestSupport.follow(dashboard);
    }

    @Test
    public void uploadFromTheDashboardShowsProgressThenReloadsTheUploadedDay() throws Exception {
        // The server's day holds 5000 steps, which the reload after the upload must show in place
        // of the armband's 3000.
        user.day(today).steps(9, 5000);
        showDashboard();
        armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 3000);
        dashboard.getArmbandDataManager().getBluetoothService().triggerUpdate();
        await(() -> row(5).startsWith("3000")); // the armband's live value is newer than the server's

        // what the progress shows once the dashboard has heard each step of the upload
        final TextView progress = (TextView) dashboard.findViewById(R.id.progress_spinner_textview);
        // Each broadcast records the progress text if it is visible and an empty string otherwise,
        // capturing the spinner's state at each upload step.
        final List<String> shown = new ArrayList<String>();
        IntentFilter steps = new IntentFilter(ArmbandInterActivity.UPLOAD_INITIATED);
        steps.addAction("BLUETOOTH_SERVICE_UPLOAD_BEGIN");
        steps.addAction("BLUETOOTH_SERVICE_UPLOAD_SUCCESS");
        dashboard.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(progress.getVisibility() == View.VISIBLE ? progress.getText().toString() : "");
            }
        }, steps);

        upload();
        await(() -> "FennoTor Armband data uploaded".equals(ShadowToast.getTextOfLatestToast()));
        // Four broadcasts of the three registered actions arrive: the first sees Uploading…, the
        // middle two see Resetting armband…, and the last finds the progress text hidden.
        assertEquals("[Uploading…, Resetting armband…, Resetting armband…, ]", shown.toString());
        await(() -> row(5).startsWith("5000"));
        // The reloaded day is stamped with the upload time, which is why it reads a moment ago.
        assertEquals("Last update: a moment ago", text(R.id.dashboard_last_update_textview));
    }

    @Test
    public void aFailedUploadSaysSo() throws Exception {
        // The armband gets a three-byte file to send and is set to fail the transfer with the
        // not-allowed-here reason.
        armband.setFile(new byte[] {1, 2, 3});
        armband.failTransfer(ErrorResponse.REASON_NOT_ALLOWED_HERE);
        showDashboard();

        upload();
        await(() -> "FennoTor Armband data upload failed".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the spinner must be GONE, not merely invisible.
        assertEquals(View.GONE, dashboard.findViewById(R.id.progress_spinner).getVisibility());
    }
}
