package com.fennotor.android.display.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import com.fennotor.android.utils.Logger;

/**
 * Lays its children out side by side and lets the user swipe or fling
 * horizontally between them, snapping to the most visible child.
 */

public class SwipeFrame extends ViewGroup implements GestureDetector.OnGestureListener {

	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getInstance(SwipeFrame.class);
	private static final int DEFAULT_SPACING = 10;
	private int mSpacing = DEFAULT_SPACING;
	private int mSelectedViewIndex = 0;
	private int mSelectedPosition = 0;

	private int mScrollDuration = 400;

	private ScrollManager mScrollManager = new ScrollManager(getContext());

	/**
	 * Set to true when scrolling is occurring
	 */
	private boolean mIsScrolling;
	private boolean mIsAnimating;

	private GestureDetector mGestureDetector;

	private int mHeightMeasureSpec;

	private int mWidthMeasureSpec;
	private HorizontalSwipeListener horizontalSwipeListener;

	public SwipeFrame(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, this);
	}

	public SwipeFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, this);
	}

	protected int getSpacing() {
		return mSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mHeightMeasureSpec = heightMeasureSpec;
		mWidthMeasureSpec = widthMeasureSpec;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (viewsAvailable()) {
			doLayout();
		}
	}

	/**
	 * Places the selected child first, then lays the others out outward from it with getSpacing()
	 * pixels between them. During a drag or scroll the selected child keeps its current left so
	 * the motion is not reset; otherwise it snaps to 0. Requires at least one child, since
	 * getChildAt on an empty group returns null.
	 */
	protected void doLayout() {

		int numChildren = getChildCount();
		int i = 0;
		int offset = 0;
		View child = null;

		// Give the currently selected view in the group focus
		int selectedViewIndex = getSelectedViewIndex();
		child = getChildAt(selectedViewIndex);

		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}

		if (isAnimating() || isScrolling()) {
			offset = child.getLeft();
		}

		positionChild(child, params, offset, true);

		offset = child.getLeft() - getSpacing();

		// update all children to the left
		for (i = selectedViewIndex - 1; i >= 0; i--) {
			child = getChildAt(i);

			params = child.getLayoutParams();
			if (params == null) {
				params = generateDefaultLayoutParams();
			}

			positionChild(child, params, offset, false);

			// Moves the offset left past this child and its gap, e.g. width 300 and spacing 10
			// shifts the next right edge by 310.
			offset -= child.getWidth() + getSpacing();
		}

		offset = getChildAt(selectedViewIndex).getRight() + getSpacing();

		// update all the children to the right
		for (i = selectedViewIndex + 1; i < numChildren; i++) {
			child = getChildAt(i);

			params = child.getLayoutParams();

			if (params == null) {
				params = generateDefaultLayoutParams();
			}

			positionChild(child, params, offset, true);

			offset += child.getWidth() + getSpacing();
		}

		invalidate();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only mostly-horizontal flings change the page; vertical ones are still consumed.
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			if (velocityX > 0) {
				// fling right
				if (hasPrevious()) {
					flingRight(velocityX);
				}
			}
			else {
				if (hasNext()) {
					flingLeft(velocityX);
				}
			}
		}

		// Consume the event
		return true;
	}

	/**
	 * Compares the position with the child count, so positions are assumed to map one to one onto
	 * children.
	 */
	protected boolean hasNext() {
		return getSelectedPosition() < (getChildCount() - 1);
	}

	protected boolean hasPrevious() {
		return getSelectedPosition() > 0;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		// Marking the frame as animating makes onInterceptTouchEvent steal later moves from the
		// children.
		if (Math.abs(distanceX) > Math.abs(distanceY)) {
			// scroll the list horizontally so that views can be selected
			setIsAnimating(true);
			// Gesture distance is the reverse of the content movement, hence the sign flip.
			handleScroll((int) distanceX * -1);
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while a settle animation runs so a new drag can't fight it.
		if (isScrolling()) {
			return true;
		}
		else {
			boolean retValue = mGestureDetector.onTouchEvent(event);

			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP) {
				onTouchUp();
			}
			else if (action == MotionEvent.ACTION_CANCEL) {
				onTouchCancel();
			}

			return retValue;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every event is fed to the detector even when not intercepted, so a swipe that starts
		// over a child is still seen.
		mGestureDetector.onTouchEvent(event);

		// Intercept move events when there is an animation running
		return isAnimating();
	}

	private synchronized boolean isAnimating() {
		return mIsAnimating;
	}

	private synchronized void setIsAnimating(boolean isAnimating) {
		this.mIsAnimating = isAnimating;
	}

	private synchronized boolean isScrolling() {
		return mIsScrolling;
	}

	private synchronized void setIsScrolling(boolean isScrolling) {
		this.mIsScrolling = isScrolling;
	}

	/**
	 * Moves all children horizontally by the given amount, bounded so that
	 * the first and last children can't be swiped past their centers.
	 * 
	 * @param delta
	 *            Pixel offset by which to scroll
	 */
	private void handleScroll(int delta) {
        int boundedDelta = getBoundedMotionDelta(delta < 0, delta);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            v.offsetLeftAndRight(boundedDelta);
        }

        // Receives the unbounded delta, not the clamped one actually applied.
        onOffsetApplied(delta);

        invalidate();
    }

    protected void onOffsetApplied(int delta) {
	}

	/**
	 * Positions the child at the given offset
	 * 
	 * @param child
	 *            Child to position
	 * @param params
	 *            LayoutParams for the child
	 * @param offset
	 *            Offset at which to place the child
	 */
	protected void positionChild(View child, ViewGroup.LayoutParams params, int offset,
	        boolean toRight) {
		// Uses the specs saved in onMeasure, so positioning before the first measure passes zero
		// specs.
		int heightSpec = getChildMeasureSpec(mHeightMeasureSpec, 0, params.height);
		int widthSpec = getChildMeasureSpec(mWidthMeasureSpec, 0, params.width);

		child.measure(widthSpec, heightSpec);

		int childTop = 0;
		int childBottom = childTop + child.getMeasuredHeight();
		int width = child.getMeasuredWidth();
		int childLeft;
		int childRight;
		if (toRight) {
			childLeft = offset;
			childRight = childLeft + width;
		}
		else {
			childLeft = offset - width;
			childRight = offset;
		}
		child.layout(childLeft, childTop, childRight, childBottom);
	}

	/**
	 * Scrolls from the selected child's right edge plus spacing to 0, which brings the next child
	 * to the left edge.
	 */
	private synchronized void flingLeft(float velocityX) {
		if (!isScrolling()) {
			setIsAnimating(true);
			View v = getChildAt(getSelectedViewIndex());
			if ((getChildCount() == 0) || v == null) {
				return;
			}
			mScrollManager.startScroll(v.getRight() + getSpacing(), 0);
		}
	}

	private synchronized void flingRight(float velocityX) {
		if (!isScrolling()) {
			setIsAnimating(true);
			View v = getChildAt(getSelectedViewIndex());
			if (getChildCount() == 0 || v == null) {
				return;
			}
			// Scrolls the selected child's left edge minus spacing to the frame width, pushing it
			// out to the right and revealing the previous one.
			mScrollManager.startScroll(v.getLeft() - getSpacing(), getWidth());
		}
	}

	/**
	 * Given a motion event and its delta x in the horizontal direction, this
	 * method decides the distance to move and enforces bounds for swiping so
	 * that the first and last children can't be moved past their centers.
	 * @param motionToLeft - flag to indicate if the delta is a left or right shift
     * @param deltaX - delta in the x direction.
     * @return the bounded delta for the animation to go to.
	 */
	private int getBoundedMotionDelta(boolean motionToLeft, int deltaX) {

		// Moving left checks the last child, moving right the first, since those are the ones that
		// could be dragged out of reach.
		View child = getChildAt(motionToLeft ? getChildCount() - 1 : 0);
		int swipeBoundry;

		if (child != null) {
            // get center of the child, we do this by taking the starting point
            // and adding half its width
			int childPosCenter = child.getLeft() + (child.getWidth() / 2);
			boolean showCenter = false;
			if (motionToLeft) {
				swipeBoundry = 0;
				showCenter = (childPosCenter <= swipeBoundry);
				if (showCenter) {
					deltaX = 0;
				}
				else {
				    // stop once the child's center reaches the boundary
					swipeBoundry -= (child.getWidth() / 2);
					// Negative limit, so Math.max lets the leftward delta be no larger than what
					// brings the last child's center to the left boundary.
					int maxDelta = (child.getLeft() - swipeBoundry) * -1;
					deltaX = Math.max(deltaX, maxDelta);
				}
			}
			else {
				swipeBoundry = getWidth();
				showCenter = childPosCenter >= swipeBoundry;
				if (showCenter) {
					deltaX = 0;
				}
				else {
					swipeBoundry += child.getWidth() / 2;
					deltaX = Math.min(deltaX, swipeBoundry - child.getRight());
				}
			}
		}
		return deltaX;
	}

	private void onTouchUp() {
		snapToEdge();
	}

	private void onTouchCancel() {
		snapToEdge();
	}

	/**
	 * On release the selected child, chosen by most visible width, scrolls its left edge back to
	 * 0. Nothing happens if no drag set the animating flag.
	 */
	private synchronized void snapToEdge() {
		if (isScrolling()) {
			return;
		}
			
		View v = selectChild();
		if ((getChildCount() == 0) || v == null) {
			return;
		}
			
		if (isAnimating()) {
			int position = v.getLeft();
			mScrollManager.startScroll(position, 0);
		}
	}

	protected int getSelectedViewIndex() {
		return mSelectedViewIndex;
	}

	protected void setSelectedViewIndex(int selectedViewIndex) {
	    this.mSelectedViewIndex = selectedViewIndex;
	}

	public void setSelectedPosition(int position) {
		mSelectedPosition = position;
		mSelectedViewIndex = position;
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	/**
	 * Selects the child with the largest part of its width inside this view's
	 * bounds and updates the selected position accordingly
	 */
	private synchronized View selectChild() {

		int viewRightBoundry = this.getWidth();
		int viewLeftBoundry = 0;

		View widthScoreSelectedChild = null;
		int widthScore = 0;
		int widthSelectedIndex = 0;
		int childLeft, childRight;

        int numChildren = getChildCount();
        for (int i = 0; i < numChildren; i++) {

            View child = getChildAt(i);
			childRight = child.getRight();
			childLeft = child.getLeft();

			if (childRight < viewLeftBoundry || childLeft > viewRightBoundry) {
				// This is definitely not selected
				continue;
			}

            // get the width visible in the current view port (i.e. its actual
            // width, unless it extends beyond the viewport bounds)
            int visibleWidth = Math.min(childRight, viewRightBoundry) - Math.max(childLeft, viewLeftBoundry);

			if (visibleWidth > widthScore) {
				widthScore = visibleWidth;
				widthSelectedIndex = i;
				widthScoreSelectedChild = child;
			}
		}
			
		// Position and view index are moved by the same amount so they stay aligned.
		if (widthSelectedIndex != getSelectedViewIndex()) {
		    int indexDelta = widthSelectedIndex - getSelectedViewIndex();
			int currentPosition = getSelectedPosition();
			setSelectedPosition(currentPosition + (indexDelta));
			setSelectedViewIndex(widthSelectedIndex);
		}

		return widthScoreSelectedChild;
	}

	protected boolean viewsAvailable() {
		return getChildCount() > 0;
	}

	/**
	 * Reselects after the scroll so the listener receives the final position.
	 */
	private void scrollFinished() {
		selectChild();
		setIsScrolling(false);
		setIsAnimating(false);
		notifySwipeComplete();
	}
	
	public void setHorizontalSwipeListener(HorizontalSwipeListener horizontalSwipeListener) {
	    this.horizontalSwipeListener = horizontalSwipeListener;
	}
	
	private void notifySwipeComplete() {
	    if (horizontalSwipeListener != null) {
	        horizontalSwipeListener.onSwipeComplete(getSelectedPosition());
	    }
	}

	/**
	 * Drives a Scroller frame by frame on the UI thread, applying only the change since the
	 * previous frame through handleScroll.
	 */
	private class ScrollManager implements Runnable {

		private Scroller mScroller;
		private int previousX;

		public ScrollManager(Context context) {
			mScroller = new Scroller(context, new AccelerateInterpolator());
		}

		public void startScroll(int startX, int finalX) {
			
			/* If scrolling is already running, then the request for this
			 * scroll is ignored.
			 * */
			if (isScrolling()) {
				logger.w("startScroll requested while a scroll was already in progess");
				return;
			}
			
			setIsScrolling(true);
			setIsAnimating(true);

			// Drops any pending frame so two runnables can't step the same Scroller.
			SwipeFrame.this.removeCallbacks(this);

			int dx = finalX - startX;
			// A zero distance finishes at once; it would also give a zero duration.
			if (dx == 0) {
				scrollFinished();
			}
			else {
				// Duration scales with distance relative to the frame width, e.g. 200 px in a 400
				// px frame with 400 ms gives 200 ms.
				int duration = (int) (((float) Math.abs(dx) / SwipeFrame.this.getWidth()) * mScrollDuration);

				previousX = startX;
				mScroller.startScroll(startX, 0, dx, 0, duration);
				SwipeFrame.this.post(this);
			}
		}

		@Override
		public void run() {
		    // The position is read after computeScrollOffset so the last frame still applies its
		    // final step before finishing.
		    boolean finished = !mScroller.computeScrollOffset();
			int delta = mScroller.getCurrX() - previousX;
			previousX = mScroller.getCurrX();
			handleScroll(delta);
			if (finished) {
				scrollFinished();
			}
			else {
				SwipeFrame.this.post(this);
			}
		}
	}

}
