package com.fennotor.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.fennotor.android.display.ArmbandGuiStatus;
import com.fennotor.android.display.R;
import com.fennotor.android.display.account.AuthenticationService;
import com.fennotor.android.display.account.LaunchActivity;
import com.fennotor.android.utils.Logger;

/**
 * A widget base class that provides the layout from getLayoutRes() for authenticated users, and,
 * if not authenticated, an R.layout.widget_login which will start the login dialog.
 */
public abstract class AuthenticatedWidgetProvider extends AppWidgetProvider {

    /**
     * Widgets whose minimum height in dp is at most this value are treated as one cell tall and
     * get the small login layout.
     */
    private static final int ONE_BY_HEIGHT_DP = 72;

    private static final Logger logger = Logger.getInstance(AuthenticatedWidgetProvider.class);
    /**
     * A boxed Long, so the comparisons below unbox the primitive read from prefs; any stored value
     * of -1 is read as "no time".
     */
    private static final Long NO_TIME_FOUND = Long.valueOf(-1);

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        logger.d("onEnabled");

        // Check now to see whether we are authenticated or not.
        final Intent authenticateIntent = new Intent(context, AuthenticationService.class);
        authenticateIntent.setAction("com.fennotor.android.AUTHENTICATION_CHECK");
        context.startService(authenticateIntent);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        logger.d("onDisabled");

        // The last instance of this provider is gone, so the update service is told to drop this
        // provider class.
        final Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
        serviceIntent.setAction("com.fennotor.android.REMOVE_PROVIDER");
        serviceIntent.putExtra("com.fennotor.android.extra.PROVIDER", this.getClass());
        context.startService(serviceIntent);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        logger.d("onUpdate");
        
        // The layout is pushed before the service is told, so the widget shows the login or
        // authenticated layout even if the service does nothing.
        setRemoteViews(context);
        final Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
        // An unauthenticated provider is removed from the update service so it is not sent data it
        // cannot display.
        if (isAuthenticated(context)) {
            serviceIntent.setAction("com.fennotor.android.REGISTER_PROVIDER");
        } else {
            serviceIntent.setAction("com.fennotor.android.REMOVE_PROVIDER");
        }
        
        // The provider's class is passed so the service can tell which widget type to register or
        // remove.
        serviceIntent.putExtra("com.fennotor.android.extra.PROVIDER", this.getClass());
        context.startService(serviceIntent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if (logger.isDebugEnabled()) {
            logger.d("onReceive " + intent);
        }

        // Authentication broadcasts are handled here and not passed to the super class; every
        // other action goes to AppWidgetProvider's dispatch.
        if ("com.fennotor.android.AUTHENTICATION_UPDATE".equals(intent.getAction())) {
            final boolean authenticated = intent.getBooleanExtra(
                    "com.fennotor.android.intent.extra.authenticated", false);
            // The views are rebuilt before subclasses are notified, so a subclass update lands on
            // the correct layout.
            setRemoteViews(context);
            // The update service follows the new state as in onUpdate, so widgets placed before
            // sign-in get the hourly data too.
            final Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
            serviceIntent.setAction(authenticated ? WidgetUpdateService.ACTION_REGISTER_PROVIDER
                    : WidgetUpdateService.ACTION_REMOVE_PROVIDER);
            serviceIntent.putExtra(WidgetUpdateService.EXTRA_PROVIDER, this.getClass());
            context.startService(serviceIntent);
            onAuthenticationUpdate(context, authenticated);
        } else {
            super.onReceive(context, intent);
        }
    }

    private void setRemoteViews(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Nothing is pushed when no instance of this provider is placed.
        final int ids[] = getAppWidgetIds(context);
        if (ids != null && ids.length > 0) {
            final RemoteViews remoteViews = getRemoteViews(context);
            appWidgetManager.updateAppWidget(ids, remoteViews);
        }
    }

    /**
     * Authentication means only that a "token" string exists in the "prefs" file; its contents are
     * not checked.
     */
    protected synchronized boolean isAuthenticated(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("token", null);
        return token != null;
    }

