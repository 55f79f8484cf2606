package com.fennotor.android.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: on Robolectric the platform's LocalActivityManager.startActivity fails inside
 * ActivityThread (a null context in SdkSandboxActivityAuthority), so a tab's activity is built
 * with Robolectric instead, once per id, and its window handed to the platform's TabHost, which
 * adds the decor view itself. getActivity answers with the activities built here. Registered in
 * robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    /**
     * Keyed by tab id, so a later startActivity with the same id reuses the activity built first
     * and ignores its intent.
     */
    private final Map<String, Activity> activities = new HashMap<String, Activity>();

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        Activity activity = activities.get(id);
        if (activity == null) {
            try {
                // The intent must name its component explicitly; its class is loaded by name and
                // must be an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Driven through create, start, postCreate and resume so the tab's activity is
                // resumed, with its window set up, before TabHost takes the window.
                activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
            } catch (ClassNotFoundException e) {
                // Rethrown unchecked because the overridden method declares no checked exception.
                throw new IllegalArgumentException(e);
            }
            activities.put(id, activity);
        }
        return activity.getWindow();
    }

    @Implementation
    protected Activity getActivity(String id) {
        return activities.get(id);
    }
}
