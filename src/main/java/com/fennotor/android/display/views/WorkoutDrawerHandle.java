package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the drawer tab: a rounded tab over the middle third of the width, a bottom rule across the
 * full width, and an arrow that points up when closed and down when open.
 */
public class WorkoutDrawerHandle extends View {

    private Paint outlinePaint = null;

    private Paint tabFillPaint = null;

    private Paint arrowPaint = null;

    private Paint arrowOutlinePaint = null;

    /**
     * Set by WorkoutDrawer; false makes onDraw rotate the arrow 180 degrees.
     */
    private boolean drawClosed = false;

    public WorkoutDrawerHandle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public WorkoutDrawerHandle(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public WorkoutDrawerHandle(Context context) {
        super(context);
        init();
    }

    public void init() {
        // Plain View skips onDraw by default; without this nothing would be painted.
        setWillNotDraw(false);

        outlinePaint = new Paint();
        outlinePaint.setColor(0xff8C8C8C);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setAntiAlias(true);

        tabFillPaint = new Paint();
        tabFillPaint.setAntiAlias(true);
        tabFillPaint.setColor(0xee424242);
        tabFillPaint.setStyle(Paint.Style.FILL);

        arrowPaint = new Paint();
        arrowPaint.setColor(0x66000000);
        arrowPaint.setStyle(Paint.Style.FILL);

        arrowOutlinePaint = new Paint(outlinePaint);
        // The outline copies the grey stroke but uses the arrow fill's alpha, so both fade alike.
        arrowOutlinePaint.setAlpha(arrowPaint.getAlpha());
    }


    @Override
    protected void onDraw(Canvas canvas) {

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // The handle spans the middle third of the width.
        int leftMeasure  =  ((int)(w * 0.33f));
        // Example: w = 300 gives a tab from x 99 to x 198.
        int rightMeasure = ((int)(w * 0.66f));
        // Must match the 30px arc boxes below (twice the radius), or the arcs won't meet the
        // straight edges.
        int cornerRadius = 15;

        // Clip to the rounded handle plus the thin bar along the bottom so the fill
        // doesn't render outside the rounded corners.
        Path clip = new Path();
        clip.addRoundRect(new RectF(leftMeasure,0,rightMeasure,h),cornerRadius, cornerRadius, Path.Direction.CW);
        clip.addRect(leftMeasure, cornerRadius,rightMeasure, h, Path.Direction.CW );
        // The 6px strip at the bottom keeps the full-width bottom line inside the clip.
        clip.addRect(0, h-6, w, h, Path.Direction.CW);

        // Set the path to clip any draw commands that follow (needs to be called outside of all save/restore calls).
        canvas.clipPath(clip);

        // Fill the handle in; we can't use drawRoundRect because of the clipping path.
        canvas.drawRect(new RectF(leftMeasure, 0, rightMeasure, h), tabFillPaint);

        // Full lines to the left and right from the clipped rect for the "closed" cases.
        canvas.drawLine(0, h, leftMeasure, h, outlinePaint);
        canvas.drawLine(leftMeasure, h, leftMeasure, cornerRadius, outlinePaint);
        canvas.drawLine(leftMeasure + cornerRadius, 0, rightMeasure - cornerRadius, 0, outlinePaint);
        // Inset by one pixel so the right edge falls inside the clip rather than on its boundary.
        canvas.drawLine(rightMeasure -1, cornerRadius, rightMeasure - 1, h, outlinePaint);
        canvas.drawLine(rightMeasure , h, w, h, outlinePaint);

        // Line left and right on the sides of the clipped rect to get the rounded corners.
            canvas.drawArc(new RectF(leftMeasure, 1, leftMeasure + 30, 30), 180, 90, false, outlinePaint);
        canvas.drawArc(new RectF(rightMeasure - 30, 1, rightMeasure - 1, 30), 270, 90 , false, outlinePaint);

        // Draw the triangle arrow in the center of the handle.
        Path arrow = new Path();
        // The arrow spans the middle half of the tab, from a third to two thirds of the height.
        arrow.moveTo(leftMeasure + ((rightMeasure - leftMeasure) * 0.25f), h * 0.66f);
        arrow.lineTo(leftMeasure + ((rightMeasure - leftMeasure) * 0.5f), h * 0.33f);
        arrow.lineTo(leftMeasure + ((rightMeasure - leftMeasure) * 0.75f), h * 0.66f);

        // When the drawer is open the arrow is inverted by rotating the canvas 180 degrees
        // around the arrow's center; the rotation is undone with canvas.restore() afterwards.
        if(!drawClosed){
            canvas.save();
            // Rotating about the arrow's center (half the tab, h/2) flips it in place instead of
            // moving it.
            canvas.rotate(180, leftMeasure + ((rightMeasure - leftMeasure) * 0.5f),  h * 0.5f);
        }

        // Draw the filled arrow.
        canvas.drawPath(arrow, arrowPaint);

        // Draw the outline for the arrow.
        canvas.drawLine(leftMeasure + Math.round(((rightMeasure - leftMeasure) * .25)), Math.round(h * 0.66),
                leftMeasure + Math.round(((rightMeasure - leftMeasure) * .50)), Math.round(h * 0.33), arrowOutlinePaint);

        // And reverse the inversion if we inverted before.
        if(!drawClosed){
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


    }



    public boolean isClosed() {
        return drawClosed;
    }

    public void setClosed(boolean drawClosed) {
        this.drawClosed = drawClosed;
        // Forces a redraw so the arrow flips at once.
        invalidate();
    }


}
