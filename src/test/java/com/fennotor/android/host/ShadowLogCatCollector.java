package com.fennotor.android.host;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/**
 * Host stand-in: Robolectric has no logcat for ACRA's LogCatCollector to run, so the app's log
 * comes from Robolectric's (ShadowLog), read as logcat would give it for ACRA's logcatArguments:
 * the last "-t" lines that pass the "tag:level" filters ("*" for other tags). Robolectric keeps
 * only the main buffer. Registered in robolectric.properties.
 */
@Implements(className = "org.acra.collector.LogCatCollector", isInAndroidSdk = false)
public class ShadowLogCatCollector {
    private static final String LEVELS = "VDIWEFS"; // android.util.Log.VERBOSE (2) up

    @Implementation
    public static String collectLogCat(String bufferName) {
        // Any named buffer comes back empty; only the default call, with a null name, reads the
        // log.
        if (bufferName != null) {
            return "";
        }
        List<String> args = Arrays.asList(ACRA.getConfig().logcatArguments());
        // The value after "-t" must be a count; with no "-t" every matching line is kept.
        int tail = args.contains("-t") ? Integer.parseInt(args.get(args.indexOf("-t") + 1)) : Integer.MAX_VALUE;
        Map<String, Integer> minimum = new HashMap<String, Integer>();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            if (colon > 0) {
                // The level letter's place in LEVELS plus VERBOSE gives the priority, e.g.
                // "ActivityManager:I" gives 2 + 2 = 4 (INFO) and "*:S" gives 8, above ASSERT,
                // which hides the tag. Args with no colon or a leading colon are skipped.
                minimum.put(arg.substring(0, colon), Log.VERBOSE + LEVELS.indexOf(arg.charAt(colon + 1)));
            }
        }
        LinkedList<String> lines = new LinkedList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A tag's own filter wins over "*"; with neither, the line always passes.
            Integer level = minimum.containsKey(item.tag) ? minimum.get(item.tag) : minimum.get("*");
            if (level == null || item.type >= level) {
                lines.add(LEVELS.charAt(item.type - Log.VERBOSE) + "/" + item.tag + ": "
                        + item.msg + (item.throwable != null ? "\n" + Log.getStackTraceString(item.throwable) : "") + "\n");
                // A sliding window: past the count, the oldest kept line drops, so only the last
                // "-t" lines remain.
                if (lines.size() > tail) {
                    lines.removeFirst();
                }
            }
        }
        return String.join("", lines);
    }
}
