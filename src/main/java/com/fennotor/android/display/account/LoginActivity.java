/*
 * Runs the sign-in as an AsyncTask. The button is disabled, OAuthManager.login runs on a worker
 * thread and, only on success, the user, the goals and the preferences load in turn from DAOs
 * built on the private "prefs" preferences, with each step shown as a status message through
 * publishProgress. onPostExecute re-enables the button and either calls onLoggedIn or shows the
 * failure. A caller can ask for the session-expired dialog through EXTRA_DIALOG.
 */
package com.fennotor.android.display.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennotor.android.display.R;
import com.fennotor.android.display.StartActivity;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DAO;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.http.LoginStatus;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.utils.Logger;

import java.util.concurrent.CountDownLatch;

/**
 * The login screen: signs in through OAuth off the UI thread, then loads the user, the goals and
 * the preferences and goes where EXTRA_NEXT says (the app, or back to the caller).
 */
public class LoginActivity extends Activity {

    private static final Logger logger = Logger.getInstance(LoginActivity.class);

    /**
     * Only the value CLOSE_APPLICATION changes the outcome; any other value, or none, opens
     * StartActivity after login.
     */
    public static final String EXTRA_NEXT = "com.fennotor.login.EXTRA_NEXT";
    /**
     * An int extra: the value 1 shows the session-expired dialog when the screen is created, and
     * other values are ignored.
     */
    public static final String EXTRA_DIALOG = "com.fennotor.login.DIALOG";
    public static final String LAUNCH_APPLICATION = "com.fennotor.action.LAUNCH_APPLICATION";
    public static final String CLOSE_APPLICATION = "com.fennotor.action.CLOSE_APPLICATION";
    private static final int SESSION_EXPIRED_DIALOG = 1;

    private TextView message;
    private View loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blue_login);
        message = (TextView) findViewById(R.id.login_message);
        loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                // The fields are read on the UI thread and passed as task parameters, because
                // doInBackground must not touch views. A second tap is blocked because
                // onPreExecute disables the button before execute returns.
                new LoginTask().execute(username, password);
            }
        });
        if (getIntent().getIntExtra(EXTRA_DIALOG, 0) == SESSION_EXPIRED_DIALOG) {
            showDialog(SESSION_EXPIRED_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != SESSION_EXPIRED_DIALOG) {
            return super.onCreateDialog(id);
        }
        return new AlertDialog.Builder(this).setTitle(R.string.message_session_expired_title)
                .setMessage(R.string.message_session_expired).setPositiveButton(R.string.ok, null).create();
    }

    private void setMessage(int textId) {
        message.setText(textId);
    }

    /** Where the login goes once the user, goals and preferences are loaded. */
    private void onLoggedIn() {
        // With CLOSE_APPLICATION, finish only uncovers the caller; otherwise StartActivity is
        // started first.
        if (!CLOSE_APPLICATION.equals(getIntent().getStringExtra(EXTRA_NEXT))) {
            startActivity(new Intent(this, StartActivity.class));
        }
        finish();
    }

    private class LoginTask extends AsyncTask<String, Integer, LoginStatus> {

        @Override
        protected void onPreExecute() {
            loginButton.setEnabled(false);
            setMessage(R.string.status_authenticating);
        }

        @Override
        protected LoginStatus doInBackground(String... credentials) {
            // credentials[0] is the user name and credentials[1] the password, in the order passed
            // to execute.
            LoginStatus status = OAuthManager.getInstance().login(credentials[0], credentials[1]);
            // Each load waits for its answer before the next one starts, so the three loads run
            // strictly in order and the message shown matches the current step.
            if (status == LoginStatus.SUCCESS) {
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                publishProgress(R.string.status_profile_init);
                load(new UserDAO(prefs));
                publishProgress(R.string.status_dashboard_init);
                load(new CurrentGoalsDAO(prefs));
                publishProgress(R.string.status_preference_init);
                load(new PreferencesDAO(prefs));
            }
            return status;
        }

        /** Loads one DAO from the server and waits for its answer. */
        private <T> void load(DAO<T> dao) {
            // The latch turns the DAO's callback into a blocking wait on the worker thread. Both
            // callbacks count it down, so a failed load also ends the wait and the login still
            // returns SUCCESS.
            final CountDownLatch answered = new CountDownLatch(1);
            dao.load(new DataCallback<T>() {
                public void onCommandSuccess(String command, T data) {
                    answered.countDown();
                }

                public void onCommandError(String command, DataLoadException e) {
                    logger.e(e, "Error loading ", command);
                    answered.countDown();
                }
            }, true, false);
            try {
                answered.await();
            } catch (InterruptedException e) {
                logger.e(e, "Interrupted while loading");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... textId) {
            setMessage(textId[0]);
        }

        @Override
        protected void onPostExecute(LoginStatus status) {
            // The button is re-enabled for every outcome, including success, after which
            // onLoggedIn finishes the activity.
            loginButton.setEnabled(true);
            switch (status) {
                case SUCCESS:
                    onLoggedIn();
                    break;
                case INVALID_CREDENTITALS:
                    setMessage(R.string.status_login_invalid);
                    break;
                case ERROR:
                    setMessage(R.string.status_login_server_error);
                    break;
                default:
                    // Any other status falls back to the communication error message.
                    setMessage(R.string.status_login_communication_error);
            }
        }
    }
}
