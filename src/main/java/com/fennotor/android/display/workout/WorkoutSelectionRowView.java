/*
 * Shows one workout descriptor's title, description and icon in a row inflated from a layout, and
 * tints the icon whenever the window becomes visible. While the row is pressed its background
 * takes the selection color. The color clears on release or cancel. The touch listener never
 * consumes events, so the owner's click listener still fires.
 */
package com.fennotor.android.display.workout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.R;

public class WorkoutSelectionRowView extends LinearLayout implements View.OnTouchListener
{
     
    /**
     * Returned to the click handler so it knows which workout the row stands for.
     */
    private WorkoutViewDescriptor descriptor = null;
    private ImageView imageView = null;
    /**
     * Resolved once in the constructor from the list selection color and reused on every press.
     */
    private int selectColor = 0;
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
    	super.onWindowVisibilityChanged(visibility);
    	// Reapplying the tint and clearing the background on each return to visibility resets a
    	// highlight left over from a press.
    	if (visibility == View.VISIBLE)
    	{
	    	if (imageView != null)
	    	{
	    		imageView.setColorFilter(getResources().getColor(R.color.workout_foreground), PorterDuff.Mode.SRC_ATOP);
	    		setBackgroundColor(Color.TRANSPARENT);
	    	}
    	}
    }
    
    public WorkoutSelectionRowView(Context context, WorkoutViewDescriptor descriptor)
    {
        super(context);
        setOnTouchListener(this);
        this.descriptor = descriptor;
        
        selectColor = getResources().getColor(R.color.list_select_color);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added, so this layout becomes the row's only child.
        View rootView = inflater.inflate(R.layout.workout_selection_row, null);
        addView(rootView);
        
        TextView nameView = (TextView) findViewById(R.id.workoutNameTextView);
        nameView.setText(descriptor.getTitleResourceId());
        
        TextView descriptionView = (TextView) findViewById(R.id.workoutDescriptionTextView);
        descriptionView.setText(descriptor.getDescriptionResourceId());
        
        imageView = (ImageView) findViewById(R.id.workoutImageView);
        imageView.setDrawingCacheEnabled(false);
        imageView.setImageResource(descriptor.getIconResourceId());
    }
    
    public WorkoutViewDescriptor getWorkoutViewDescriptor()
    {
    	return descriptor;
    }

	/**
	 * Returning false leaves the event unconsumed, so normal click handling still runs after the
	 * highlight changes.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundColor(selectColor);
				
				break;
				
			// Cancel and up both restore the transparent background, so an aborted or completed
			// press leaves no highlight.
			case MotionEvent.ACTION_CANCEL:
				view.setBackgroundColor(Color.TRANSPARENT);
				break;
				
			case MotionEvent.ACTION_UP:
				view.setBackgroundColor(Color.TRANSPARENT);
				break;
		}
		return false;
	}
}
