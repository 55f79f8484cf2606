/*
 * Builds one row of the workout summary list by inflating the row layout and filling it with a
 * preformatted value, the descriptor's summary label and its icon. The descriptor is kept so
 * callers can read it back, and a select color is stored alongside it.
 */
package com.fennotor.android.display.workout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.R;

public class WorkoutSummaryRowView extends LinearLayout
{

    private View rootView = null;
    private WorkoutViewDescriptor descriptor = null;
    private ImageView imageView = null;
    /**
     * Loaded from list_select_color in the constructor; only its getter and setter use it.
     */
    private int selectColor = 0;

    /**
     * Each time the window becomes visible the icon is retinted with the workout foreground color
     * and the row background reset to transparent; the null check covers calls before the
     * constructor has found the icon.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE && imageView != null)
        {
            imageView.setColorFilter(getResources().getColor(R.color.workout_foreground), PorterDuff.Mode.SRC_ATOP);
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public WorkoutSummaryRowView(Context context, WorkoutViewDescriptor descriptor, String total)
    {
        super(context);

        this.descriptor = descriptor;

        // set the select color
        setSelectColor(getResources().getColor(R.color.list_select_color));

        // inflate the layout
        rootView = ((LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(
                R.layout.workout_summary_row, null);
        // Added as this row's only child, so the findViewById lookups below search inside the
        // inflated layout.
        this.addView(rootView);

        TextView totalView = (TextView) findViewById(R.id.workoutTotalView);
        totalView.setText(total);

        TextView descriptionView = (TextView) findViewById(R.id.workoutDescriptionTextView);
        descriptionView.setText(descriptor.getSummaryLabel());

        imageView = (ImageView) findViewById(R.id.workoutImageView);
        imageView.setDrawingCacheEnabled(false);
        imageView.setImageResource(descriptor.getIconResourceId());
    }

    public WorkoutViewDescriptor getWorkoutViewDescriptor()
    {
        return descriptor;
    }

    public int getSelectColor()
    {
        return selectColor;
    }

    public void setSelectColor(int selectColor)
    {
        this.selectColor = selectColor;

    }

}
