/*
 * Lets child views handle touches until a mostly horizontal move is seen, then takes over the
 * gesture for swipe detection. onInterceptTouchEvent watches every event through a MotionTracker
 * and feeds the down to the SwipeDetector, so the detector has its origin before any events are
 * taken. Once interception starts, events arrive in onTouchEvent and go to the detector. The
 * detector reports back to this group, which forwards each swipe to the delegate.
 */
package com.fennotor.android.display.views.gesture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.fennotor.android.utils.Logger;

/**
 * ViewGroup that can be used for containing views that do not support swipe 
 * gestures on their own. It works for tracking swipes that happen entirely within
 * the group but can't detect across group boundaries.
 */
public class SwipeViewGroup extends RelativeLayout implements SwipeListener {
    /**
     * Horizontal travel in pixels required before moves are taken from the children.
     */
    private static final float minimumMovementBeforeStealingEvents = 10f;
    private static final Logger logger = Logger.getInstance(SwipeDetector.class); 

    private final SwipeDetector swipeDetector;    
    private final MotionTracker motionTracker;
    /**
     * The swipe callbacks call this directly, so it must be set before a swipe is detected.
     */
    private SwipeListener swipeDelegate = null;
    
	
    public SwipeViewGroup(final Context context) {
        super(context);
        swipeDetector = new SwipeDetector(this, context);
        motionTracker = new MotionTracker();
    }
    
    public SwipeViewGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        swipeDetector = new SwipeDetector(this, context);
        motionTracker = new MotionTracker();
    }  
    
    public void setSwipeDelegate(final SwipeListener delegate){
        this.swipeDelegate = delegate;
    }
    
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent evt) {
        switch(evt.getAction()){
            case MotionEvent.ACTION_DOWN:
                motionTracker.start(evt);
                // Down must reach the detector here, because after interception starts the group
                // no longer receives the original down.
                swipeDetector.onTouch(this, evt);                
                break;
            case MotionEvent.ACTION_MOVE: 
                motionTracker.setCurrentPosition(evt);
                break;
            case MotionEvent.ACTION_UP:
                motionTracker.stop();
                break;
        }
        
        return shouldInterceptTouchEvents(evt);
    }
    
    /**
     * Only move events can trigger interception. Moving from (0, 0) to (20, 5) gives slope 0.25,
     * not vertical, and 20 px horizontally, above 10, so it intercepts; a move to (20, 15) has
     * slope 0.75 and is left to the children.
     */
    protected boolean shouldInterceptTouchEvents(final MotionEvent evt){
    	boolean shouldIntercept = false;
    	if(MotionEvent.ACTION_MOVE == evt.getAction()){
			shouldIntercept = !this.motionTracker.isVerticallySloped() && motionTracker.getDistanceX() > minimumMovementBeforeStealingEvents;
			if(shouldIntercept && logger.isDebugEnabled()){
				logger.d("Swipe view group is now intercepting move events and passing them to swipe detector.");
			}
		}
    	
    	return shouldIntercept;
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent evt) {
        final boolean swipe = swipeDetector.onTouch(this, evt);
        // The event counts as handled if either the layout or the detector consumed it.
        return super.onTouchEvent(evt) || swipe;
    }

    @Override
    public void onSwipeUp(final View view) {
        swipeDelegate.onSwipeUp(view);
    }

    @Override
    public void onSwipeDown(final View view) {
        swipeDelegate.onSwipeDown(view);        
    }

    @Override
    public void onSwipeLeft(final View view) {
        swipeDelegate.onSwipeLeft(view);        
    }

    @Override
    public void onSwipeRight(final View view) {
        swipeDelegate.onSwipeRight(view);        
    }    
}
