/*
 * Handles each start and then stops itself by its startId, so it does no work between requests.
 * Any other action, or a null intent, only stops it.
 */
package com.fennotor.android.display.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fennotor.android.display.http.OAuthManager;

/**
 * Answers an AUTHENTICATION_CHECK with an AUTHENTICATION_UPDATE broadcast that carries whether the
 * user is signed in.
 */
public class AuthenticationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.fennotor.android.AUTHENTICATION_CHECK".equals(intent.getAction())) {
            Intent update = new Intent("com.fennotor.android.AUTHENTICATION_UPDATE");
            update.putExtra("com.fennotor.android.intent.extra.authenticated",
                    OAuthManager.getInstance().isAuthenticated());
            sendBroadcast(update);
        }
        stopSelf(startId);
        // After killing the process, the system does not recreate the service to answer the check.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and refuses binding.
        return null;
    }
}
