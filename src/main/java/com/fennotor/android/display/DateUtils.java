package com.fennotor.android.display;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The app's dates. A canonical date is a day as yyyyMMdd in local time, e.g. 20120315, so
 * canonical dates sort as text in date order.
 */
public class DateUtils {

    private static final String CANONICAL = "yyyyMMdd";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static String getToday() {
        return getCanonical(0);
    }

    public static String getYesterday() {
        return getCanonical(-1);
    }

    /**
     * The day offset days from today; -1 is yesterday.
     */
    public static String getCanonical(int offset) {
        return getCanonical(today(), offset);
    }

    /**
     * The day offset days from the given canonical date.
     */
    public static String getCanonical(String date, int offset) {
        return getCanonical(toCalendar(date), offset);
    }

    public static String getCanonical(Date date) {
        // SimpleDateFormat keeps mutable state, so each call builds its own rather than sharing
        // one instance across threads.
        return new SimpleDateFormat(CANONICAL).format(date);
    }

    /**
     * The number of days from today to the given canonical date; negative in the past.
     */
    public static int getDateOffset(String date) {
        // Both days at noon, so a daylight saving change does not shift the count.
        return (int) Math.round((toCalendar(date).getTimeInMillis() - today().getTimeInMillis())
                / (double) DAY_MS);
    }

    public static boolean isToday(String date) {
        // A null or malformed date is simply false here, whereas getDateOffset and format throw
        // for it.
        return getToday().equals(date);
    }

    public static boolean isYesterday(String date) {
        return getYesterday().equals(date);
    }

    /**
     * The canonical day of a meal's time, in milliseconds since the epoch.
     */
    public static String getMealDate(long time) {
        return getCanonical(new Date(time));
    }

    /**
     * "Today", "Yesterday" or "Tomorrow", otherwise as fullDowShortMonthDay.
     */
    public static String format(Context context, String date) {
        // Any offset beyond one day either way falls through to the full weekday and date.
        int offset = getDateOffset(date);
        if (offset == 0) {
            return context.getString(R.string.date_header_today);
        } else if (offset == -1) {
            return context.getString(R.string.date_header_yesterday);
        } else if (offset == 1) {
            return context.getString(R.string.date_header_tomorrow);
        }
        return fullDowShortMonthDay(context, date);
    }

    /** E.g. "Thursday, Mar 15". */
    public static String fullDowShortMonthDay(Context context, String date) {
        // Day and month names follow the device's default locale, as SimpleDateFormat is built
        // without one.
        return display("EEEE, MMM d", date);
    }

    /** E.g. "Thursday, March 15". */
    public static String dowMonthDay(Context context, String date) {
        return display("EEEE, MMMM d", date);
    }

    /** E.g. "Thursday". */
    public static String dayOfWeek(Context context, String date) {
        return display("EEEE", date);
    }

    private static String display(String pattern, String date) {
        return new SimpleDateFormat(pattern).format(toCalendar(date).getTime());
    }

    private static Calendar today() {
        Calendar calendar = Calendar.getInstance();
        // Only the hour is set, so minutes and seconds keep the current time. The difference stays
        // under an hour, and getDateOffset's rounding absorbs it.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar;
    }

    private static String getCanonical(Calendar calendar, int offset) {
        // Calendar carries into month and year, so day 1 with an offset of -1 gives the last day
        // of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return getCanonical(calendar.getTime());
    }

    /**
     * Noon of the given canonical date; a date that can't be read throws IllegalArgumentException.
     */
    private static Calendar toCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        try {
            // The parse is lenient by default, so a month of 13 rolls into the next year instead
            // of throwing. Only text that cannot be read at all reaches the catch.
            calendar.setTime(new SimpleDateFormat(CANONICAL).parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a canonical date: " + date, e);
        }
        // Noon, so adding days or comparing with today() is not moved onto another day by an
        // hour's daylight saving shift.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        return calendar;
    }
}
