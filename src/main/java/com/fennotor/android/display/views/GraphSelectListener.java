/*
 * Receives a graph's selected index range with its end values, or the clearing of that range.
 */
package com.fennotor.android.display.views;

public interface GraphSelectListener {

    void onRangeSelect(GraphView graph, int startIndex, Object startValue, int endIndex,
            Object endValue);

    void onClearSelection(GraphView graph);
}
