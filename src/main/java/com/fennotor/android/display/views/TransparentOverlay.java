/*
 * Draws extra bitmaps over an ImageView's own content, each at a fixed pixel offset from the
 * view's top-left. Items accumulate in insertion order, and the view's alpha is passed to the
 * paint used for those overlay bitmaps.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fennotor.android.display.drawables.DrawableOverlayItem;

import java.util.ArrayList;

public class TransparentOverlay extends ImageView {

	ArrayList<DrawableOverlayItem> drawables = new ArrayList<DrawableOverlayItem>();
	Paint paint = new Paint();
	
	public TransparentOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TransparentOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TransparentOverlay(Context context) {
		super(context);
	}
	
	/**
     * Adds a bitmap to be drawn over the image at the given position
     */
    public void addDrawableOverlayItem(Bitmap b, int left, int top) {
    	DrawableOverlayItem item = new DrawableOverlayItem (b, left, top);
        // The list only grows, and no invalidate is requested, so the new item appears on the next
        // draw.
        drawables.add(item);
        
    }
    
    @Override
    public void draw(Canvas canvas) {
        // The image is drawn first so the overlays land on top, later items over earlier ones.
        super.draw(canvas);
        for (int i = 0; i < drawables.size(); i++)
            canvas.drawBitmap(drawables.get(i).bitmap, drawables.get(i).left,drawables.get(i).top , paint);
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // Returning true tells the framework this view applied the alpha itself; here it reaches
        // the overlays through the shared paint.
        paint.setAlpha(alpha);
        
        return true;
    }
}
