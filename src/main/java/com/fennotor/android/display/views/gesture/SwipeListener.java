/*
 * Receives one callback per detected swipe, with the view on which it was detected.
 */
package com.fennotor.android.display.views.gesture;

import android.view.View;

/**
 * Interface for handling the swipe events.
 */
public interface SwipeListener {
    public void onSwipeUp(final View view);
    
    public void onSwipeDown(final View view);
    
    public void onSwipeLeft(final View view);
    
    public void onSwipeRight(final View view);
}
