package com.fennotor.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host stand-in: takes the place of Robolectric's own TabSpec shadow and implements nothing, so
 * that the platform's TabSpec keeps its indicator and content (see ShadowTabHost). Registered in
 * robolectric.properties.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
