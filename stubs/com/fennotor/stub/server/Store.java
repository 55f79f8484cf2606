/*
 * Stand-in for the app's server (see StandInServer): what the stand-in stores - users, their
 * per-date minute, hour and sleep data, goals, preferences, custom foods, meals, day estimates and
 * uploads, and the food table from foods.txt - and the totals computed from it.
 */
package com.fennotor.stub.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Store {
    /** The app's canonical date format (its DateUtils); dates in paths and parameters use it. */
    static final String DATE_FORMAT = "yyyyMMdd";
    /** The meal codes, in the app's order. */
    static final String[] MEAL_CODES = {"B", "S1", "L", "S2", "D", "S3"};

    final Map<String, User> users = new HashMap<String, User>();
    final List<Food> foodTable = new ArrayList<Food>();
    final Map<String, Float> measures = new LinkedHashMap<String, Float>();
    private long nextId = 1000;

    Store() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Store.class.getResourceAsStream("foods.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (f[0].equals("measure")) {
                    measures.put(f[1], Float.valueOf(f[2]));
                } else if (f[0].equals("food")) {
                    Food food = new Food();
                    food.id = Long.parseLong(f[1]);
                    food.code = f[2];
                    food.name = f[3];
                    food.catCode = f[4];
                    food.catName = f[5];
                    food.mCode = food.dMCode = f[6];
                    food.qty = food.dQty = Float.parseFloat(f[7]);
                    food.source = "USDA";
                    food.common = true;
                    for (String m : f[8].split(";")) {
                        String[] kv = m.split("=");
                        food.measures.put(kv[0], Float.valueOf(kv[1]));
                    }
                    for (String n : f[9].split(";")) {
                        String[] kv = n.split("[=:]");
                        food.nutrients.add(new String[] {kv[0], kv[1], kv[2]});
                    }
                    foodTable.add(food);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("food table", e);
        }
    }

    synchronized long newId() {
        return nextId++;
    }

    /** A user the server knows, with what it stores for them. Tests and the start fill it. */
    public static class User {
        public final String name;
        final String password;
        public String registrationDate = "20120101";
        public String firmware = "1.2.3";
        public String serialNumber = "AB1234567";
        public String boardSeries = "17";
        /** Firmware the upload answer offers when the armband reports another one; null: none. */
        public String latestFirmware;
        public final Map<String, Integer> goals = new LinkedHashMap<String, Integer>();
        public final Map<String, String> preferences = new LinkedHashMap<String, String>();
        /** The profile the upload answer writes to the armband (userInfo). */
        public final Map<String, Object> profile = new LinkedHashMap<String, Object>();
        /** Reminder times the upload answer sends. */
        public final List<Integer> reminders = new ArrayList<Integer>();
        public final List<Upload> uploads = new ArrayList<Upload>();
        final Map<String, Day> days = new TreeMap<String, Day>();
        final Map<Long, Food> customFoods = new LinkedHashMap<Long, Food>();
        final Map<String, Meal> meals = new TreeMap<String, Meal>();
        final Map<String, Integer> estimates = new HashMap<String, Integer>();

        User(String name, String password) {
            this.name = name;
            this.password = password;
            goals.put("DAILY_CAL_BURN", 2500);
            goals.put("DAILY_CAL_INTAKE", 2000);
            goals.put("DAILY_MOD_MIN", 30);
            goals.put("DAILY_VIG_MIN", 10);
            goals.put("DAILY_STEPS", 10000);
            goals.put("DAILY_SLEEP_MIN", 480);
            preferences.put("CONSUMPTION_METHOD", "LOG_MEALS");
            preferences.put("ENERGY_IN_JOULES", "false");
            profile.put("id", name);
            profile.put("gender", 0);
            profile.put("height", 175);
            profile.put("weight", 70);
            profile.put("handedness", 0);
            profile.put("smoker", 0);
        }

        /** The data of a date (in the app's canonical form), made on first use. */
        public synchronized Day day(String date) {
            Day day = days.get(date);
            if (day == null) {
                day = new Day();
                days.put(date, day);
            }
            return day;
        }

        List<Meal> meals(String date) {
            List<Meal> list = new ArrayList<Meal>();
            for (String code : MEAL_CODES) {
                Meal meal = meals.get(date + "/" + code);
                if (meal != null) {
                    list.add(meal);
                }
            }
            return list;
        }

        /** Energy consumed on a date: the day estimate where one is logged, else the meals. */
        int consumed(String date) {
            Integer estimate = estimates.get(date);
            if (estimate != null) {
                return estimate;
            }
            double sum = 0;
            for (Meal meal : meals(date)) {
                sum += meal.energy();
            }
            return (int) Math.round(sum);
        }

        Upload lastUpload() {
            return uploads.isEmpty() ? null : uploads.get(uploads.size() - 1);
        }
    }

    /** One date's armband data: 1440 minutes, 24 hours of steps and the sleep periods. */
    public static class Day {
        final double[] energy = new double[1440];
        final double[] mets = new double[1440];
        final String[] intensity = new String[1440];
        /** ARMBAND, MANUAL or ESTIMATE; null is a minute not tracked. */
        final String[] source = new String[1440];
        final boolean[] offArm = new boolean[1440];
        final int[] steps = new int[24];
        final List<Object[]> sleep = new ArrayList<Object[]>();

        /** Sets count minutes from a minute of the day; intensity is S, M or V. */
        public Day minutes(int from, int count, double calories, double minuteMets, String level, String src) {
            for (int i = from; i < from + count; i++) {
                energy[i] = calories;
                mets[i] = minuteMets;
                intensity[i] = level;
                source[i] = src;
            }
            return this;
        }

        public Day offArm(int from, int count) {
            for (int i = from; i < from + count; i++) {
                offArm[i] = true;
            }
            return this;
        }

        public Day steps(int hour, int count) {
            steps[hour] = count;
            return this;
        }

        /** A sleep period; state is the app's SleepPeriod.State name (ASLEEP, LYING, ...). */
        public Day sleep(int minuteIndex, int duration, String state) {
            sleep.add(new Object[] {minuteIndex, duration, state});
            return this;
        }

        int calories() {
            double sum = 0;
            for (double e : energy) {
                sum += e;
            }
            return (int) Math.round(sum);
        }

        int minutesOf(String level) {
            int n = 0;
            for (String i : intensity) {
                n += level.equals(i) ? 1 : 0;
            }
            return n;
        }

        int totalSteps() {
            int sum = 0;
            for (int s : steps) {
                sum += s;
            }
            return sum;
        }

        /** Minutes in periods of the given states. */
        int sleepMinutes(String... states) {
            int sum = 0;
            for (Object[] p : sleep) {
                for (String s : states) {
                    sum += s.equals(p[2]) ? (Integer) p[1] : 0;
                }
            }
            return sum;
        }

        float efficiency() {
            int lying = sleepMinutes("ASLEEP", "LYING");
            return lying == 0 ? 0 : (float) sleepMinutes("ASLEEP") / lying;
        }
    }

    /** A food: from the table, or a user's custom food, or one logged in a meal. */
    static class Food {
        long id;
        String code = "", name, source = "", catCode = "", catName = "", dMCode, mCode;
        boolean common, custom, generic;
        float dQty = 1, qty = 1;
        final Map<String, Float> measures = new LinkedHashMap<String, Float>();
        /** code, unit code, amount per gram */
        final List<String[]> nutrients = new ArrayList<String[]>();

        Food copy(float quantity) {
            Food copy = new Food();
            copy.id = id;
            copy.code = code;
            copy.name = name;
            copy.source = source;
            copy.catCode = catCode;
            copy.catName = catName;
            copy.mCode = copy.dMCode = dMCode;
            copy.dQty = dQty;
            copy.qty = quantity;
            copy.common = common;
            copy.measures.putAll(measures);
            copy.nutrients.addAll(nutrients);
            return copy;
        }

        double energy() {
            Float weight = measures.get(mCode);
            for (String[] n : nutrients) {
                if (n[0].equals("ENERGY") && weight != null) {
                    return qty * weight * Float.parseFloat(n[2]);
                }
            }
            return 0;
        }
    }

    static class Meal {
        long id;
        String code, source = "";
        long time, sTime;
        final List<Food> foods = new ArrayList<Food>();

        double energy() {
            double sum = 0;
            for (Food food : foods) {
                sum += food.energy();
            }
            return sum;
        }
    }

    /** An armband upload as the server received it. */
    public static class Upload {
        public final byte[] body;
        public final Map<String, List<String>> headers;
        public final long time;

        Upload(byte[] body, Map<String, List<String>> headers, long time) {
            this.body = body;
            this.headers = headers;
            this.time = time;
        }
    }

    /** Average, day-of-week average, smallest, largest and week-ago intake of the four weeks before. */
    static int[] estimate(User user, String date) {
        Calendar day = calendar(date);
        int dow = day.get(Calendar.DAY_OF_WEEK);
        int sum = 0, n = 0, dowSum = 0, dowN = 0, small = 0, large = 0, weekAgo = 0;
        for (int i = 1; i <= 28; i++) {
            day.add(Calendar.DATE, -1);
            int value = user.consumed(format(day.getTime()));
            if (i == 7) {
                weekAgo = value;
            }
            if (value > 0) {
                sum += value;
                n++;
                small = n == 1 ? value : Math.min(small, value);
                large = Math.max(large, value);
                if (day.get(Calendar.DAY_OF_WEEK) == dow) {
                    dowSum += value;
                    dowN++;
                }
            }
        }
        return new int[] {n == 0 ? 0 : sum / n, dowN == 0 ? 0 : dowSum / dowN, small, large, weekAgo};
    }

    static Calendar calendar(String date) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat(DATE_FORMAT).parse(date));
            return c;
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /** Midday of a date, the time the server gives a new meal of that date. */
    static long midday(String date) {
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }
}
