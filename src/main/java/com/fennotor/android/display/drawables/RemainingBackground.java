/*
 * Drawable for a left-edge strip: a 90-pixel shaded fill starting two pixels in, a faint white
 * line on the left edge and a black line just inside it. As with the other backgrounds, the paints
 * are created in onBoundsChange and must exist before draw runs.
 */
package com.fennotor.android.display.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RemainingBackground extends Drawable {

	/**
	 * Translucent black with alpha 0x22 fading to fully transparent, the fade ending at 25% of the
	 * gradient's span.
	 */
	private static final int[] backgroundColors = { 0x22000000, 0 };
	private static final float[] backgroundPositions = { 0.0f, 0.25f };
	
	private Paint backgroundPaint = null;
	private Paint borderPaint = null;
	private Paint blackPaint = null;
	
	int alpha = 0;

	@Override
	public void draw(Canvas canvas) {
		// The fill width is fixed at 90 pixels, from left+2 to left+92, rather than taken from
		// bounds.right; the two lines at left and left+1 sit just beside it.
		Rect bounds = getBounds();
		// main background
		canvas.drawRect(bounds.left + 2, bounds.top, bounds.left + 92, bounds.bottom, backgroundPaint);
		// left border
		canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderPaint);
		// left border shadow
		canvas.drawLine(bounds.left + 1, bounds.top, bounds.left + 1, bounds.bottom, blackPaint);
	}

	@Override
	public int getOpacity() {
		return -3;
	}

	@Override
	public void setAlpha(int _alpha) {
		alpha = _alpha;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// not applicable
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// The gradient runs along x from 0 to 90 in canvas coordinates, not offset by bounds.left.
		// With stops at 0 and 0.25 the shade fades out by x 22.5, and CLAMP keeps it transparent
		// beyond.
		Shader shader = new LinearGradient(0, 0, 90, 0, backgroundColors, backgroundPositions, Shader.TileMode.CLAMP);
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setShader(shader);
		
		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		// White at low alpha; with STROKE and no stroke width set, the line is drawn as a
		// hairline.
		borderPaint.setColor(0x19FFFFFF);
		
		blackPaint = new Paint();
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setColor(Color.BLACK);
	}

}
