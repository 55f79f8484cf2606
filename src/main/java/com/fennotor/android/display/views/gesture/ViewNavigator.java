/*
 * Hosts child views stacked vertically as full-size screens separated by GAP pixels, and moves
 * between them with touch gestures and an animated Scroller. Touch events pass through
 * onInterceptTouchEvent, which feeds a MotionTracker. Once a drag passes DISTANCE_BEFORE_INTERCEPT
 * pixels, its slope picks a VerticalNavigator for steep motion or a SwipeDetector for flat motion,
 * and that handler gets the rest of the gesture until UP or CANCEL clears it. Both handlers are
 * given this navigator, which implements the callbacks that snap to a screen, or play a nudge and
 * notify the HorizontalSwipeListener. Snapping starts the Scroller, and computeScroll applies its
 * position frame by frame.
 */
package com.fennotor.android.display.views.gesture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import com.fennotor.android.display.R;
import com.fennotor.android.display.views.HorizontalSwipeListener;
import com.fennotor.android.utils.Logger;

public class ViewNavigator extends ViewGroup implements VerticalNavigationListener, SwipeListener {

    private transient static final Logger logger = Logger.getInstance(ViewNavigator.class);

    /**
     * Pixels the tracked motion must exceed on a MOVE before a handler is chosen and the gesture
     * is taken from the children.
     */
    private static final int DISTANCE_BEFORE_INTERCEPT = 15;
    /**
     * Pixels left empty below each laid-out child; onLayout, snapToScreen and onMeasure all add it
     * once per earlier screen.
     */
    private static final int GAP = 20;

    /**
     * When true, both touch entry points skip all handling and return false, so the children keep
     * every touch.
     */
    private boolean gesturesDisabled = false;

    private Scroller scroller;
    /**
     * Cached scroll offset, refreshed from getScrollY on each handled touch event and from the
     * Scroller on each animation frame; snapToScreen starts its scroll from this value.
     */
    private int scrollY;
    /**
     * Index of the screen last snapped to; onMeasure scrolls back to it and the fling callbacks
     * step from it.
     */
    private int currentScreenIndex;

    private Animation nudgeLeft;
    private Animation nudgeRight;

    private HorizontalSwipeListener horizontalSwipeListener;

    private MotionTracker motionTracker;
    /**
     * Handler for the gesture in progress; null before a direction is known and after UP or
     * CANCEL.
     */
    private View.OnTouchListener motionHandler;

    public ViewNavigator(Context context) {
        super(context);
        initialize();
    }

    public ViewNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ViewNavigator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Shared by all three constructors; the nudge animations are loaded once here and reused on
     * every swipe.
     */
    protected void initialize() {
        Context ctx = getContext();

        // Forces width and height to MATCH_PARENT; onMeasure still throws unless both
        // specs arrive EXACTLY.
        super.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scroller = new Scroller(ctx);
        nudgeLeft = AnimationUtils.loadAnimation(ctx, R.anim.nudge_left);
        nudgeRight = AnimationUtils.loadAnimation(ctx, R.anim.nudge_right);

        currentScreenIndex = 0;

        motionTracker = new MotionTracker();
    }

