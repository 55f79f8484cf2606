package com.fennotor.android.display;

/**
 * This class is used to singleton classes that helps keep the format of the
 * number displays consistent. When it becomes necessary to adjust the display
 * of the number, only need to modify the format method in this class. The
 * various dataListeners for displaying numbers should not do their own
 * formatting to force consistency across the application.
 */
public class DisplayFormat {

    private static DisplayFormat displayFormat = new DisplayFormat();

    /**
     * Inner-class instance; it needs an enclosing DisplayFormat, hence displayFormat.new.
     */
    private static DisplayFormat timeFormat = displayFormat.new TimeFormat();

    private DisplayFormat(){
    }

    public static DisplayFormat getTimeFormat() {

        return timeFormat;
    }

    public static DisplayFormat getDisplayFormat() {

        return displayFormat;
    }

    /**
     * Drops the sign and rounds to the nearest whole number, so -3.6 prints as "4".
     */
    public String format(double number) {
        return Long.toString(Math.round(Math.abs(number)));
    }

    private class TimeFormat extends DisplayFormat {

        /**
         * Treats the value as minutes and renders hh:mm, so 135.9 gives "02:15". Fractions are
         * truncated, not rounded, and hours are not capped at 24.
         */
        public String format(double value) {
            int minutes = (int)value % 60;
            int hours = (int)value / 60;

            StringBuffer buffer = new StringBuffer();
            buffer.append(hours < 10 ? "0" : "").append(Integer.toString(hours)).append(":");
            buffer.append(minutes < 10 ? "0" : "").append(Integer.toString(minutes));

            return buffer.toString();
        }
    }

}
