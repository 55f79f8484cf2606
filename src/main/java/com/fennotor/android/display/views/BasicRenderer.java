/*
 * Supplies default graph rendering. Values are drawn as Numbers with one white paint, the Y ticks
 * are fixed, and the X ticks run one per integer with labels only on even numbers. getRanges
 * computes a min/max span that always includes zero.
 */
package com.fennotor.android.display.views;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Basic draw methods that assist in drawing a graph
 */
public abstract class BasicRenderer implements GraphViewRenderer {
    private Paint basicPaint = null;

    public BasicRenderer() {
        basicPaint = new Paint();
        basicPaint.setColor(Color.WHITE);
    }

    @Override
    public Number getRenderValue(Object value) {
        // Any value that is not a Number throws ClassCastException here, and getRanges calls this
        // for every value.
        return (Number)value; // values are expected to be numbers already
    }

    @Override
    public Paint getValuePaint(Object value) {
        return basicPaint;
    }

    @Override
    public String getYAxisTickMarkLabel(Number tickValue) {
        return String.format("%.0f", tickValue.floatValue());
    }

    @Override
    public List<Number> getYAxisTickMarkValues(float minYValue, float maxYValue) {
        ArrayList<Number> tics = new ArrayList<Number>();
        // Fixed ticks at 3 and 6, whatever min and max are passed in.
        tics.add(3f);
        tics.add(6f);
        return tics;
    }

    @Override
    public List<Number> getXAxisTickMarkValues(int minXValue, int maxXValue) {
        ArrayList<Number> tics = new ArrayList<Number>();
        for(float i = minXValue; i <= maxXValue; i++) {
            tics.add(i);
        }
        return tics;
    }

    @Override
    public String getXAxisTickMarkLabel(Number tickValue) {
        int number = tickValue.intValue();
        // Odd values get no label, and 6 becomes "6am".
        if((number % 2) != 0)return null;      
        return Integer.toString(number) + "am";
    }

    @Override
    public Number getBottomValue(Object value) {
        return 0;
    }

    @Override
    public Number[] getRanges(Collection<?> values) {
        // Starting both bounds at zero keeps zero in the range: {3, 8} gives [0, 8], {-2, 5} gives
        // [-2, 5], and an empty collection gives [0, 0].
        Number minValue = 0, maxValue = 0;  //typically leave these at zero
        for(Object value : values) {
            Number number = getRenderValue(value);
            if(number.doubleValue() < minValue.doubleValue()) {
                minValue = number;
            }

            if(number.doubleValue() > maxValue.doubleValue()) {
                maxValue = number;
            }

        }
        Number ranges[] = new Number[2];
        ranges[0] = minValue;
        ranges[1] = maxValue;
        return ranges;
    }
}
