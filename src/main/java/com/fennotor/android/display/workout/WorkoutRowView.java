/*
 * Builds one detail row from a workout descriptor: it inflates the item layout into itself, shows
 * the descriptor's description and icon, and tints the description, the value text and the icon
 * with the descriptor's color. Callers fill in the value text afterwards through setValue.
 */
package com.fennotor.android.display.workout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.R;

public class WorkoutRowView extends LinearLayout {

	private ImageView imageView = null;
	
	/**
	 * Tint color kept so onWindowVisibilityChanged can reapply it.
	 */
	private int imageColor = 0;
	
	private TextView valueTextView = null;
	
	public WorkoutRowView(Context context, WorkoutViewDescriptor desc, WorkoutData data,
			WorkoutData.WorkoutValues valueName) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this row as root attaches the layout's views to it, so the findViewById
		// calls below find them.
		inflater.inflate(R.layout.workout_detail_list_item, this);
		
		imageColor = context.getResources().getColor(desc.getColorResourceId());
		
		TextView v = (TextView) findViewById(R.id.item_description);
		v.setText(desc.getDescriptionResourceId());
		v.setTextColor(imageColor);
		
		
		valueTextView = (TextView) findViewById(R.id.item_value);
		valueTextView.setTextColor(imageColor);
		
		imageView = (ImageView) findViewById(R.id.item_icon);
		imageView.setImageResource(desc.getIconResourceId());
		imageColor = context.getResources().getColor(desc.getColorResourceId());
		imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
	}
	
	public void setValue(String value) {
		valueTextView.setText(value);
	}
	
	/**
	 * Replaces only the description text; the color set in the constructor stays.
	 */
	public void setDescriptionResource(int resourceId) {
		TextView v = (TextView) findViewById(R.id.item_description);
		v.setText(resourceId);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE && imageView != null) {
			//Reapply the icon tint and clear the background when the window becomes visible
			imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
			setBackgroundColor(0);
		}
	}
	
}
