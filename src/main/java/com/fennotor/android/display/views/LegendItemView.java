package com.fennotor.android.display.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennotor.android.display.R;

/**
 * The LegendItemView is a View implementation that has a definable color, label, and value.
 */
public class LegendItemView extends RelativeLayout {
  private View color;
  private TextView label;
  private TextView value;
  private View rootView;

  /**
   * Constructs the LegendItemView.
   */
  public LegendItemView(Context context) {
    this(context, null);
  }

  /**
   * Constructs the LegendItemView.
   */
  public LegendItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService
                              (Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with no parent drops the layout params of the root, so it is sized by this
    // RelativeLayout's defaults.
    rootView = inflater.inflate(R.layout.legend_item, null);
    this.addView(rootView);
    color = rootView.findViewById(R.id.legendColor);
    label = (TextView) rootView.findViewById(R.id.textLabel);
    value = (TextView) rootView.findViewById(R.id.textValue);
  }

  /**
   * Sets the label for the legend item.
   */
  public void setLabel(String text) {
    label.setText(text);
  }

  /**
   * Sets the value for the legend item.
   */
  public void setValue(String value) {
    this.value.setText(value);
  }

  /**
   * Sets the color for the label.
   */
  public void setColor(int color) {
    this.color.setBackgroundColor(color);
  }

  /**
   * Hides the color in the LegendItemView.
   */
  public void hideColor() {
    color.setVisibility(View.GONE);
    // Removing the padding lets the label sit flush once the color swatch is gone.
    label.setPadding(0, 0, 0, 0);
  }
}