    /**
     * Sees every event headed for a child. It returns true only on the event that first picks a
     * handler, and from then on the framework sends the rest of the gesture to onTouchEvent
     * instead of the child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent evt) {

        boolean didHandle = false;

        if (gesturesDisabled) {
            logger.d("Gesture tracking is currently disable.  Ignoring motions for now.");
        } else {
            switch (evt.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    motionTracker.start(evt);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    onGestureCompleted();
                    break;
                case MotionEvent.ACTION_MOVE:
                    motionTracker.setCurrentPosition(evt);
                    break;
            }

            // Runs after the tracker update, so distance and slope include this event; on UP or
            // CANCEL the handler was just cleared and no new one is built, because only MOVE
            // events can create one.
            didHandle = chooseTouchListener(evt);
        }

        return didHandle;

    }

    /**
     * Returning true whenever gestures are enabled keeps this view as the target for the rest of
     * the gesture, even while no handler exists yet.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {

        boolean evtHandled = false;

        if (gesturesDisabled) {
            logger.d("Gesture tracking is currently disable.  Ignoring motions for now.");
        } else {
            evtHandled = handleTouchEvent(evt);
        }

        return evtHandled;

    }

    protected boolean handleTouchEvent(MotionEvent evt) {

        // Taken before delegating, so a handler that triggers a snap scrolls from the offset
        // current at this event.
        scrollY = getScrollY();

        motionTracker.setCurrentPosition(evt);

        if (motionHandler != null) {
            // Delegate the touch event to the active motion handler.
            motionHandler.onTouch(this, evt);

            // Clearing after delegating lets the handler see the final UP or CANCEL before it is
            // dropped.
            if ((evt.getAction() == MotionEvent.ACTION_CANCEL) || (evt.getAction() == MotionEvent.ACTION_UP)) {
                onGestureCompleted();
            }
        } else {
            // Reached when this view gets touches directly with no handler yet; a handler is still
            // chosen once a move passes the threshold.
            chooseTouchListener(evt);
        }

        return true;
    }

    /**
     * Ends the gesture, so the next DOWN starts a fresh tracker and a new handler choice.
     */
    protected void onGestureCompleted() {
        logger.d("Clearing the active motion handler and resetting the motion tracker.");
        motionHandler = null;
        motionTracker.reset();
    }

    /**
     * Builds a handler only if none is active and hands it the triggering event at once; returns
     * true only when a handler was just created.
     */
    private boolean chooseTouchListener(MotionEvent evt) {
        boolean didHandle = false;

        if (motionHandler == null) {
            motionHandler = createTouchListener(evt);
            if (motionHandler != null) {
                motionHandler.onTouch(this, evt);
                didHandle = true;
            }
        }

        return didHandle;
    }

    private View.OnTouchListener createTouchListener(MotionEvent evt) {
        View.OnTouchListener motionHandler = null;

        // This is first the time (since DOWN) this event has been interpreted.
        // Has this event moved far enough to figure out what it is?
        if ((MotionEvent.ACTION_MOVE == evt.getAction()) && (motionTracker.getMaxDistance() > DISTANCE_BEFORE_INTERCEPT)) {
            motionHandler = getMotionHandler(evt);
        } else {
            if (MotionEvent.ACTION_MOVE == evt.getAction()) {
                logger.d("Motion tracker is reporting a max distance of " + motionTracker.getMaxDistance() + "px...");
            }
        }

        return motionHandler;
    }

    /**
     * Chooses by the absolute slope the tracker reports: 1.0 or more gives a VerticalNavigator,
     * below 0.25 a SwipeDetector, and anything between returns null so later moves are judged
     * again.
     */
    private View.OnTouchListener getMotionHandler(MotionEvent evt) {
        View.OnTouchListener handler = null;

        float slope = Math.abs(motionTracker.getSlope());

        if (slope >= 1.0F) {
            // TODO - Does this really need the initial event coords?
            handler = new VerticalNavigator(this, evt.getY());
        } else if (slope < 0.25F) {
            handler = new SwipeDetector(this, getContext(), evt);
        } else {
            // TODO - If they are moving more diagonally, we need to reset the motion tracker and its start location,
            // as we tend to drift this direction when we are moving around on the screen.
            motionTracker.reset();
            motionTracker.setCurrentPosition(evt);
        }

        return handler;
    }

