/*
 * Follows one vertical drag, scrolling the listener by each move's offset and reporting a fling,
 * or none, when the finger lifts. Every event is added to a VelocityTracker obtained in the
 * constructor. On up or cancel the tracker is recycled and set to null, so each instance handles
 * one gesture.
 */
package com.fennotor.android.display.views.gesture;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.fennotor.android.utils.Logger;

public class VerticalNavigator implements View.OnTouchListener {
    private final static int Y_SNAP_VELOCITY = 1000;
    private static final Logger logger = Logger.getInstance(VerticalNavigator.class);

    private VelocityTracker velocityTracker;
    private float lastY = 0; 
    private VerticalNavigationListener listener;
    
    public VerticalNavigator(VerticalNavigationListener listener, float initialY){
        // The starting Y lets the first move be measured from the initial touch.
        this.lastY = initialY;
        this.listener = listener;
        this.velocityTracker = VelocityTracker.obtain();
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent evt) {
        velocityTracker.addMovement(evt);

        switch(evt.getAction()){
            case MotionEvent.ACTION_UP:
                handleGestureCompleted();
                // fall through to release the tracker
            case MotionEvent.ACTION_CANCEL:                            
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up gives a positive offset: lastY 200 and a new y of 180 call
                // scrollBy(0, 20).
                int dY = (int)(lastY - evt.getY());
                this.listener.scrollBy(0, dY);
                lastY = evt.getY();
                break;
        }        
        
        return true;
    }
    
    protected void handleGestureCompleted(){
        // A unit of 1000 makes the velocity pixels per second. Only values beyond 1000 in
        // magnitude count: 1500 calls onFlingUp, -1500 calls onFlingDown, and 800 or exactly 1000
        // calls onNoVerticalFling.
        velocityTracker.computeCurrentVelocity(1000);
        final int velocity = (int)velocityTracker.getYVelocity();
        if(Math.abs(velocity) > Y_SNAP_VELOCITY){
            if(velocity > Y_SNAP_VELOCITY){
                logger.d("Flung hard enough to move up... notifying listener.");
                this.listener.onFlingUp();
            }else if(velocity < -Y_SNAP_VELOCITY){
                logger.d("Flung hard enough to move down... notifying listener.");
                this.listener.onFlingDown();
            }
        }else{
            listener.onNoVerticalFling();
        }
    
    }

}
