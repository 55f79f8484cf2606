/*
 * Builds its two paints from the bounds in onBoundsChange and reads them in draw, so draw must
 * come after the bounds are set; until then both paints are null. The paint setup and drawing
 * steps match GrayBackground line for line.
 */
package com.fennotor.android.display.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 
 * This Drawable implementation paints a vertical gradient background with a thin gray band at the top.
 *
 */
public class WorkoutStatusDrawable extends Drawable {

	/**
	 * Vertical stops: 0xFF282828 at top and bottom, 0xFF343434 from 25% to 60% of the height.
	 * Example: 200 pixels tall gives the lighter plateau from y 50 to y 120.
	 */
	private static final int[] backgroundColors = {0xFF282828, 0xFF343434, 0xFF343434, 0xFF282828 };
	private static final float[] backgroundPositions = {0.0f, 0.25f, 0.6f, 1.0f };
	private static final int[] topLineColors = {0xFF282828, 0xFF404040, 0xFF404040, 0xFF282828 };
	private static final float[] topLinePositions = {0.0f, 0.25f, 0.75f, 1.0f };
	private Paint backgroundPaint = null;
	private Paint linePaint = null;

	int alpha = 255;

	@Override
	public void draw(Canvas canvas) {
		// The band is drawn after the fill so it covers the top two pixel rows of the gradient
		// background.
		Rect bounds = getBounds();
		// main background
		canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, backgroundPaint);
		// gray band at top
		canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + 2, linePaint);
	}

	@Override
	public int getOpacity() {
		return 1;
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

		// Rebuilt on each bounds change so the gradient's end points follow the current top and
		// bottom.
		Shader shader = new LinearGradient(0, bounds.top, 0, bounds.bottom, backgroundColors, backgroundPositions, Shader.TileMode.CLAMP);
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setShader(shader);
		
		// Spans left to right, dark at both ends and lighter between 25% and 75% of the width;
		// REPEAT has no effect inside the drawn area.
		Shader shader2 = new LinearGradient(bounds.left, 0, bounds.right, 0, topLineColors, topLinePositions, Shader.TileMode.REPEAT);
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setShader(shader2);
	}

}
