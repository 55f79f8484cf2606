package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>This view fills the background of a GridView so that row boundaries are
 * drawn even if there are not enough elements in the GridView to display
 * these boundaries.
 */
public class ListFiller extends View {

  private int rowHeight = 0;

  public ListFiller(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ListFiller(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ListFiller(Context context) {
    super(context);
  }

  /** {@inheritDoc} */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint mPaint = new Paint();
    // Semi-transparent black lines, so the rows underneath stay visible.
    mPaint.setARGB(0x88, 0x00, 0x00, 0x00);
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setStrokeWidth(0.5f);

    int width = this.getWidth();
    int height = this.getHeight();
    int y = 0;
    int rowHeight = getRowHeight();
    // A zero or negative row height would never advance y, so nothing is drawn until a height is
    // set.
    if (rowHeight > 0) {
      while (y < height) {
        // The first line is at y = 0, then one every rowHeight pixels, for example 0, 40 and 80
        // for a height of 100 and rows of 40.
        canvas.drawLine(0, y, width, y, mPaint);
        y += rowHeight;
      }
    }
  }

  /**
   * Returns the height of a row in the GridView.
   *
   * @return The height of a row in pixels.
   */
  public int getRowHeight() {
    return rowHeight;
  }

  /**
   * Configures the height of a row to the value provided.
   *
   * @param rowHeightPixels The height of a row in pixels.
   */
  public void setRowHeight(int rowHeightPixels) {
    this.rowHeight = rowHeightPixels;
  }
}
