/*
 * A separate login screen for widgets that behaves exactly as LoginActivity does.
 */
package com.fennotor.android.widget;

import android.os.Bundle;

import com.fennotor.android.display.account.LoginActivity;

public class WidgetLoginActivity extends LoginActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
