package com.fennotor.android.display;

import com.fennotor.android.utils.Logger;

/**
 * Stand-in for the app's analytics service, which is not rebuilt here: an event is only logged.
 */
public class AnalyticsUtil {

    private static final Logger logger = Logger.getInstance(AnalyticsUtil.class);

    public static void postAnalyticsEvent(String action, String category, String label) {
        // The category comes first in the log line, although it is the second parameter.
        logger.d("Analytics event: ", category, " / ", action, " / ", label);
    }
}
