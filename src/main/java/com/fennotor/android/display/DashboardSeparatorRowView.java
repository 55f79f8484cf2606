package com.fennotor.android.display;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fennotor.android.util.DisplayUtils;

/**
 * A thin full-width line between rows of the dashboard and of the lists built like it.
 */
public class DashboardSeparatorRowView extends View {

    /**
     * Converted to pixels once, in the constructor.
     */
    private static final int HEIGHT_DIP = 1;

    public DashboardSeparatorRowView(Context context) {
        super(context);
        // Plain ViewGroup params, so any parent converts them to its own kind when the row is
        // added.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dipToPixels(getResources(), HEIGHT_DIP)));
        // Uses the same colour resource for every separator.
        setBackgroundColor(getResources().getColor(R.color.mild_foreground_color));
    }
}
