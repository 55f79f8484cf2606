/*
 * Gives a TextView a custom button background: a rounded rectangle with a vertical gradient, a
 * dark outline and a light highlight along the bottom edge. The background is an inner Drawable
 * set in every constructor. drawableStateChanged forwards the view's state set to it, and setState
 * turns that set into pressed and focused flags. draw then picks a color pair from those flags and
 * the view's enabled state.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class BeautifulButtonView extends TextView {

    /**
     * Each pair is a two-stop gradient, with the top color at button_positions 0 and the bottom
     * color at 1; only the pressed pair holds different values.
     */
    private static final int[] enabled_colors = {Color.rgb(0x96, 0x96, 0x96),
            Color.rgb(0x1D, 0x1D, 0x1D)};
    private static final int[] disabled_colors = {Color.rgb(0x96, 0x96, 0x96),
            Color.rgb(0x1D, 0x1D, 0x1D)};
    private static final int[] focused_colors = {Color.rgb(0x96, 0x96, 0x96),
            Color.rgb(0x1D, 0x1D, 0x1D)};
    private static final int[] pressed_colors = {Color.rgb(0x82, 0x82, 0x82),
            Color.rgb(0x05, 0x05, 0x05)};
    private static final float[] button_positions = {0.0f, 1.0f};

    private BeautifulButtonBackground background;

    public BeautifulButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BeautifulButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BeautifulButtonView(Context context) {
        super(context);
        init();
    }

    private void init() {
        background = new BeautifulButtonBackground();
        setBackgroundDrawable(background);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        background.setState(getDrawableState());
    }

    private class BeautifulButtonBackground extends Drawable {

        private float radius = 12;
        private boolean isPressed = false;
        private boolean isFocused = false;
        private boolean isSelected = false;


        private void setPressed(boolean isPressed) {
            // Redraws only when the flag actually changes, so repeated state updates with the same
            // flags trigger no redraw.
            if( this.isPressed != isPressed ) {
                this.isPressed = isPressed;
                invalidateSelf();
            }
        }

        private void setFocused(boolean isFocused) {
            if( this.isFocused != isFocused ) {
                this.isFocused = isFocused;
                invalidateSelf();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // The sizes come from the enclosing TextView's measurement, not from the drawable's
            // bounds.
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();
            Paint fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);

            int[] shader_colors = enabled_colors;

            if(!isEnabled()) {
              shader_colors = disabled_colors;
            }

            // Pressed wins over focused or selected, and both win over the disabled pair, which is
            // kept only when neither flag is set.
            if(isPressed) {
                shader_colors = pressed_colors;
            } else if (isFocused || isSelected) {
              shader_colors = focused_colors;
            }

            LinearGradient shader = new LinearGradient(
              0, 0, 0, height,
              shader_colors, button_positions,
              Shader.TileMode.CLAMP);
            fillPaint.setShader(shader);

            Paint outlinePaint = new Paint();
            outlinePaint.setColor(0x40000000);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setAntiAlias(true);
            outlinePaint.setStrokeWidth(3);

            Paint highlightPaint = new Paint();
            highlightPaint.setColor(0x44FFFFFF);
            highlightPaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setAntiAlias(true);

            // The body stops 4 pixels above the bottom, leaving a strip where the highlight line
            // and corner arcs are drawn at height - 1.
            canvas.drawRoundRect(new RectF(0, 0, width, height-4),
              radius, radius, fillPaint);

            canvas.drawRoundRect(new RectF(0, 0, width, height-4),
              radius, radius, outlinePaint);

            canvas.drawLine(radius, height - 1,
              width - radius + 1, height - 1, highlightPaint);
            // With radius 12, each arc sits in a 24 pixel box. The left arc sweeps 90 to 180
            // degrees (the bottom-left quarter) and the right arc sweeps 0 to 90 (the bottom-right
            // quarter), so together they join the straight line between them.
            canvas.drawArc(new RectF(-1, height-1-(radius*2),
              radius*2, height-1), 90, 90, false, highlightPaint);
            canvas.drawArc(new RectF(width + 1 - (radius * 2),
              height-1-(radius*2), width + 1, height-1),
              0, 90, false, highlightPaint);
        }



        /**
         * Alpha and color filters are ignored, so the colors come only from the gradient tables.
         */
        @Override
        public void setAlpha(int alpha) { }

        @Override
        public void setColorFilter(ColorFilter cf) { }

        @Override
        public int getOpacity() { return 0; }

        @Override
        public boolean setState(int[] stateSet) {
          // These local flags start false on each call, so pressed and focused clear when their
          // state ids disappear from the set.
          boolean isFocused = false;
          boolean isPressed = false;

          for(int state : stateSet) {
            if(state == android.R.attr.state_selected)
              isSelected = true;
            else if(state == android.R.attr.state_focused)
              isFocused = true;
            else if(state == android.R.attr.state_pressed)
              isPressed = true;
          }

          setPressed(isPressed);
          setFocused(isFocused);

          // The base class records the new state set; its return value, not the local flags, is
          // what this method reports.
          boolean changed = super.setState(stateSet);
          return changed;
        }

        @Override
        public void invalidateSelf() {
            super.invalidateSelf();
        }
    }
}
