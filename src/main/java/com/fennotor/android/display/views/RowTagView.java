/*
 * Decorates a row: a translucent white line down the right edge and one near the top, then a
 * shading gradient over the whole area. The shading stays clear for most of the diagonal and
 * darkens only toward the bottom-right corner.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class RowTagView extends View {

  private static final int[] shade_colors = { 0x00000000, 0x00000000, 0x50000000 };
  /**
   * Paired index by index with shade_colors, so the shading stays transparent from 0 to 0.75 of
   * the diagonal and then ramps up to partly opaque black at the end.
   */
  private static final float[] shade_positions = { 0, 0.75f, 1 };

  public RowTagView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public RowTagView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public RowTagView(Context context) {
    super(context);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint mPaint = new Paint();
    mPaint.setARGB(0x88, 0xff, 0xff, 0xff);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setStrokeWidth(0.5f);

    int width = this.getWidth();
    int height = this.getHeight();
    // Right Side
    canvas.drawLine(width - 0.5f, 0, width - 0.5f, height, mPaint);
    //Top
    canvas.drawLine(0.5f, 0, width, 0.5f, mPaint);
    // Shade
    Paint shadePaint = new Paint();
    // The gradient runs along the diagonal from the top-left corner to the bottom-right corner,
    // and CLAMP holds the end colours past either end.
    LinearGradient hGradient = new LinearGradient(
            0, 0, width, height,
            shade_colors,
            shade_positions,
            Shader.TileMode.CLAMP);
    shadePaint.setShader(hGradient);
    canvas.drawRect(0, 0, width, height, shadePaint);
  }

}
