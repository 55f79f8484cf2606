package com.fennotor.android.display.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennotor.android.display.StartActivity;
import com.fennotor.android.display.http.OAuthManager;

/**
 * The launcher: a signed-in user goes to the tabs, a signed-out one to the login screen.
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next;
        if (OAuthManager.getInstance().isAuthenticated()) {
            next = new Intent(this, StartActivity.class);
        } else {
            next = new Intent(this, LoginActivity.class);
            // LAUNCH_APPLICATION makes the login screen open the tabs once signed in.
            next.putExtra(LoginActivity.EXTRA_NEXT, LoginActivity.LAUNCH_APPLICATION);
        }
        startActivity(next);
        // Finished so that Back from the next screen does not return to this launcher.
        finish();
    }
}
