/*
 * Records where a touch started and where it last moved, and derives distances and a slope from
 * those two points. Positions are stored only while recording, which start turns on and stop turns
 * off.
 */
package com.fennotor.android.display.views.gesture;

import android.view.MotionEvent;

public class MotionTracker {
    float startX = 0;
    float startY = 0;
    float lastX = 0;
    float lastY = 0;

    private boolean recording = false;

    public void start(MotionEvent evt) {
        startX = evt.getX();
        startY = evt.getY();
        recording = true;
    }
    
    /**
     * Moves reported before start, or after stop, are ignored.
     */
    public void setCurrentPosition(MotionEvent evt) {
        if(recording){
            lastX = evt.getX();
            lastY = evt.getY();
        }
    }
 
    /**
     * Zeroes both points, so distance getters read 0 until the next start and move.
     */
    public void stop() {
        recording = false;
        reset();
    }
    
    public void reset() {
        startX = 0;
        startY = 0;
        lastX = 0;
        lastY = 0;
    }
    
    /**
     * Returns the larger of the horizontal and vertical offsets, or 0 when not recording; e.g.
     * start (10, 10), last (40, 20) gives 30.
     */
    public float getMaxDistance() {
        float maxDistance = 0;
        if(recording){
            float xDiff = Math.abs(startX - lastX);
            float yDiff = Math.abs(startY - lastY);
            maxDistance = Math.max(xDiff, yDiff);
        }
        
        return maxDistance;
    }
    
    public float getDistanceX() {
        return Math.abs(startX - lastX);        
    }
    
    public float getDistanceY() {
        return Math.abs(startY - lastY);        
    }
    
    
    public boolean isVerticallySloped(){
        return Math.abs(getSlope()) > 0.5;
    }
    
    /**
     * A nearly zero horizontal offset gives positive infinity, which isVerticallySloped counts as
     * vertical; e.g. start (0, 0), last (10, 8) gives 0.8, so the motion counts as vertical.
     */
    public float getSlope(){
        if(Math.abs(lastX - startX) > 0.01f){
            return (lastY - startY) / (lastX - startX);
        }else{
            return Float.POSITIVE_INFINITY;
        }
        
    }
}
