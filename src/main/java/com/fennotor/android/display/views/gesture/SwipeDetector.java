/*
 * Turns raw touch events into at most one swipe callback per gesture. ACTION_DOWN records the
 * origin and re-arms detection, and each later move is measured against that origin. Once the
 * offset passes minSwipeDistance in either axis, the listener gets one direction callback and
 * further moves are ignored until the next down. ACTION_CANCEL also stops detection.
 */
package com.fennotor.android.display.views.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.fennotor.android.utils.Logger;

/**
 * Object that can be used to translate touch events into swipe events. 
 */
public class SwipeDetector implements View.OnTouchListener{
	private static final Logger logger = Logger.getInstance(SwipeDetector.class);
	
	/**
	 * Set once a swipe fires or the gesture is cancelled; only ACTION_DOWN clears it.
	 */
	private boolean cancelSwipeEvents = false;
	protected Integer minSwipeDistance = null;
	private final SwipeListener listener;
	private float downX;
	private float downY;
	
	
	public SwipeDetector(final SwipeListener swipeListener, final int minSwipeDistance){
		this.listener = swipeListener;
		this.minSwipeDistance = minSwipeDistance;
	}
	
	public SwipeDetector(final SwipeListener swipeListener, final Context ctx){
		this.listener = swipeListener;
		// Derived from the platform touch slop: a slop of 24 px gives a threshold of 16 px.
		this.minSwipeDistance = (int) (ViewConfiguration.get(ctx).getScaledTouchSlop() / 1.5f);
		logger.d("Swipe detector established with a minSwipeDistance of " + minSwipeDistance + "px");
	}
	
	public SwipeDetector(final SwipeListener swipeListener, final Context ctx, final MotionEvent initialMotion){
		this(swipeListener, ctx);
		startAt(initialMotion);		
	}
	
	protected void startAt(final MotionEvent evt) {
		downX = evt.getX();
		downY = evt.getY();
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent evt) {
		boolean detected = false;

		switch(evt.getAction()){
			case MotionEvent.ACTION_CANCEL:
				this.cancelSwipeEvents = true;
				break;
			case MotionEvent.ACTION_DOWN:				
				cancelSwipeEvents = false;
				startAt(evt);
				// Returning true on down consumes it, so the view keeps receiving the following
				// move events.
				detected = true;
				break; 
			case MotionEvent.ACTION_MOVE:
				detected = onMoveDetected(v, evt);
				break;
			case MotionEvent.ACTION_UP:
				downX = 0;
				downY = 0;
				break;
		}
		
		return detected;
	}

	/**
	 * The horizontal axis is checked first, so a diagonal past the threshold on both axes reports
	 * left or right. Deltas are origin minus current: down at x 100 and a move to x 130 gives -30,
	 * past a 16 px threshold, so onSwipeRight fires.
	 */
	private boolean onMoveDetected(final View v, final MotionEvent event) {
		if(!this.cancelSwipeEvents && listener != null){
			float deltaX = downX - event.getX();
			float deltaY = downY - event.getY();
			
			if(Math.abs(deltaX) > minSwipeDistance){
				this.cancelSwipeEvents = true;
				if(deltaX < 0){
					listener.onSwipeRight(v);
					return true;
				} else {
					listener.onSwipeLeft(v);
					return true;
				}
			}else if(Math.abs(deltaY) > minSwipeDistance){
				this.cancelSwipeEvents = true;
				if(deltaY < 0) {
					listener.onSwipeDown(v);
					return true;
				} else { 
					listener.onSwipeUp(v);
					return true;
				}
			}
		}
		return false;
	}
}
