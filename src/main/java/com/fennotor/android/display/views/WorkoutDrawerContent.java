/*
 * Paints the drawer body as a vertical gradient that fills the whole view behind its children.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WorkoutDrawerContent extends FrameLayout {
    public WorkoutDrawerContent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public WorkoutDrawerContent(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public WorkoutDrawerContent(Context context) {
        super(context);

        init();
    }

    public void init() {
        // A FrameLayout is a ViewGroup and skips onDraw by default, so without this the gradient
        // would never be painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint p = new Paint();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // The gradient runs from the first color at the top, reaches the second at half the height
        // and ends on the opaque third at the bottom, clamped beyond the measured height.
        int[] colors = {0xee424242, 0xee000000, 0xff000000};
        float[] positions = {0,0.5f,1};
        LinearGradient lg = new LinearGradient(0,0,0,h, colors, positions, Shader.TileMode.CLAMP);

        p.setStyle(Paint.Style.FILL);
        p.setShader(lg);

        canvas.drawRect(0, 0, w, h, p);
    }
}
