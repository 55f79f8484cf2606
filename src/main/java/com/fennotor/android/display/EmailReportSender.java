package com.fennotor.android.display;

import android.content.Context;

import org.acra.sender.EmailIntentSender;

/**
 * Sends the app's crash reports and the user's log as an e-mail intent to the address that the
 * app's ACRA settings name.
 */
public class EmailReportSender extends EmailIntentSender {

    /**
     * All sending comes from ACRA's EmailIntentSender; this only passes the context on.
     */
    public EmailReportSender(Context context) {
        super(context);
    }
}
