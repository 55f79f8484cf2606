/*
 * Stand-in for the app's server (see StandInServer): the JSON data API under /v2 and the armband
 * upload URL. Each answer is computed from the user's stored day data, goals, preferences, meals
 * and uploads.
 */
package com.fennotor.stub.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DataApi {
    void handle(StandInServer.Call call, String path, Store.User user) throws Exception {
        String[] parts = path.split("/");
        String date = parts[parts.length - 1];
        Object answer;
        if (path.startsWith("/upload")) {
            answer = upload(call, user);
        } else if (path.startsWith("/v2/summary/day/")) {
            answer = summary(user, date);
        } else if (path.startsWith("/v2/burn/")) {
            answer = burn(user, date);
        } else if (path.startsWith("/v2/consumption/")) {
            answer = consumption(user, date);
        } else if (path.startsWith("/v2/step/")) {
            answer = steps(user, date);
        } else if (path.startsWith("/v2/sleep/")) {
            answer = sleep(user, date);
        } else if (path.equals("/v2/goal/current")) {
            List<Object> goals = new ArrayList<Object>();
            for (Map.Entry<String, Integer> goal : user.goals.entrySet()) {
                goals.add(map("type", goal.getKey(), "value", goal.getValue()));
            }
            answer = map("goals", goals);
        } else if (path.equals("/v2/user/info")) {
            answer = map("registrationDate", user.registrationDate, "armband", map("firmware", user.firmware,
                    "serialNumber", user.serialNumber, "boardSeries", user.boardSeries));
        } else if (path.startsWith("/v2/preference/") && user.preferences.containsKey(parts[3])) {
            String value = user.preferences.get(parts[3]);
            answer = map("preference", Arrays.asList(map("type", parts[3],
                    "value", value.matches("true|false") ? Boolean.valueOf(value) : value)));
        } else {
            call.send(404, "text/plain", "unknown " + path);
            return;
        }
        call.send(200, "application/json", json(answer));
    }

    private Object summary(Store.User user, String date) {
        Store.Day day = user.day(date);
        Store.Upload last = user.lastUpload();
        Map<String, Object> intensity = map("moderate", map("totalMinutes", day.minutesOf("M")),
                "vigorous", map("totalMinutes", day.minutesOf("V")));
        return map("startDate", date,
                "lastSync", map("dateTime", last == null ? "" : new SimpleDateFormat("yyyyMMdd'T'HHmmssZ").format(new Date(last.time))),
                "burn", days(map("totalCalories", day.calories(), "intensity", intensity)),
                "consumption", days(map("totalCalories", user.consumed(date))),
                "step", days(map("totalSteps", day.totalSteps())),
                "sleep", days(map("totalSleep", day.sleepMinutes("ASLEEP"), "efficiency", day.efficiency())));
    }

    private Object burn(Store.User user, String date) {
        Store.Day day = user.day(date);
        List<Object> minutes = new ArrayList<Object>();
        double mets = 0;
        int offArm = 0;
        for (int i = 0; i < 1440; i++) {
            mets += day.mets[i];
            offArm += day.offArm[i] ? 1 : 0;
            minutes.add(map("energy", day.energy[i], "mets", day.mets[i], "intensity", day.intensity[i],
                    "source", day.source[i] == null ? "NOT_TRACKED" : day.source[i], "offArm", day.offArm[i]));
        }
        Map<String, Object> intensity = map("vigorous", map("totalMinutes", day.minutesOf("V")),
                "moderate", map("totalMinutes", day.minutesOf("M")), "sedentary", map("totalMinutes", day.minutesOf("S")));
        return map("startDate", date, "days", Arrays.asList(map("totalCalories", day.calories(),
                "averageMets", mets / 1440, "intensity", intensity, "notWorn", map("totalMinutes", offArm),
                "minutes", minutes)));
    }

    /** The day's and each meal's calories and nutrient amounts, from the logged meals. */
    private Object consumption(Store.User user, String date) {
        List<Store.Food> all = new ArrayList<Store.Food>();
        List<Object> meals = new ArrayList<Object>();
        for (Store.Meal meal : user.meals(date)) {
            all.addAll(meal.foods);
            meals.add(map("mealCode", meal.code, "totalCalories", Math.round(meal.energy()), "nutrients", nutrients(meal.foods)));
        }
        return map("startDate", date, "days", Arrays.asList(map("totalCalories", user.consumed(date),
                "nutrients", nutrients(all), "meals", meals)));
    }

    private static List<Object> nutrients(List<Store.Food> foods) {
        Map<String, double[]> amounts = new LinkedHashMap<String, double[]>();
        Map<String, String> units = new LinkedHashMap<String, String>();
        for (Store.Food food : foods) {
            Float weight = food.measures.get(food.mCode);
            for (String[] n : food.nutrients) {
                amounts.computeIfAbsent(n[0], k -> new double[1])[0] += weight == null ? 0 : food.qty * weight * Float.parseFloat(n[2]);
                units.put(n[0], n[1]);
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, double[]> a : amounts.entrySet()) {
            list.add(map("code", a.getKey(), "mCode", units.get(a.getKey()), "amount", a.getValue()[0]));
        }
        return list;
    }

    private Object steps(Store.User user, String date) {
        Store.Day day = user.day(date);
        List<Object> hours = new ArrayList<Object>();
        for (int steps : day.steps) {
            hours.add(map("totalSteps", steps));
        }
        return map("startDate", date, "totalSteps", day.totalSteps(), "days", Arrays.asList(map("hours", hours)));
    }

    private Object sleep(Store.User user, String date) {
        Store.Day day = user.day(date);
        List<Object> periods = new ArrayList<Object>();
        for (Object[] p : day.sleep) {
            periods.add(map("minuteIndex", p[0], "duration", p[1], "state", p[2]));
        }
        return map("startDate", date, "days", Arrays.asList(map("efficiency", day.efficiency(),
                "totalLying", day.sleepMinutes("ASLEEP", "LYING"), "totalSleep", day.sleepMinutes("ASLEEP"),
                "sleepPeriods", periods)));
    }

    /**
     * Stores the upload and answers with what the armband is to be set to: a new epoch (the upload
     * time in seconds, 4 bytes little-endian), newer firmware if any, the profile, today's and
     * yesterday's actuals, the goals and the reminders.
     */
    private Object upload(StandInServer.Call call, Store.User user) {
        long now = System.currentTimeMillis();
        Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> header : call.exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase().startsWith("bm-")) {
                headers.put(header.getKey().toLowerCase(), header.getValue());
            }
        }
        user.uploads.add(new Store.Upload(call.body, headers, now));
        int seconds = (int) (now / 1000);
        byte[] epoch = {(byte) seconds, (byte) (seconds >> 8), (byte) (seconds >> 16), (byte) (seconds >> 24)};
        List<String> firmware = headers.get("bm-armband-firmware");
        boolean newer = user.latestFirmware != null && (firmware == null || !firmware.contains(user.latestFirmware));
        List<Object> actuals = new ArrayList<Object>();
        Calendar c = Calendar.getInstance();
        for (String when : new String[] {"TODAY", "YESTERDAY"}) {
            Store.Day day = user.day(Store.format(c.getTime()));
            actuals.add(map("type", "BURN_" + when, "intValue", day.calories()));
            actuals.add(map("type", "STEPS_" + when, "intValue", day.totalSteps()));
            actuals.add(map("type", "MODERATE_" + when, "intValue", day.minutesOf("M")));
            actuals.add(map("type", "VIGOROUS_" + when, "intValue", day.minutesOf("V")));
            c.add(Calendar.DATE, -1);
        }
        List<Object> goals = new ArrayList<Object>();
        for (Map.Entry<String, Integer> goal : user.goals.entrySet()) {
            goals.add(map("type", goal.getKey(), "intValue", goal.getValue()));
        }
        List<Object> reminders = new ArrayList<Object>();
        for (int time : user.reminders) {
            reminders.add(map("time", time));
        }
        return map("epoch", Base64.getEncoder().encodeToString(epoch),
                "firmwareVersion", newer ? user.latestFirmware : null,
                "userInfo", user.profile, "actuals", actuals, "goals", goals, "reminders", reminders);
    }

    private static Map<String, Object> days(Map<String, Object> day) {
        return map("days", Arrays.asList(day));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** JSON text of maps, lists, strings, numbers, booleans and null. */
    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        } else if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        } else if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        return String.valueOf(value);
    }
}
