/*
 * Reads the launching intent's action and acts on it. It asks the application's ArmbandDataManager
 * to start or stop, or it broadcasts UPLOAD_INITIATED and starts an upload; then it finishes in
 * onCreate.
 */
package com.fennotor.android.display;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Carries out one armband action for a menu, the settings or a widget, and finishes: go live
 * (connect), disconnect or upload the armband's data.
 */
public class ArmbandInterActivity extends Activity {

    public static final String GO_LIVE_ACTION = "com.fennotor.android.display.ArmbandInterActivity.GO_LIVE_ACTION";
    public static final String DISCONNECT = "com.fennotor.android.display.ArmbandInterActivity.DISCONNECT";
    public static final String UPLOAD_DATA_ACTION = "com.fennotor.android.display.ArmbandInterActivity.UPLOAD_DATA_ACTION";
    public static final String UPLOAD_INITIATED = "com.fennotor.android.display.ArmbandInterActivity.UPLOAD_INITIATED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        ArmbandDataManager armbandDataManager = ((DisplayApplication) getApplication()).getArmbandDataManager();
        // Calling equals on the constants keeps a null action from throwing; an unknown or null
        // action does nothing but finish.
        if (GO_LIVE_ACTION.equals(action)) {
            armbandDataManager.start(true);
        } else if (DISCONNECT.equals(action)) {
            armbandDataManager.stop();
        } else if (UPLOAD_DATA_ACTION.equals(action)) {
            // The broadcast goes out before doUpload is called, so receivers hear of it first.
            sendBroadcast(new Intent(UPLOAD_INITIATED));
            DashboardDataManager.getInstance().doUpload();
        }
        finish();
    }
}
