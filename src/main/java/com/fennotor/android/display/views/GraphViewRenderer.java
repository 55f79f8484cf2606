/*
 * Declares the hooks a renderer supplies for a graph: labels and values for tick marks on each
 * axis, the ranges of a value collection, and the drawn value, base value and paint for each
 * plotted item.
 */
package com.fennotor.android.display.views;

import android.graphics.Paint;

import java.util.Collection;
import java.util.List;

/**
 * <p>This interface allows clients to customize the rendering of the GraphView class.
 */
public interface GraphViewRenderer {
  public String getYAxisTickMarkLabel(Number tick);
  public String getXAxisTickMarkLabel(Number tick);
  public List<Number> getYAxisTickMarkValues(float viewHeight, float maxY);
  public List<Number> getXAxisTickMarkValues(int viewWidth, int itemCount);
  public Number[] getRanges(Collection<?> values);
  public Number getRenderValue(Object value);
  public Paint getValuePaint(Object value);
  public Number getBottomValue(Object value);
}
