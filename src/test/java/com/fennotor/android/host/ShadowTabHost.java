package com.fennotor.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in: takes the place of Robolectric's own TabHost shadow, which only keeps each tab's
 * spec, and implements nothing, so that the platform's TabHost adds the indicators and hosts the
 * tabs' content (see ShadowLocalActivityManager). Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
