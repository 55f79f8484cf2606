/*
 * Draws a horizontal battery outline with a nub on its right end, plus a fill bar whose length
 * follows a percentage. The colors, outline height and thresholds come from the BatteryView
 * styleable in init. The int setFillPercent also picks the fill color from the critical and
 * partial thresholds, while the float version changes only the length. onDraw centers the battery
 * vertically, and onMeasure takes the full sizes offered.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fennotor.android.display.R;
import com.fennotor.android.utils.Logger;

public class BatteryView extends View {
  private static final Logger logger = Logger.getInstance(View.class);

  private Paint outlinePaint = new Paint();
  private Paint fillPaint = new Paint();

  private float fillPercent = 0.75f;
  private int givenHeight = 15;

  private int batteryColor = 0xFFFF0000;
  private int fullColor = 0xFFFF0000;
  private int partialColor = 0xFFFF0000;
  private int criticalColor = 0xFFFF0000;
  private int criticalValue = 21;
  private int partialValue = 50;

  public BatteryView(Context context, AttributeSet attrs) {
    super(context, attrs);

    init(attrs);

    // attrs is read directly here, so this constructor needs a non-null AttributeSet; each
    // attribute is logged at info level.
    final int attrCount = attrs.getAttributeCount();
    for ( int i=0; i<attrCount; i++ ) {
      final String name = attrs.getAttributeName(i);
      final String value = attrs.getAttributeValue(i);
      logger.i("Attribute: " + name + " = " + value);
    }

    outlinePaint.setColor(batteryColor);
    outlinePaint.setStyle(Paint.Style.STROKE);

    fillPaint.setColor(fullColor);
    fillPaint.setStyle(Paint.Style.FILL);
  }

  private void init(AttributeSet attrs) {

    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BatteryView);

    // Indices into the BatteryView styleable
    givenHeight = a.getInt(0, givenHeight);
    // The colors fall back in a chain: an unset full color uses the battery color, an unset
    // partial color uses the full color, and an unset critical color uses the partial color.
    batteryColor = a.getColor(1, batteryColor);
    fullColor = a.getColor(2, batteryColor);
    partialColor = a.getColor(3, fullColor);
    criticalColor = a.getColor(5, partialColor);
    criticalValue = a.getInteger(6, criticalValue);
    partialValue = a.getInteger(4, partialValue);

    a.recycle();
  }

  public void setFillPercent(float newPercent) {
    if ( newPercent < 0 && newPercent > 1.0 ) {
      throw new IllegalArgumentException("Invalid value of " + newPercent + ".  Must be between 0 and 1.0 (inclusive)");
    }
    fillPercent = newPercent;
    invalidate();
  }

  public void setFillPercent(int newPercent) {
    if ( newPercent < 0 && newPercent > 100 ) {
      throw new IllegalArgumentException("Invalid value of " + newPercent + ".  Must be between 0 and 100 (inclusive)");
    }
    fillPercent = newPercent / 100f;
    // With the defaults 21 and 50, a value of 21 is critical, 22 to 50 is partial and 51 or more
    // is full, since both bounds are inclusive.
    if(newPercent <= criticalValue) {
        fillPaint.setColor(criticalColor);
    }
    else if( newPercent <= partialValue ) {
        fillPaint.setColor(partialColor);
    }
    else {
        fillPaint.setColor(fullColor);
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // One pixel is taken off each size so the right and bottom strokes land inside the view. For a
    // 101 by 40 view with givenHeight 15 this gives height 39, heightOffset 12, a nub from 17 to
    // 22, and mainLength 100 - 5 = 95.
    final int width = getWidth() - 1;
    final int height = getHeight() - 1;
    final int batteryHeight = Math.min(height, givenHeight);
    final int heightOffset = (height - batteryHeight)/2;
    final int nubStartY = heightOffset + Math.round(batteryHeight*0.33f);
    final int nubEndY = heightOffset + Math.round(batteryHeight*0.66f);
    final int mainLength = width - Math.round(batteryHeight*0.33f);

    // -->
    canvas.drawLine(0, heightOffset, mainLength, heightOffset, outlinePaint);
    // v
    canvas.drawLine(mainLength, heightOffset, mainLength, nubStartY, outlinePaint);
    // -->
    canvas.drawLine(mainLength, nubStartY, width, nubStartY, outlinePaint);
    // |
    canvas.drawLine(width, nubStartY, width, nubEndY, outlinePaint);
    // <--
    canvas.drawLine(width, nubEndY, mainLength, nubEndY, outlinePaint);
    // v
    canvas.drawLine(mainLength, nubEndY, mainLength, height-heightOffset, outlinePaint);
    // <--
    canvas.drawLine(mainLength, height-heightOffset, 0, height - heightOffset, outlinePaint);
    // ^
    canvas.drawLine(0, height-heightOffset, 0, heightOffset, outlinePaint);

    // Draw fill
    canvas.drawRect(2, heightOffset+2, (fillPercent*(mainLength-1)), height-1-heightOffset, fillPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Ignores the measure mode and uses the spec sizes directly, so the view fills whatever space
    // its parent offers.
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    setMeasuredDimension(width, height);
  }
}