    protected Intent getClickPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, LaunchActivity.class);
        return intent;
    }

    /**
     * Called if the app's authenticated state changed. The default implementation does nothing.
     */
    protected void onAuthenticationUpdate(final Context context, final boolean newAuthenticationState) {
    }

    protected int[] getAppWidgetIds(final Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        return appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
    }

    /**
     * Returns a R.layout.widget_login for non-authenticated users, or getAuthenticatedViews()
     * for authenticated users.
     */
    RemoteViews getRemoteViews(Context context) {
        final RemoteViews remoteViews;
        if (isAuthenticated(context)) {
            remoteViews = getAuthenticatedViews(context);

            final Intent intent = getClickPendingIntent(context);
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        } else {
            int layoutRes = R.layout.widget_login;

            // We may have a 1x1 (or smaller) widget. If so, change this view.
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            final int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

            PendingIntent pendingIntent;
            if (ids != null && ids.length > 0) {
                // Only the first instance's info is read, so all instances of this provider get
                // the same layout. For example a minHeight of 144 px at density 2.0 gives 72 dp,
                // which selects the small layout.
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(ids[0]);
                int heightDps = (int) (info.minHeight / context.getResources().getDisplayMetrics().density);
                if (heightDps <= ONE_BY_HEIGHT_DP) {
                    layoutRes = R.layout.widget_login_small;
                }
            }
            remoteViews = new RemoteViews(context.getPackageName(), layoutRes);

            final Intent intent = new Intent(context, WidgetLoginActivity.class);
            // The login activity is told what to do after login through this extra.
            intent.putExtra("com.fennotor.login.EXTRA_NEXT", "com.fennotor.action.CLOSE_APPLICATION");
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
        }

        return remoteViews;
    }

    protected RemoteViews getAuthenticatedViews(Context context) {
        return new RemoteViews(context.getPackageName(), getLayoutRes());
    }

    /**
     * Returns the text describing the armband's status, or some default if no
     * status or save time has ever been received.
     *
     * @return If status's text ID is bad, we'll try to use the preferences for the
     *         armband's last connection. Failing that, a string indicating the armband's
     *         status is unavailable.
     */
    protected String getArmbandStatusText(final Context context, ArmbandGuiStatus status) {
        final String statusStr;
        // A text ID of zero or less means the status carries no usable string, so a timestamp from
        // the preferences is used.
        if (status.getTextId() > 0) {
            statusStr = context.getResources().getString(status.getTextId());
        } else {
            statusStr = getArmbandStatusFromContext(context);
            logger.d("Status text from context (preferences): " + statusStr);
            if (statusStr == null) {
                return context.getString(R.string.armband_link_status_unavailable);
            }
        }
        return statusStr;
    }

    /**
     * Grabs the armband status text from the preferences. If it can't be found,
     * this method returns null.
     */
    protected String getArmbandStatusFromContext(Context context) {
        final SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        long armTime = settings.getLong("FennoTor_Armband_Timestamp_Raw_Key", NO_TIME_FOUND);
        // The raw armband timestamp is preferred; the server timestamp is only the fallback.
        if(armTime == NO_TIME_FOUND){//We can't find the last arm timestamp. Try the server timestamp 
        	logger.d("No raw armband timestamp found in prefs for status text... checking for a server timestamp.");
        	armTime = settings.getLong("FennoTor_Server_Timestamp_Key", NO_TIME_FOUND);
        }
        if (armTime == NO_TIME_FOUND) {
            return null;
        }
        // The format includes abbreviated month, date and time, and subclasses can change it
        // through getDateTimeFormatFlags().
        final String statusStr = DateUtils.formatDateTime(context, armTime, getDateTimeFormatFlags());
        return statusStr;
    }

    protected int getDateTimeFormatFlags() {
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        return flags;
    }

    /**
     * @return The layout resource ID of the remote view for this widget, once we
     * know an authenticated user is logged in.
     *
     * getAuthenticatedViews() uses this to build the widget's own layout.
     */
    protected abstract int getLayoutRes();
    
    /**
     * Same "prefs" file that isAuthenticated() and getArmbandStatusFromContext() read.
     */
    static SharedPreferences getSharedPrefs(Context ctx) {
        return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
