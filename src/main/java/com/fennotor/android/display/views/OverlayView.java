package com.fennotor.android.display.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * The OverlayView is a RelativeLayout derivative that can be shown and hidden, optionally with a
 * fade transition.
 */
public class OverlayView extends RelativeLayout implements Animation.AnimationListener {

  private Animation fadeOutAnimation = null;
  private Animation fadeInAnimation = null;

  public OverlayView(Context context) {
    super(context);
    init();
  }

  public OverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public OverlayView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    // Only the fade-out needs the listener, because the view is hidden only when that animation
    // ends.
    fadeOutAnimation.setAnimationListener(this);
  }

  // Consumes all touches so they don't reach the views underneath.
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true for every event keeps touches from reaching the views behind the overlay
    // while it is shown.
    return true;
  }

  /**
   * Makes the view visible immediately without transition.
   */
  public void show() {
    this.show(0);
  }

  /**
   * Makes the view visible with transition duration specified.
   *
   * @param durationMillis The milliseconds to transition the view from hidden to visible. If 0
   *                       is passed in, the view will appear immediately without transition.
   */
  public void show(long durationMillis) {
    setVisibility(View.VISIBLE);
    if (durationMillis > 0) {
      fadeInAnimation.setDuration(durationMillis);
      this.startAnimation(fadeInAnimation);
    }
    // Raised after becoming visible so it draws above its siblings even when it was added first.
    bringToFront();
  }

  /**
   * Makes the view hidden immediately without transition.
   */
  public void hide() {
    setVisibility(View.GONE);
  }

  /**
   * Makes the view hidden with transition duration specified.
   *
   * @param durationMillis The milliseconds to transition the view from visible to hidden.
   */
  public void hide(long durationMillis) {
    // Fading a view that is already hidden would flash it back, so the call is ignored then.
    if (isVisible()) {
      fadeOutAnimation.setDuration(durationMillis);
      this.startAnimation(fadeOutAnimation);
    }
  }

  private boolean isVisible() {
    return this.getVisibility() == View.VISIBLE;
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // Any animation that ends hides the view; only the fade-out has this listener attached.
    setVisibility(View.GONE);
  }

  @Override public void onAnimationRepeat(Animation animation) { }
  @Override public void onAnimationStart(Animation animation) { }
}
