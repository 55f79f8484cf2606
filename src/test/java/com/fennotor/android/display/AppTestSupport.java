package com.fennotor.android.display;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennotor.android.bluetooth.BluetoothService;
import com.fennotor.android.bluetooth.IBluetoothService;
import com.fennotor.android.bluetooth.UpdateProducer;
import com.fennotor.android.display.account.LaunchActivity;
import com.fennotor.android.display.data.BaseDAO;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.http.LoginStatus;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.display.http.SessionManager;
import com.fennotor.android.display.nutrition.NutritionManager;
import com.fennotor.stub.armband.FakeArmband;
import com.fennotor.stub.server.StandInServer;
import com.fennotor.stub.server.Store;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: the app as a user has it, pointed at the stand-in server (user "alice" with a
 * Bluetooth armband) and the stand-in armband.
 */
public final class AppTestSupport {
    /**
     * The account created on the server in startServer; signIn and signInOnScreen use it.
     */
    public static final String USER = "alice", PASSWORD = "secret";
    public static StandInServer server;
    public static Store.User user;
    public static FakeArmband armband;
    private static IBluetoothService bluetoothLink;

    private AppTestSupport() {
    }

    /** Starts the stand-in server with the user; call from @BeforeClass, stop from @AfterClass. */
    public static void startServer() throws Exception {
        server = StandInServer.start();
        user = server.addUser(USER, PASSWORD);
    }

    public static void stopServer() {
        server.stop();
    }

    /** Points the app at the stand-ins through its own environment setting; call from @Before. */
    public static void useStandIns() throws Exception {
        // The environment is loaded from the committed setting, so the commit has to land before
        // the load.
        prefs().edit().putString("environmentName", "DEVELOPMENT").commit();
        DisplayApplication.getSingleton().getHttpManager().loadEnvironmentFromSettings(app());
        // each test starts signed out, as the app signs out: the token and session managers are
        // singletons that Robolectric keeps
        OAuthManager.getInstance().clearAccessToken();
        SessionManager.getInstance().invalidateSession();
        // the app has one Bluetooth service and one NutritionManager per process; Robolectric keeps
        // statics between tests
        NutritionManager.destroyInstance(true);
        // the previous test's armband link stops as the app stops it, so that its timer polls no more
        if (bluetoothLink != null) {
            // Stopped before the static session below is cleared, so the old link is not left
            // running without it.
            bluetoothLink.stop();
        }
        ReflectionHelpers.setStaticField(BluetoothService.class, "bluetoothSession", null);
        // Reset to 0, since Robolectric keeps statics between tests.
        ReflectionHelpers.setStaticField(UpdateProducer.class, "INSTANCE_COUNT", 0);
        // the dashboard's data manager, made once per process, listens to this app's armband manager
        ReflectionHelpers.setStaticField(DashboardDataManager.class, "instance", null);
        // Made again after the old instance is cleared, so it listens to this test's managers.
        DashboardDataManager.createInstance(app());
        armband = new FakeArmband("94:A7:BC:00:00:01", "FennoTor Armband");
        // Attached before the Bluetooth service is built, so the service can find it.
        armband.attach();
        // the system hands the app's bindService the Bluetooth service's binder
        IBinder bluetooth = Robolectric.buildService(BluetoothService.class).create().get().onBind(null);
        bluetoothLink = IBluetoothService.Stub.asInterface(bluetooth);
        // Every bindService to BluetoothService from here on gets this binder.
        shadowOf((Application) app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BluetoothService.class), bluetooth);
    }

    /** Builds each service and hands its binder to whoever binds it by its class, as the system would. */
    @SafeVarargs
    public static void bindServices(Class<? extends Service>... types) {
        for (Class<? extends Service> type : types) {
            Intent intent = new Intent(app(), type);
            Service service = Robolectric.buildService(type, intent).create().get();
            // Keyed by the intent, so only a bind with a matching intent gets this service's
            // binder.
            shadowOf((Application) app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service.onBind(intent));
        }
    }

    /** Signs in as the login screen does: the token, then the user, goals and preferences. */
    public static void signIn() throws Exception {
        signIn(USER, PASSWORD);
    }

    public static void signIn(String name, String password) throws Exception {
        // Any status but SUCCESS ends the test here.
        if (OAuthManager.getInstance().login(name, password) != LoginStatus.SUCCESS) {
            fail("sign-in refused");
        }
        SharedPreferences prefs = prefs();
        // User, goals, then preferences, each loaded fully before the next starts.
        load(new UserDAO(prefs));
        load(new CurrentGoalsDAO(prefs));
        load(new PreferencesDAO(prefs));
    }

    /** Signs in on the login screen as a user types it; returns the screen's message view. */
    public static TextView signInOnScreen(Activity login, String name, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(name);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return (TextView) login.findViewById(R.id.login_message);
    }

    /** Starts the launcher and follows it to the activity that it opens, which is returned. */
    public static Activity launch() {
        // setup() runs the launcher through create, start and resume, so it has already started
        // its next activity.
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return follow(launcher);
    }

    /** Builds and shows the activity that the given one started last. */
    public static Activity follow(Activity from) {
        // Each call takes the intent off the queue, so a second follow on the same activity
        // returns the one started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects the start screen's tab and returns the activity that its tab host hosts. */
    public static Activity tab(Activity start, String tag) {
        TabHost tabs = (TabHost) start.findViewById(R.id.start_tabHost);
        tabs.setCurrentTabByTag(tag);
        // Reads TabHost's private field by name; it breaks if that field is renamed.
        return ((LocalActivityManager) ReflectionHelpers.getField(tabs, "mLocalActivityManager")).getActivity(tag);
    }

    /** Waits for what the app's threads and the main looper's messages make true. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s. Each pass idles the main looper, because Robolectric
        // runs posted messages only when it is idled; results from background threads arrive that
        // way.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** A finger's drag over the view in four moves, taking the given time. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY, long millis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            // Event times and positions step in quarters: from y 250 to 50 over 100 ms, the moves
            // land at 200, 150, 100, 50 at 25, 50, 75 and 100 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 4, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 4, fromY + (toY - fromY) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static <T> void load(BaseDAO<T> dao) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        dao.load(new DataCallback<T>() {
            public void onCommandSuccess(String command, T data) {
                done.countDown();
            }

            public void onCommandError(String command, DataLoadException e) {
                // Thrown on whatever thread runs the callback; the latch is then never counted
                // down.
                throw new AssertionError(command, e);
            }
        }, true, false);
        // Waits up to 10 s for the load.
        if (!done.await(10, TimeUnit.SECONDS)) {
            fail("loading " + dao.getName() + " timed out");
        }
    }
}