    /**
     * Clamps the target into the child range, records it as current and animates from the cached
     * scrollY to that screen's top.
     */
    protected void snapToScreen(int screenIndex) {
        // if our destination is beyond the view group, ignore that!
        if (screenIndexOutOfRange(screenIndex)) {
            // An out-of-range request, such as a fling past the first or last screen, falls back
            // to the screen nearest the current offset.
            screenIndex = getDestinationScreen();
        }

        // get the valid layout page
        screenIndex = Math.max(screenIndex, 0);
        screenIndex = Math.min(screenIndex, getChildCount() - 1);

        currentScreenIndex = screenIndex;

        int newY = screenIndex * getHeight();
        int delta = newY - scrollY;
        // Each earlier screen adds GAP pixels, e.g. screen 2 sits 40px lower than 2 * height. The
        // offset is added to the distance, not the start.
        int gapOffset = (screenIndex * GAP);
        // Duration is 2 ms per pixel of travel. With height 800, scrollY 1000 and index 2, delta
        // is 600 and gapOffset 40, so the scroll moves 640px and ends at 1640, child 2's top in
        // onLayout, over 1280 ms.
        scroller.startScroll(0, scrollY, 0, delta + gapOffset, Math.abs(delta + gapOffset) * 2);
        // The redraw makes the framework call computeScroll, which steps the animation.
        invalidate();
    }

    /**
     * Rounds the cached offset to the nearest screen by adding half a height: with height 800,
     * scrollY 1000 gives 1400 / 800 = 1, and scrollY 1300 gives 2. GAP is not counted here.
     */
    protected int getDestinationScreen() {
        int screenHeight = getHeight();
        return (scrollY + (screenHeight / 2)) / screenHeight;
    }

    private boolean screenIndexOutOfRange(int screenIndex) {
        return screenIndex < 0 || screenIndex > (getChildCount() - 1);
    }

    public void setHorizontalSwipeListener(HorizontalSwipeListener horizontalSwipeListener) {
        this.horizontalSwipeListener = horizontalSwipeListener;
    }

    @Override
    public void onSwipeUp(View v) {
        // leavings stub for now
    }

    @Override
    public void onSwipeDown(View v) {
        // leavings stub for now
    }

    /**
     * The nudge plays before the listener check, so the view moves whether or not a listener is
     * set.
     */
    @Override
    public void onSwipeLeft(View v) {
        // nudge the view to communicate the swipe to the user
        startAnimation(nudgeLeft);
        if (horizontalSwipeListener != null) {
            horizontalSwipeListener.swipeLeft();
        }
    }

    @Override
    public void onSwipeRight(View v) {
        // nudge the view to communicate the swipe to the user
        startAnimation(nudgeRight);
        if (horizontalSwipeListener != null) {
            horizontalSwipeListener.swipeRight();
        }
    }

    /**
     * At screen 0 this asks for index -1, which is out of range, so snapToScreen falls back to the
     * nearest screen.
     */
    @Override
    public void onFlingUp() {
        snapToScreen(currentScreenIndex - 1);
    }

    /**
     * At the last screen the index is out of range, and snapToScreen falls back to the nearest
     * screen.
     */
    @Override
    public void onFlingDown() {
        snapToScreen(currentScreenIndex + 1);
    }

    /**
     * With no fling, settles on whichever screen the current offset is closest to.
     */
    @Override
    public void onNoVerticalFling() {
        snapToScreen(getDestinationScreen());
    }

    /**
     * Stacks visible children from the top at their measured sizes, leaving GAP pixels after each
     * one; GONE children take no space.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childTop = 0;
        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int childHeight = child.getMeasuredHeight();
                child.layout(0, childTop, child.getMeasuredWidth(), childTop + childHeight);
                childTop += childHeight + GAP;
            }
        }
    }

    /**
     * Called by the framework while drawing; each pass applies the Scroller's next position and
     * asks for another frame until computeScrollOffset reports the scroll done.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollY = scroller.getCurrY();
            scrollTo(0, scrollY);
            postInvalidate();
        }
    }

    /**
     * Requires exact sizes in both directions and hands every child the same specs, so each child
     * is measured to the navigator's full size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("error mode.");
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("error mode.");
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Adjust the scroll position to account for the current view's height.
        int gapOffset = (currentScreenIndex * GAP);
        // Keeps the current screen in view after a size change, using the same offset as
        // snapToScreen; for example, index 1 at height 800 scrolls to 820.
        scrollTo(0, currentScreenIndex * height + gapOffset);
    }

    /**
     * While set, touches go to the children as if this view had no gesture handling.
     */
    public void disableGestures() {
        gesturesDisabled = true;
    }

    public void enableGestures() {
        gesturesDisabled = false;
    }

}
