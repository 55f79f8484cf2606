/*
 * Drawable that fills its bounds with a vertical dark-gray gradient and draws a two-pixel
 * horizontal highlight band along the top edge. Both paints are created in onBoundsChange from the
 * current bounds and read in draw, so the bounds must be set before the first draw; until then the
 * paints are null.
 */
package com.fennotor.android.display.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class GrayBackground extends Drawable {

	/**
	 * Colour stops pair index by index with backgroundPositions: darker at the top and bottom
	 * edges, a lighter plateau between 25% and 60% of the height.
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
		// Both rectangles use the current bounds; the band is drawn second so it covers the top
		// two rows of the background fill.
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

		// The gradient spans bounds.top to bounds.bottom so it follows the drawable's height.
		// Example: top 0 and bottom 100 gives 0xFF343434 from y 25 to y 60, with CLAMP holding the
		// end colours outside that span.
		Shader shader = new LinearGradient(0, bounds.top, 0, bounds.bottom, backgroundColors, backgroundPositions, Shader.TileMode.CLAMP);
		// Fresh Paint objects are made on every bounds change, replacing the ones draw used
		// before.
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setShader(shader);
		
		// Horizontal gradient across the full width, brightest between 25% and 75% and dark at
		// both ends; REPEAT only matters outside left..right, which draw never paints.
		Shader shader2 = new LinearGradient(bounds.left, 0, bounds.right, 0, topLineColors, topLinePositions, Shader.TileMode.REPEAT);
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setShader(shader2);
	}

}
