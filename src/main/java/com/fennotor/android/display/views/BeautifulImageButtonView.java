/*
 * Draws a rounded, translucent gradient behind an image so that it reads as a pressable button.
 * Each constructor installs a private Drawable as the view's background. Whenever the view's
 * drawable state changes, the view forwards the state array to that drawable, which records
 * pressed, focused and selected flags and repaints. The paint pass picks one of four color sets
 * from those flags and the view's enabled state, fills and outlines a rounded rectangle, then
 * traces a light line along its bottom edge.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView extension that paints itself to be pressable like a button.
 */
public class BeautifulImageButtonView extends ImageView {

    /**
     * Each set holds four ARGB colors that pair one-to-one with button_positions. Enabled, focused
     * and pressed are translucent black, darker in the middle band than at the edges, and grow
     * more opaque in that order; disabled is a flat translucent white.
     */
    private static final int enabled_colors[] = { 0x20000000, 0x40000000, 0x40000000, 0x20000000 };
    private static final int disabled_colors[] = { 0x40FFFFFF, 0x40FFFFFF, 0x40FFFFFF, 0x40FFFFFF };
    private static final int focused_colors[] = { 0x40000000, 0x60000000, 0x60000000, 0x40000000 };
    private static final int pressed_colors[] = { 0x60000000, 0x80000000, 0x80000000, 0x60000000 };

    /**
     * Gradient stops as fractions of the height: colors blend from 0 to 0.20, hold from 0.20 to
     * 0.85, then blend to 1.0.
     */
    private static final float button_positions[] = { 0.0f, 0.20f, 0.85f, 1.0f };

    private BeautifulButtonBackground background;

    public BeautifulImageButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BeautifulImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BeautifulImageButtonView(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Each constructor ends here, so every instance gets its own background drawable.
        background = new BeautifulButtonBackground();
        setBackgroundDrawable(background);
    }

    /* (non-Javadoc)
     * @see android.view.View#drawableStateChanged()
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The background's setState turns this state list into pressed, focused and selected flags
        // and repaints when they change.
        background.setState(getDrawableState());
    }

    private class BeautifulButtonBackground extends Drawable {

        /**
         * Corner radius in pixels; it also sizes the ends and corner arcs of the bottom highlight.
         */
        private float radius = 8.0f;
        private boolean isPressed = false;
        private boolean isFocused = false;
        private boolean isSelected = false;

        private void setPressed(boolean isPressed) {
            // Invalidates only when the flag actually flips, so repeated identical states cause no
            // redraw.
            if (this.isPressed != isPressed) {
                this.isPressed = isPressed;
                invalidateSelf();
            }
        }

        private void setFocused(boolean isFocused) {
            if (this.isFocused != isFocused) {
                this.isFocused = isFocused;
                invalidateSelf();
            }
        }

        /* (non-Javadoc)
         * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
         */
        @Override
        public void draw(Canvas canvas) {
            // Sizes come from the enclosing view's measurement rather than from the drawable's
            // bounds, and isEnabled below also reads the view.
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            Paint fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);

            int shader_colors[];
            if (isEnabled()) {
                shader_colors = enabled_colors;
            } else {
                shader_colors = disabled_colors;
            }

            // Pressed outranks focus or selection, and both outrank the enabled/disabled choice;
            // for example, a disabled but pressed view still gets pressed_colors.
            if (isPressed) {
                shader_colors = pressed_colors;
            } else if (isFocused || isSelected) {
                shader_colors = focused_colors;
            }

            Shader shader = new LinearGradient(0, 0, 0, height, shader_colors, button_positions,
                    Shader.TileMode.CLAMP);
            fillPaint.setShader(shader);

            Paint outlinePaint = new Paint();
            outlinePaint.setColor(0x40000000);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setAntiAlias(true);

            Paint highlightPaint = new Paint();
            highlightPaint.setColor(0x44FFFFFF);
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setAntiAlias(true);

            // fill
            canvas.drawRoundRect(new RectF(0, 0, width, height - 2), radius, radius, fillPaint);
            // outline
            canvas.drawRoundRect(new RectF(0, 0, width, height - 2), radius, radius, outlinePaint);
            // highlight
            canvas.drawLine(radius, height - 1, width - radius + 1, height - 1, highlightPaint);
            // Angles run clockwise from three o'clock, so sweeping 90 degrees from 90 traces the
            // bottom-left corner. With the line above and the arc after it, this follows the
            // rounded bottom one pixel below the filled shape, which stops at height - 2.
            canvas.drawArc(
                    new RectF(-1, height - 1 - (2 * radius), radius * 2, height - 1),
                    90, 90, false, highlightPaint);
            // Sweeping from 0 to 90 traces the bottom-right corner of the highlight.
            canvas.drawArc(
                    new RectF(width + 1 - (2 * radius), height - 1 - (2 * radius), width + 1,
                            height - 1), 0, 90, false, highlightPaint);
        }

        /* (non-Javadoc)
         * @see android.graphics.drawable.Drawable#setAlpha(int)
         */
        @Override
        public void setAlpha(int alpha) {
        }

        /* (non-Javadoc)
         * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
         */
        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        /* (non-Javadoc)
         * @see android.graphics.drawable.Drawable#getOpacity()
         */
        @Override
        public int getOpacity() {
            return 0;
        }

        /* (non-Javadoc)
         * @see android.graphics.drawable.Drawable#setState(int[])
         */
        @Override
        public boolean setState(int[] state) {
            // Pressed and focus are rebuilt on each call, so a state missing from the array turns
            // them off.
            boolean isPressed = false;
            boolean isFocused = false;
            for (int s : state) {
                if (s == android.R.attr.state_selected) {
                    isSelected = true;
                } else if (s == android.R.attr.state_focused) {
                    isFocused = true;
                } else if (s == android.R.attr.state_pressed) {
                    isPressed = true;
                }
            }
            setPressed(isPressed);
            setFocused(isFocused);
            // Lets the base Drawable store the state and report whether it changed.
            return super.setState(state);
        }

        /* (non-Javadoc)
         * @see android.graphics.drawable.Drawable#invalidateSelf()
         */
        @Override
        public void invalidateSelf() {
            super.invalidateSelf();
        }
    }
}
