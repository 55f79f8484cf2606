/*
 * Gives every screen built on it a trimmed main menu whose logout item leads through a
 * confirmation dialog to logout(), which clears the stored credentials, broadcasts the sign-out
 * and restarts the app at the login screen. Subclasses reach the shared armband data manager
 * through the application object.
 */
package com.fennotor.android.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.MenuItem;

import com.fennotor.android.display.account.LoginActivity;
import com.fennotor.android.display.account.SettingsActivity;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.display.http.SessionManager;

/**
 * Base of the app's activities: the armband data manager, the network state, the main menu's
 * settings and logout items, and the logout with its confirmation (dialog 5).
 */
public class FennoTorActivity extends Activity {

    /**
     * Subclasses that add their own managed dialogs need ids other than 5, since this class
     * answers 5 with the logout confirmation.
     */
    protected static final int LOGOUT_DIALOG = 5;

    public ArmbandDataManager getArmbandDataManager() {
        // The cast needs the application object to be a DisplayApplication; any other application
        // class makes this throw ClassCastException.
        return ((DisplayApplication) getApplication()).getArmbandDataManager();
    }

    /** Whether the device has a network connection. */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, such as in airplane
        // mode, so the null check must come before isConnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Signs the user out: clears the token and the session, tells the app and opens the login screen. */
    public void logout() {
        OAuthManager.getInstance().clearAccessToken();
        SessionManager.getInstance().invalidateSession();
        sendBroadcast(new Intent("com.fennotor.android.ACTION_LOGOUT"));
        Intent login = new Intent(this, LoginActivity.class);
        login.setAction("com.fennotor.action.LOGOUT");
        // CLEAR_TOP with NEW_TASK clears the activities above an existing login screen, and an
        // EXTRA_NEXT of LAUNCH_APPLICATION makes LoginActivity open StartActivity after the next
        // sign-in.
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        login.putExtra("com.fennotor.login.EXTRA_NEXT", "com.fennotor.action.LAUNCH_APPLICATION");
        startActivity(login);
        // Finishing the current screen means Back from the login screen does not return to it.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Every screen based on this class loses the connect and disconnect entries of the shared
        // menu resource.
        menu.removeItem(R.id.main_menu_connect_to);
        menu.removeItem(R.id.main_menu_connect);
        menu.removeItem(R.id.main_menu_disconnect);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.main_menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.main_menu_logout:
                showDialog(LOGOUT_DIALOG);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != LOGOUT_DIALOG) {
            return super.onCreateDialog(id);
        }
        // The activity builds this dialog once and reuses it on later showDialog calls; the cancel
        // button has no listener and only dismisses it.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_warning)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
