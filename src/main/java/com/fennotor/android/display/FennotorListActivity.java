package com.fennotor.android.display;

import android.app.ListActivity;

/**
 * Base of the app's list screens.
 */
public class FennotorListActivity extends ListActivity {
}
