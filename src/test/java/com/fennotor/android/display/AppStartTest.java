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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennotor.android.display.account.LoginActivity;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.bluetooth.protocol.ExtendedUpdateResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/** Start, sign in, tabs, logout, connect and raw values, as a user does them from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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

    @Test
    public void signInFromTheLoginScreenOpensTheTabs() throws Exception {
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);

        final TextView message = signIn(login, "wrong");
        await(() -> message.getText().toString().equals(login.getString(R.string.status_login_invalid)));

        signIn(login, AppTestSupport.PASSWORD);
        await(login::isFinishing);
        StartActivity start = (StartActivity) follow(login);
        TabHost tabs = (TabHost) start.findViewById(R.id.start_tabHost);
        ShadowTabHost shadowTabs = shadowOf(tabs);
        for (String tab : new String[] {"dashboard", "nutrition", "workout", "settings"}) {
            assertNotNull(tab, shadowTabs.getSpecByTag(tab));
        }
        assertEquals("dashboard", tabs.getCurrentTabTag());
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the first run shows the disclaimer

        // the next start skips the login
        assertTrue(launch() instanceof StartActivity);
    }

    @Test
    public void anUnreachableServerShowsTheServerError() throws Exception {
        // the production host names are not mapped to this machine, so they can't be reached
        AppTestSupport.prefs().edit().putString("environmentName", "PRODUCTION").commit();
        DisplayApplication.getSingleton().getHttpManager().loadEnvironmentFromSettings(AppTestSupport.app());
        Activity login = launch();

        final TextView message = signIn(login, AppTestSupport.PASSWORD);
        await(() -> message.getText().toString().equals(login.getString(R.string.status_login_server_error)));
    }

    @Test
    public void logoutFromTheMenuAsksThenSignsOut() throws Exception {
        AppTestSupport.signIn();
        Activity start = launch();

        shadowOf(start).clickMenuItem(R.id.main_menu_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> !OAuthManager.getInstance().isAuthenticated());
        assertTrue(start.isFinishing());
        assertTrue(follow(start) instanceof LoginActivity);
    }

    @Test
    public void menuConnectsShowsRawValuesAndDisconnects() throws Exception {
        AppTestSupport.signIn();
        AppTestSupport.armband.setCounter(ExtendedUpdateResponse.STEPS_TODAY, 4321);
        StartActivity start = (StartActivity) launch();
        final ArmbandDataManager manager = start.getArmbandDataManager();

        shadowOf(start).clickMenuItem(R.id.main_menu_connect);
        follow(start);
        await(() -> manager.getArmbandState() == ArmbandStatus.Connected);

        shadowOf(start).clickMenuItem(2);
        final ListView raw = (ListView) follow(start).findViewById(R.id.summaryListView);
        manager.getBluetoothService().triggerUpdate();
        await(() -> raw.getCount() > 0);
        assertTrue(raw.getAdapter().getItem(2).equals(ExtendedUpdateResponse.STEPS_TODAY + ": 4321"));

        shadowOf(start).clickMenuItem(R.id.main_menu_disconnect);
        follow(start);
        await(() -> manager.getArmbandState() == ArmbandStatus.None);
        assertFalse(AppTestSupport.armband.isConnected());
    }

    private static TextView signIn(Activity login, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(AppTestSupport.USER);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return (TextView) login.findViewById(R.id.login_message);
    }
}
