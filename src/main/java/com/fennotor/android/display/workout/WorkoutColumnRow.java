/*
 * A horizontal row view that shows one workout value with an icon, a short description and a value
 * label, all tinted with the descriptor's color. The constructor inflates the column layout into
 * the row itself and styles it from the descriptor. Callers then push formatted text through
 * setValue. Each time the window becomes visible again, the icon tint is reapplied and the
 * background is cleared.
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

public class WorkoutColumnRow extends LinearLayout {

  private ImageView imageView = null;
  private int imageColor = 0;
  private TextView valueTextView = null;

  public WorkoutColumnRow(Context context, WorkoutViewDescriptor desc, WorkoutData data, WorkoutData.WorkoutValues valueName) {
    super(context);

    LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing this as the root attaches the inflated children directly to the row, which is why
    // the findViewById calls below can find them.
    li.inflate(R.layout.workout_detail_list_column, this);

    imageColor = context.getResources().getColor(desc.getColorResourceId());
    TextView v = (TextView)this.findViewById(R.id.item_description);
    v.setText(desc.getShortDescriptionResourceId());
    v.setTextColor(imageColor);

    valueTextView = (TextView)this.findViewById(R.id.item_value);
    valueTextView.setTextColor(imageColor);

    imageView = (ImageView)this.findViewById(R.id.item_icon);
    imageView.setImageResource(desc.getIconResourceId());
    imageColor = context.getResources().getColor(desc.getColorResourceId());
    // SRC_ATOP paints the color only over the icon's drawn pixels, so its transparent areas stay
    // transparent.
    imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
  }
  
  public void setValue(String value) {
    // Only the value label changes; the description, colors and icon stay as the constructor set
    // them.
    valueTextView.setText(value);
  }
  
  public void setDescriptionResource(int resourceId) {
    TextView v = (TextView)this.findViewById(R.id.item_description);
    v.setText(resourceId);    
  }
  
  @Override
  protected void onWindowVisibilityChanged (int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Reapplies the stored tint and clears the background whenever the window is shown again, so
    // the icon keeps the descriptor's color after being hidden.
    if (visibility == View.VISIBLE && imageView != null) {
      imageView.setColorFilter(imageColor, PorterDuff.Mode.SRC_ATOP);
      this.setBackgroundColor(0);
    }
  }
  
  @Override
  public void setGravity(int gravity) {
     super.setGravity(gravity);
  }
  
  @Override
  public void setWeightSum(float weight) {
    super.setWeightSum(weight);
  }
}
