/*
 * Drives the app end to end through Robolectric, starting each scenario from the launcher with
 * AppTestSupport.launch and building each newly started activity with follow. The server and its
 * user are created once for the class and stopped after it. Before each test, setUp resets the
 * app's singletons and points it at that server, so no test depends on another's sign-in state.
 * Background results are checked through await, which idles the main looper and polls a condition
 * for up to 30 seconds. The tests cover failed and successful login, tabs that depend on the
 * consumption preference, a server error, logout, and connecting to the armband to read raw
 * values.
 */
package com.fennotor.android.display;

import static com.fennotor.android.display.AppTestSupport.await;
import static com.fennotor.android.display.AppTestSupport.follow;
import static com.fennotor.android.display.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennotor.android.display.account.LoginActivity;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Start, sign in, tabs, logout, connect and raw values, as a user does them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs once for the whole class, so the server and its user object outlive each test, and
     * preference changes made on that user persist into later tests.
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
        // One test switches this preference to OFF on the shared user, so it is reset here to
        // restore the Nutrition tab and the four-tab order the sign-in test expects.
        AppTestSupport.user.preferences.put("CONSUMPTION_METHOD", "LOG_MEALS");
    }

    @Test
    public void signInFromTheLoginScreenOpensTheTabs() throws Exception {
        // setUp cleared the token and session, so the launcher must open the login screen rather
        // than the start screen.
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);

        // A wrong password keeps the login screen open and fills its message view; the text is
        // polled with await because it appears only after the sign-in work completes.
        final TextView message = signIn(login, "wrong");
        await(() -> message.getText().toString().equals(login.getString(R.string.status_login_invalid)));

        signIn(login, AppTestSupport.PASSWORD);
        // A successful sign-in finishes the login screen; follow then builds the activity it
        // started, and the cast fails unless that is StartActivity.
        await(login::isFinishing);
        StartActivity start = (StartActivity) follow(login);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the first run shows the disclaimer
        TabHost tabs = (TabHost) start.findViewById(R.id.start_tabHost);
        // tabWords reads each indicator's label in widget order, so this checks both which tabs
        // exist and their order.
        assertEquals(Arrays.asList("Dashboard", "Nutrition", "Workouts", "Settings"), tabWords(tabs));
        assertNotNull(tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tabImage).getBackground());
        assertEquals("dashboard", tabs.getCurrentTabTag());
        assertNotNull(tabs.getCurrentView().findViewById(R.id.dashboardArmbandStatusBarView));
        assertNotNull(tabs.getCurrentView().findViewById(R.id.dashboardView));

        // Clicking the fourth indicator (index 3) selects Settings as a tap would, while the next
        // two switches go by tag.
        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        assertNotNull(tabs.getCurrentView().findViewById(R.id.sounds_button)); // the Settings list
        tabs.setCurrentTabByTag("workout");
        assertNotNull(tabs.getCurrentView().findViewById(R.id.workoutSelectionListOne));
        tabs.setCurrentTabByTag("nutrition");
        assertNotNull(tabs.getCurrentView().findViewById(R.id.nutrition_listView)); // the meals of the day

        // the next start skips the login
        assertTrue(launch() instanceof StartActivity);
    }

    @Test
    public void aConsumptionOffUserHasNoNutritionTabAndOpensWorkoutsWithoutANetwork() throws Exception {
        // Changed before signIn, so the preferences loaded during sign-in carry OFF and the
        // Nutrition tab is left out; Workouts therefore moves to index 1.
        AppTestSupport.user.preferences.put("CONSUMPTION_METHOD", "OFF");
        AppTestSupport.signIn();
        StartActivity start = (StartActivity) launch();
        TabHost tabs = (TabHost) start.findViewById(R.id.start_tabHost);
        assertEquals(Arrays.asList("Dashboard", "Workouts", "Settings"), tabWords(tabs));

        // Clearing the active network makes the device look offline; the Workouts tab must still
        // become current.
        ConnectivityManager connectivity = (ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tabs.setCurrentTab(1);
        assertEquals("workout", tabs.getCurrentTabTag());
    }

    @Test
    public void anUnreachableServerShowsTheServerError() throws Exception {
        // the production host names are not mapped to this machine, so they can't be reached
        AppTestSupport.prefs().edit().putString("environmentName", "PRODUCTION").commit();
        // Reloading the environment applies the setting just written; without it the HTTP manager
        // would keep the environment that setUp loaded.
        DisplayApplication.getSingleton().getHttpManager().loadEnvironmentFromSettings(AppTestSupport.app());
        Activity login = launch();

        // The request cannot reach any host, so the expected message is the server error, not the
        // invalid-login text.
        final TextView message = signIn(login, AppTestSupport.PASSWORD);
        await(() -> message.getText().toString().equals(login.getString(R.string.status_login_server_error)));
    }

    @Test
    public void logoutFromTheMenuAsksThenSignsOut() throws Exception {
        AppTestSupport.signIn();
        Activity start = launch();

        // The logout item first asks for confirmation, which is given by pressing the positive
        // button of the latest dialog.
        shadowOf(start).clickMenuItem(R.id.main_menu_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Sign-out is polled until the token is gone; only then are the start screen's finishing
        // and the opened login screen checked.
        await(() -> !OAuthManager.getInstance().isAuthenticated());
        assertTrue(start.isFinishing());
        assertTrue(follow(start) instanceof LoginActivity);
    }

    @Test
    public void menuConnectsShowsRawValuesAndDisconnects() throws Exception {
        AppTestSupport.signIn();
        // Set before launch, so the armband already reports 4321 steps once it connects.
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 4321);
        StartActivity start = (StartActivity) launch();
        final ArmbandDataManager manager = start.getArmbandDataManager();

        // The connect item starts another activity, which follow builds so the connection
        // proceeds; the state is then polled until Connected.
        shadowOf(start).clickMenuItem(R.id.main_menu_connect);
        follow(start);
        await(() -> manager.getArmbandState() == ArmbandStatus.Connected);

        // Menu item 2 opens the raw-values screen, and triggerUpdate makes the service push an
        // update so that the list fills.
        shadowOf(start).clickMenuItem(2);
        final ListView raw = (ListView) follow(start).findViewById(R.id.summaryListView);
        manager.getBluetoothService().triggerUpdate();
        await(() -> raw.getCount() > 0);
        // The entry at index 2 is the steps counter, shown as the counter's name, a colon, a space
        // and the value.
        assertTrue(raw.getAdapter().getItem(2).equals(ExtendedUpdateResponse.STEPS_TODAY + ": 4321"));

        shadowOf(start).clickMenuItem(R.id.main_menu_disconnect);
        follow(start);
        await(() -> manager.getArmbandState() == ArmbandStatus.None);
        // Besides the app's own state, the fake armband must also report that its link is closed.
        assertFalse(AppTestSupport.armband.isConnected());
    }

    /**
     * Returns the tabText label of each indicator in the order the tab widget holds them.
     */
    private static List<String> tabWords(TabHost tabs) {
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            words.add(((TextView) tabs.getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabText)).getText().toString());
        }
        return words;
    }

    /**
     * Types the shared user name with the given password and returns the login screen's message
     * view, which the callers poll.
     */
    private static TextView signIn(Activity login, String password) {
        return AppTestSupport.signInOnScreen(login, AppTestSupport.USER, password);
    }
}
