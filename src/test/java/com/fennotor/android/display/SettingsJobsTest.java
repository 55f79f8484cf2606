package com.fennotor.android.display;

import static com.fennotor.android.display.AppTestSupport.app;
import static com.fennotor.android.display.AppTestSupport.await;
import static com.fennotor.android.display.AppTestSupport.follow;
import static com.fennotor.android.display.AppTestSupport.launch;
import static com.fennotor.android.display.AppTestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fennotor.android.display.account.LegalActivity;
import com.fennotor.android.display.account.LoginActivity;
import com.fennotor.android.display.account.SettingsActivity;
import com.fennotor.android.display.account.SupportActivity;
import com.fennotor.android.display.account.UserLog;
import com.fennotor.android.display.http.Environment;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.utils.LogLevel;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Settings, Support, send log, crash report and Legal, signed in, as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Clears the singletons before the first test too, so its app sets them up the way every
        // later test's app does.
        newProcess();
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppTestSupport.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIns();
        AppTestSupport.signIn();
    }

    /**
     * ACRA, SoundManager and the sign-in (OAuthManager) are set up once a process; Robolectric
     * keeps them from test to test, so they are dropped for the next test's app to set up anew.
     * ServerCommand keeps the HttpManager of the app that first ran a command: its environment is
     * put back.
     */
    @After
    public void endProcess() {
        DisplayApplication.getSingleton().getHttpManager().setCurrentEnvironment(Environment.DEVELOPMENT);
        newProcess();
    }

    /**
     * The static fields are cleared by name through reflection, so renaming any of them in ACRA,
     * SoundManager or OAuthManager breaks this reset.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.setStaticField(ACRA.class, "configProxy", null);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        ReflectionHelpers.setStaticField(OAuthManager.class, "instance", null);
    }

    @Test
    public void settingsShowTheVersionSetSoundOpenSupportAndLegalToggleTheArmbandAndLogOut() throws Exception {
        final SettingsActivity settings = settings();
        assertEquals("1.0", text(settings, R.id.version_value));

        // Keeps the SoundPool the manager owns, so its shadow can show which resources were
        // played.
        SoundPool sounds = ReflectionHelpers.getField(SoundManager.getInstance(), "soundPool");
        // The first click turns sound off, and a tick played then must not reach the pool; the
        // second click turns it back on.
        settings.findViewById(R.id.sounds_button).performClick();
        assertFalse(prefs().getBoolean("setting_sound_enabled", true));
        SoundManager.getInstance().playSound(SoundManager.EFFECT_TICK);
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.effect_tick));
        settings.findViewById(R.id.sounds_button).performClick();
        SoundManager.getInstance().playSound(SoundManager.EFFECT_TICK);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.effect_tick));

        settings.findViewById(R.id.support_layout).performClick();
        // follow returns the activity the click started, so each row is checked by the kind of
        // screen it opens.
        assertTrue(follow(settings) instanceof SupportActivity);
        settings.findViewById(R.id.legal_layout).performClick();
        assertTrue(follow(settings) instanceof LegalActivity);

        // the start connects the armband; the row disconnects it (after asking) and connects it
        final TextView state = (TextView) settings.findViewById(R.id.bluetooth_state_value);
        await(() -> state.getText().toString().equals(settings.getString(R.string.armband_connected)));
        settings.findViewById(R.id.bluetooth_toggle_layout).performClick();
        // Confirms the disconnect question.
        button(DialogInterface.BUTTON_POSITIVE);
        follow(settings);
        await(() -> state.getText().toString().equals(settings.getString(R.string.armband_disconnected)));
        assertFalse(AppTestSupport.armband.isConnected());
        AppTestSupport.armband.detach(); // the stand-in takes one connection an attach
        AppTestSupport.armband.attach();
        settings.findViewById(R.id.bluetooth_toggle_layout).performClick();
        follow(settings);
        await(() -> state.getText().toString().equals(settings.getString(R.string.armband_connected)));

        settings.findViewById(R.id.logout_layout).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Logging out asks first; once confirmed, the session ends and the login screen follows.
        assertFalse(OAuthManager.getInstance().isAuthenticated());
        assertTrue(follow(settings) instanceof LoginActivity);
    }

    @Test
    public void supportShowsTheArmbandStoresTheLogLevelAndSwitchesTheEnvironment() throws Exception {
        ActivityController<SupportActivity> controller = support();
        SupportActivity support = controller.get();
        assertEquals(AppTestSupport.user.serialNumber, text(support, R.id.serial_number_value));
        assertEquals(AppTestSupport.user.firmware, text(support, R.id.armband_firmware_value));

        support.findViewById(R.id.logging_level_layout).performClick();
        // Row 0 of the level list is SILENT, which is shown as None.
        item(0);
        assertEquals(LogLevel.SILENT, Logger.getLogLevel());
        assertEquals("None", text(support, R.id.logging_level_value));

        support.findViewById(R.id.environment_selector).performClick();
        // Switching the environment first asks for a confirmation whose title is the warning; the
        // list of environments comes after it.
        assertEquals(support.getString(R.string.environment_switch_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        button(DialogInterface.BUTTON_POSITIVE);
        // The item index is the enum's ordinal, so the list's order follows the order of
        // Environment.
        item(Environment.TEST.ordinal());
        assertEquals(Environment.TEST, DisplayApplication.getSingleton().getHttpManager().getCurrentEnvironment());
        assertEquals(Environment.TEST.name, text(support, R.id.environment_server_value));
        assertTrue(follow(support) instanceof LoginActivity);

        // The level and the environment are checked in the preferences after the pause and stop,
        // so a later start can read them back.
        controller.pause().stop();
        assertEquals("silent", prefs().getString(Logger.LOGGING_LEVEL_PREF_KEY, null));
        assertEquals(Environment.TEST, HttpManager.getEnvironment(prefs())); // for the next start
    }

    @Test
    public void sendLogMailsAnAcraReportOfTheLogWithTheUsersComment() throws Exception {
        support().get().findViewById(R.id.send_log_layout).performClick();
        // The report must carry the comment, a stack trace named after UserLog and the logged
        // lines, which include the start activity's create.
        String report = report(R.string.send_log_comment_prompt, "the graph looks wrong");
        assertTrue(report.contains("USER_COMMENT=the graph looks wrong\n"));
        assertTrue(report.contains("STACK_TRACE=" + UserLog.class.getName()));
        assertTrue(report.contains("I/FennoTorMobile: StartActivity: +++ ON CREATE +++\n"));
    }

    @Test
    public void aCrashIsMailedThroughAcraWithTheUsersComment() throws Exception {
        // The app is launched first so that ACRA is set up before it reports.
        launch();
        // ACRA's handler of uncaught exceptions reports them so, then ends the process
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        String report = report(R.string.crash_dialog_comment_prompt, "it stopped");
        assertTrue(report.contains("USER_COMMENT=it stopped\n"));
        assertTrue(report.contains("STACK_TRACE=java.lang.IllegalStateException: boom\n"));
    }

    @Test
    public void legalShowsItsNoticeAndTheLicence() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.legal_layout).performClick();
        // The legal screen is reached through the settings row, as a user reaches it.
        Activity legal = follow(settings);
        assertTrue(shows(legal.getWindow().getDecorView(), legal.getString(R.string.legal_notice)));
        legal.findViewById(R.id.apache_20_license).performClick();
        // The licence text is matched with its own line break and indentation, so it has to be
        // shown as it stands.
        assertTrue(text(legal, R.id.license).contains("Apache License\n                           Version 2.0"));
    }

    @Test
    public void aLogLevelShowsAsTheRowItLiesInAndTheStoredOneIsRestoredAtTheNextStart() {
        SupportActivity support = support().get();
        // With no level stored, the level is INFO, shown as Low; rows 1 and 2 are ERROR and DEBUG,
        // and DEBUG is shown as High.
        assertEquals(LogLevel.INFO, Logger.getLogLevel()); // the level when none is stored
        assertEquals("Low", text(support, R.id.logging_level_value));
        support.findViewById(R.id.logging_level_layout).performClick();
        item(1);
        assertEquals(LogLevel.ERROR, Logger.getLogLevel());
        support.findViewById(R.id.logging_level_layout).performClick();
        item(2);
        assertEquals(LogLevel.DEBUG, Logger.getLogLevel());
        assertEquals("High", text(support, R.id.logging_level_value));

        // A stored "error" that initLogging reads back must restore ERROR, as it would at the next
        // start.
        prefs().edit().putString(Logger.LOGGING_LEVEL_PREF_KEY, "error").commit();
        Logger.initLogging(prefs());
        assertEquals(LogLevel.ERROR, Logger.getLogLevel());
    }

    @Test
    public void anEnvironmentSwitchClearsTheSessionOnlyWhenTheEnvironmentChanges() throws Exception {
        SupportActivity support = support().get();
        support.findViewById(R.id.environment_selector).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Picking the environment already in use must keep the session and start no activity.
        item(Environment.DEVELOPMENT.ordinal());
        assertTrue(OAuthManager.getInstance().isAuthenticated());
        assertNull(shadowOf(support).getNextStartedActivity());

        support.findViewById(R.id.environment_selector).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // A different environment drops the session and its stored token, so the next launch goes
        // to the login screen.
        item(Environment.BETA.ordinal());
        assertFalse(OAuthManager.getInstance().isAuthenticated());
        assertFalse(prefs().contains("token"));
        assertTrue(launch() instanceof LoginActivity);
    }

    /** The settings tab, as LocalActivityManager would start it, with the app started. */
    private static SettingsActivity settings() {
        launch();
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and its listeners are live.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The support screen, as the settings' support row opens it. */
    private static ActivityController<SupportActivity> support() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.support_layout).performClick();
        // The support screen is built from the very intent the row started, so it gets whatever
        // extras the settings screen passes.
        return Robolectric.buildActivity(SupportActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /**
     * Answers ACRA's report dialog, which asks for a comment with the given prompt, and returns the
     * report of the e-mail that the app's report sender starts.
     */
    private static String report(int prompt, String comment) throws Exception {
        // ACRA shows its dialog through an activity the app starts; building that activity from
        // the started intent shows the dialog.
        Robolectric.buildActivity(CrashReportDialog.class, started(CrashReportDialog.class.getName())).setup();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, app().getString(prompt)));
        editText(dialog).setText(comment);
        button(DialogInterface.BUTTON_POSITIVE);
        // A started intent with no component is the mail the report sender starts, picked by
        // action rather than by class.
        Intent mail = started(null);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("crash-reports@reports.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the app to start an activity of the class, or one by action (null). */
    private static Intent started(final String className) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            // Each poll drains the started-activity queue until a match is found; intents taken
            // off the queue that do not match are dropped, so they cannot be found later.
            for (Intent next; found[0] == null && (next = shadowOf((Application) app()).getNextStartedActivity()) != null;) {
                String started = next.getComponent() == null ? null : next.getComponent().getClassName();
                // With no class name, only an intent without a component matches; with one, only
                // an intent whose component has that class name.
                found[0] = className == null ? (started == null ? next : null) : (className.equals(started) ? next : null);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> views = new ArrayList<View>();
        // Returns true when at least one view under root is found for the text.
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches depth-first in child order and returns the first EditText found, or null when
        // the tree holds none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // Assumes the id belongs to a TextView in the activity; any other view type fails the
        // cast.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs the work the click posts, so its effects can be seen by the next line of the
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void item(int index) {
        // Clicks a row of the latest dialog's list; the index is the row's position in that list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
