/*
 * Draws a pie chart from a list of weighted, coloured slices, or a grey disc with a "no data"
 * caption when there is nothing to show. Changes to the slices or the view size only call
 * setDirty; the work is deferred to onDraw, which runs preRender once per dirty cycle. preRender
 * turns each slice's value into its share of 360 degrees. onDraw then lays the wedges end to end
 * inside a square centred in the view. A total that is zero, NaN or infinite empties the slice
 * list, so that draw falls through to the "no data" picture.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.fennotor.android.display.R;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PieView extends View{

  private static final Logger logger = Logger.getInstance(PieView.class);
  private List<PieSlice> slices;
  /**
   * Starts true so the first draw computes the slice angles before any wedge is painted.
   */
  private boolean dirty = true;
  /**
   * Set only in onSizeChanged, so drawing relies on a size change having happened first.
   */
  private RectF pieRect;
  private Paint emptyPiePaint;
  private Paint emptyTextPaint;
  private Paint sliceSeparatorPaint;
  private String emptyText;

  public PieView(Context context) {
    super(context);
    slices = new ArrayList<PieSlice>();
    init();
  }

  public PieView(Context context, AttributeSet attrs) {
    super(context, attrs);
    slices = new ArrayList<PieSlice>();
    init();
  }

  public PieView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    slices = new ArrayList<PieSlice>();
    init();
  }

  private void init() {
    emptyPiePaint = new Paint();
    emptyPiePaint.setARGB(255, 60, 60, 60);

    emptyTextPaint = new Paint();
    emptyTextPaint.setARGB(255, 255, 255, 255);

    sliceSeparatorPaint = new Paint();
    sliceSeparatorPaint.setStyle( Paint.Style.STROKE);
    sliceSeparatorPaint.setColor( Color.BLACK);

    emptyText = this.getResources().getString(R.string.chart_no_data);
  }

  /**
   * Clears nothing itself; it only marks the angles stale and requests a redraw, so preRender does
   * the recomputation on the next onDraw.
   */
  protected void setDirty(){
    this.dirty = true;
    this.invalidate();
  }

  public void addPieSlice(PieSlice slice){
    this.slices.add(slice);
    setDirty();
  }

  /**
   * The given list is kept as-is, not copied; null becomes an empty list, which draws the "no
   * data" disc.
   */
  public void setPieSlices(List<PieSlice> slices){
    if(slices == null) {
      this.slices = new ArrayList<PieSlice>();
    } else {
      this.slices = slices;
    }
    setDirty();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float width = this.getWidth();
    float height = this.getHeight();
    if (dirty) {
      preRender();
    }

    if (slices != null && slices.size() > 0) {
      float curAngle = 0;
      // start painting at 3 o'clock position.
      for (PieSlice slice : slices) {
        if (slice.getPaint() != null) {
          // Zero-degree slices are skipped entirely, so they draw nothing and do not move the
          // start angle of the next wedge.
          if(slice.sliceDegree != 0){
            canvas.drawArc(pieRect, curAngle, slice.sliceDegree, true, slice.getPaint());
            // The same wedge is drawn a second time with the black stroke paint to outline it, and
            // the angles advance clockwise.
            canvas.drawArc(pieRect, curAngle, slice.sliceDegree, true, sliceSeparatorPaint);
            curAngle += slice.sliceDegree;
          }
        }
      }
    }
    else{ //draw empty pie chart
      canvas.drawOval(pieRect, emptyPiePaint);
      Rect bounds = new Rect();
      emptyTextPaint.getTextBounds(emptyText, 0, emptyText.length(), bounds);

      // Centres the caption using its measured bounds, for example a 200 px wide view and 80 px
      // wide text start at x = 100 - 40 = 60.
      canvas.drawText(emptyText,
                      width/2 - bounds.right/2,
                      height/2 - bounds.bottom/2,
                      emptyTextPaint);
    }
    logger.d("done drawing pie");
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Fits the largest square in the view, for example w=400 and h=300 give size 300, left 50 and
    // top 0, so the rect is (50, 0, 350, 300).
    float size = Math.min(w, h);
    float left = (w - size)/2;
    float top = (h - size)/2;
    pieRect = new RectF(left, top, left + size, top + size);
    setDirty();
  }

  private void preRender() {
    if (dirty) {
      //calculate total pie
      float total = 0;
      for (PieSlice slice : slices) {
        total += slice.getValue();
      }

      if(Float.isInfinite(total) || Float.isNaN(total) || total == 0){
        if(slices.size() > 0){
          logger.w("The combined total of all the slices should be non-zero. " +
                  "However, it is zero so a 'no-data' pie chart will be rendered as a result");
          // Swaps in an empty list; the loop below then does nothing, so the same onDraw takes the
          // empty-pie branch.
          setPieSlices(null);
        } else {
          logger.d("total pie: " + total);
        }
      }
      else{
        logger.d("total pie: " + total);
      }

      for (PieSlice slice : slices) {
        if (total != 0) {
          // Each slice gets its proportion of the full circle, for example values 1 and 3 give a
          // total of 4 and angles of 90 and 270 degrees.
          slice.sliceDegree = (slice.getValue() / total) * 360;
        } else {
          slice.sliceDegree = 0;
        }
        if (slice.getPaint() != null) {
          slice.getPaint().setAntiAlias(true);
        }
      }
      emptyTextPaint.setAntiAlias(true);
      emptyPiePaint.setAntiAlias(true);
      sliceSeparatorPaint.setAntiAlias(true);

      // Cleared last, which also cancels the dirty flag set by setPieSlices(null) above, so the
      // empty state is not recomputed.
      dirty = false;
    }
  }

  /**
   * Holds one slice's paint and value; sliceDegree is written only by the enclosing view's
   * preRender.
   */
  public static class PieSlice {
    private Paint paint = null;
    private Float value = null;
    /**
     * the sliceDegree is for the sake of performance so that once the slice degree
     * is calculate, you don't need to calculate again
     */
    private float sliceDegree = 0;

    /**
     * Builds its own FILL_AND_STROKE paint, so the wedge covers its full area in the given colour.
     */
    public PieSlice(int color, float value) {
      this.paint = new Paint();
      this.paint.setColor(color);
      this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
      this.value = value;
    }

    public PieSlice(Paint paint, float value) {
      this.paint = paint;
      this.value = value;
    }

    public Paint getPaint() {
      return paint;
    }

    public void setPaint(Paint paint) {
      this.paint = paint;
    }

    public float getValue() {
      return value;
    }

    public void setValue(float value) {
      this.value = value;
    }
  }
}
