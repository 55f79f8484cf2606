/*
 * Shows a fraction from 0 to 1 by sliding its bar child horizontally, and fades in its checkmark
 * child when a slide ends at or beyond 1. moveTo only records the target fraction; running
 * animateMe starts a slide from the last finished fraction. When a slide ends, its target becomes
 * the next start, and a slide starting below 1 fades out a visible checkmark. onFinishInflate must
 * have found both children before animateMe, setBarColor or the animation callbacks run.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

public class DashboardRemainingView extends FrameLayout implements Animation.AnimationListener {
    /**
     * Duration of each slide.
     */
    private static final int SLIDESPEED_MS = 700;
    /**
     * Both start below zero, so animateMe hides the view until moveTo sets a positive target.
     */
    private float fromPercent = -.1f;
    private float toPercent = -.1f;
    private View bar;
    private View checkmark;
    private Animation fadeIn;
    private Animation fadeOut;
    
    public DashboardRemainingView(Context context, AttributeSet attr) {
        super(context, attr);
        
        this.fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        this.fadeIn.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the fade finishes; showCheckmark and
                // onAnimationStart read it to decide whether to fade.
                checkmark.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        this.fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        this.fadeOut.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                checkmark.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.bar = findViewById(R.id.remainingViewBar);
        this.checkmark = findViewById(R.id.checkmark);
    }
    
    public Runnable animateMe = new Runnable() {
        @Override public void run() {
            // Both fractions at or below zero mean there is nothing to show, as in a fresh view
            // before any moveTo.
            if (fromPercent <= 0 && toPercent <= 0) {
                setVisibility(View.INVISIBLE);
            }
            else {
                setVisibility(View.VISIBLE);
                // Clearing first drops any running or filled slide before the new one starts from
                // fromPercent.
                bar.clearAnimation();
                bar.startAnimation(createAnimation());
            }
        }
    };
    
    /**
     * A fraction f becomes an offset of f*width - width left of the bar's resting place. Example:
     * width 400 and a slide from 0.25 to 0.75 moves from -300 to -100; a fraction of 1 gives 0,
     * the bar fully in place.
     */
    private Animation createAnimation() {
        int width = getWidth();
        float startX = ((width*fromPercent) - width);
        float endX = ((width*toPercent) - width);

        TranslateAnimation dataAnim = new TranslateAnimation(
                startX,
                endX,
                0,
                0);
        // Fill keeps the bar at its end offset after the slide instead of snapping back.
        dataAnim.setFillAfter(true);
        dataAnim.setFillEnabled(true);
        dataAnim.setDuration(SLIDESPEED_MS);
        dataAnim.setAnimationListener(this);
        return dataAnim;
    }
    
    /**
     * Does not animate; the new fraction shows only when animateMe runs.
     */
    public void moveTo(float percent) {
        this.toPercent = percent;
    }

    private void hideCheckmark() {
        checkmark.startAnimation(fadeOut);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The finished target becomes the start of the next slide.
        this.fromPercent = toPercent;
        // A target of 1 or more means the goal is met, so the checkmark fades in.
        if ( this.toPercent >= 1.0f ) {
            showCheckmark();
        }
    }

    private void showCheckmark() {
        if ( checkmark.getVisibility() != View.VISIBLE ) {
            checkmark.startAnimation(fadeIn);
        }
    }
    
    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // A slide toward less than full hides a checkmark left by an earlier full slide.
        if ( toPercent < 1.0f && checkmark.getVisibility() == View.VISIBLE ) {
            hideCheckmark();
        }
    }
    
    
    public void setBarColor(int color) {
        // mutate() keeps the colour to this bar; the drawable's state is otherwise shared by every
        // bar inflated from the same resource.
        LayerDrawable layerDrawable = (LayerDrawable)bar.getBackground().mutate();
        GradientDrawable gradientDrawable = (GradientDrawable)layerDrawable.getDrawable(0);
        gradientDrawable.setColor(color);
    }

    public View getBar() {
        return this.bar;
    }
}
