/*
 * Drawable for a tab row: strokes a gray rounded outline, fills a slightly inset rounded rectangle
 * with a vertical dark gradient, then covers the whole bounds with a gradient that darkens toward
 * the bottom. The outline paint is built once in the constructor, the gradient paints in
 * onBoundsChange from the bounds, so bounds must be set before draw.
 */
package com.fennotor.android.display.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class TabRowBackground extends Drawable {

	private static final int[] backgroundColors = {0xFF282828, 0xFF343434, 0xFF343434, 0xFF282828 };
	private static final float[] backgroundPositions = {0.0f, 0.25f, 0.6f, 1.0f };
	private static final int[] topLineColors = {0xFF282828, 0xFF404040, 0xFF404040, 0xFF282828 };
	private static final float[] topLinePositions = {0.0f, 0.25f, 0.75f, 1.0f };
	/**
	 * Paired with outlineBlendColors: opaque 0xFF181818 at position 0, transparent at 0.70, and
	 * transparent again at 1.0 so the upper 30% stays clear.
	 */
	private static final float[] outlineBlendPositions = {0.0f, 0.70f, 1.0f };
	private static final int[] outlineBlendColors = {0xFF181818, 0, 0};
	private Paint backgroundPaint = null;
	private Paint linePaint = null;
	private Paint tabOutline = null;
	private Paint outlineBlendPaint = null;

	/**
	 * The outline paint does not depend on bounds, so it is built once here; its two-pixel stroke
	 * is centred on the shape's edge.
	 */
	public TabRowBackground() {
		tabOutline = new Paint();
		tabOutline.setColor(0xFF5D5D5D);
		tabOutline.setStrokeWidth(2);
		tabOutline.setStyle(Paint.Style.STROKE);
	}
	
	int alpha = 255;

	@Override
	public void draw(Canvas canvas) {
		// The outline is stroked first and the fill second, so where both rectangles share the
		// right and bottom edges the fill covers the stroke's inner half; the fill is one pixel in
		// on the top and left.
		Rect bounds = getBounds();
		// background with rounded corners
		canvas.drawRoundRect(new RectF(  bounds.left, bounds.top, bounds.right -1, bounds.bottom - 1), 8, 8, tabOutline);
		canvas.drawRoundRect(new RectF(  bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1), 8, 8, backgroundPaint);
		// Drawn last over the full bounds, so it darkens both outline and fill. Example: bounds
		// from y 0 to 100 give 0xFF181818 at y 100 fading to transparent at y 30.
		canvas.drawRect(bounds, outlineBlendPaint);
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

		// The vertical gradient spans bounds.top to bounds.bottom, so the lighter plateau sits
		// between 25% and 60% of the tab row's height.
		Shader shader = new LinearGradient(0, bounds.top, 0, bounds.bottom, backgroundColors, backgroundPositions, Shader.TileMode.CLAMP);
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setShader(shader);
		
		Shader shader2 = new LinearGradient(bounds.left, 0, bounds.right, 0, topLineColors, topLinePositions, Shader.TileMode.REPEAT);
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setShader(shader2);
		
		// Start and end points run bottom to top, so position 0 is the bottom edge and the dark
		// colour begins there.
		Shader shader3 = new LinearGradient(0, bounds.bottom, 0, bounds.top, outlineBlendColors, outlineBlendPositions, Shader.TileMode.CLAMP);
		outlineBlendPaint = new Paint();
		outlineBlendPaint.setStyle(Paint.Style.FILL);
		outlineBlendPaint.setShader(shader3);
	}

}
