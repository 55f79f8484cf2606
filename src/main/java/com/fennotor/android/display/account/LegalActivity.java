/*
 * Shows the legal layout. Tapping the licence link replaces the whole content view with the
 * licence layout and fills it from a raw resource.
 */
package com.fennotor.android.display.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fennotor.android.display.R;
import com.fennotor.android.util.IOUtil;
import com.fennotor.android.utils.Logger;

import java.io.IOException;

/**
 * The legal notice; its licence link opens the Apache licence text.
 */
public class LegalActivity extends Activity {

    private static final Logger logger = Logger.getInstance(LegalActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_layout);
        findViewById(R.id.apache_20_license).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLicense();
            }
        });
    }

    private void showLicense() {
        // The new layout must be set before findViewById, because the license view exists only
        // there; after the swap, Back leaves the activity.
        setContentView(R.layout.apache_license_layout);
        try {
            String text = IOUtil.toString(getResources().openRawResource(R.raw.apache_20_license));
            ((TextView) findViewById(R.id.license)).setText(text);
        } catch (IOException e) {
            // If the read fails, the error is logged and the licence layout stays shown without
            // its text.
            logger.e(e, "Error reading the licence");
        }
    }
}
