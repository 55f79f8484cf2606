/*
 * Bitmap paired with the left and top pixel position where it is to be drawn, all fields public
 * and mutable.
 */
package com.fennotor.android.display.drawables;

import android.graphics.Bitmap;

public class DrawableOverlayItem {
	
	public int left, top;
	public Bitmap bitmap;
	
	public DrawableOverlayItem(Bitmap bitmap, int left, int top) {
		this.bitmap = bitmap;
		this.left = left;
		this.top = top;
	}
}
