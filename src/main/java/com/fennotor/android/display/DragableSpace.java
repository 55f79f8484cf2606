/*
 * Pages its children vertically: each child is measured to the container's exact size and stacked
 * with GAP pixels between, and vertical drags scroll the content and then settle on one page.
 * onInterceptTouchEvent takes the gesture from the children once the finger passes the touch slop,
 * and onTouchEvent tracks velocity and drag direction. snapToScreen starts a Scroller animation
 * that computeScroll advances frame by frame, with mScrollY mirroring the scroll position between
 * these steps. Horizontal swipes never scroll; they play a nudge animation and notify the
 * HorizontalSwipeListener, and all gestures can be switched off.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import com.fennotor.android.display.views.HorizontalSwipeListener;
import com.fennotor.android.utils.Logger;

public class DragableSpace extends ViewGroup {

	/** How much space between the child screens. */
	private static final int GAP = 20;

	/** The current vertical scroll position */
	private int mScrollY = 0;

	/** The current page selected */
	private int mCurrentScreen;

	/** A means of scrolling the view */
	private Scroller mScroller;

	private static final int TOUCH_STATE_REST = 0;

	private static final int TOUCH_STATE_SCROLLING = 1;

	private static final int DRAG_DIRECTION_NONE = 0;

	private static final int DRAG_DIRECTION_HORIZONTAL = 1;

	private static final int DRAG_DIRECTION_VERTICAL = 2;

	/**
	 * Set at most once per gesture to vertical or horizontal, and reset on down, up and cancel, so
	 * a gesture cannot switch direction midway.
	 */
	private int dragDirection = DRAG_DIRECTION_NONE;

	/**
	 * Serves both as the units for computeCurrentVelocity, giving pixels per second, and as the
	 * fling threshold of 1000 pixels per second.
	 */
	private static final int X_SNAP_VELOCITY = 1000;

	private static final int Y_SNAP_VELOCITY = 1000;

	private VelocityTracker mVelocityTracker;

	private Animation nudgeLeft;

	private Animation nudgeRight;

	private static final Logger logger = Logger
			.getInstance(DragableSpace.class);

	private float mLastMotionX;
	private float mLastMotionY;
	private float mStartX = 0;
	private float mStartY = 0;

	private int mTouchState = TOUCH_STATE_REST;

	private int mTouchSlop = 0;

	private HorizontalSwipeListener horizontalSwipeListener;

	private boolean enabled = true;

	public DragableSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);

		// Detect touch motions
		mTouchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();

		// Set layout
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);

		// Cache animations
		nudgeLeft = AnimationUtils.loadAnimation(context, R.anim.nudge_left);
		nudgeRight = AnimationUtils.loadAnimation(context, R.anim.nudge_right);

		mCurrentScreen = 0;
	}

	public DragableSpace(Context context) {
		super(context);
		mScroller = new Scroller(context);

		mTouchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();

		// Set layout
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);

		// Cache animations
		nudgeLeft = AnimationUtils.loadAnimation(context, R.anim.nudge_left);
		nudgeRight = AnimationUtils.loadAnimation(context, R.anim.nudge_right);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!enabled) {
			return false;
		}
		int action = ev.getAction();
		// Once a drag is under way, every further move is intercepted without re-checking, so the
		// children stop receiving it.
		if ((action == MotionEvent.ACTION_MOVE)
				&& (mTouchState != TOUCH_STATE_REST)) {
			return true;
		}

		final float y = ev.getY();
		final float x = ev.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			mLastMotionX = x;
			mStartX = x;
			mStartY = y;
			dragDirection = DRAG_DIRECTION_NONE;

			// A down while the scroller is still animating is intercepted at once, so that
			// onTouchEvent can abort the animation.
			mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST
					: TOUCH_STATE_SCROLLING;
			break;

		case MotionEvent.ACTION_MOVE:
			final int yDiff = (int) Math.abs(y - mLastMotionY);
			final int xDiff = (int) Math.abs(x - mLastMotionX);
			boolean yMoved = yDiff > mTouchSlop;
			boolean xMoved = xDiff > mTouchSlop;

			// Movement beyond the touch slop on either axis starts intercepting, so horizontal
			// swipes are taken from the children as well.
			if (yMoved || xMoved) {
				mTouchState = TOUCH_STATE_SCROLLING;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			logger.d("action up: TOUCH_STATE_REST");
			mTouchState = TOUCH_STATE_REST;
			dragDirection = DRAG_DIRECTION_NONE;
			break;
		}

		return mTouchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!enabled) {
			return false;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		final int action = event.getAction();
		final float y = event.getY();
		final float x = event.getX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionY = y;
			mStartX = x;
			mStartY = y;
			dragDirection = DRAG_DIRECTION_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (allowVerticalMotion(event)) {
				dragDirection = DRAG_DIRECTION_VERTICAL;
				// Scroll to follow the motion event
				int deltaY = (int) (mLastMotionY - y);
				mLastMotionY = y;

				if (deltaY < 0) {
					logger.d("Pulling down");
					scrollBy(0, deltaY);
				} else {
					if (deltaY > 0) {
						logger.d("Pushing UP");
						scrollBy(0, deltaY);
					}
				}
			} else {
				if (startDragHorizontal(event)) {
					logger
							.d("User is moving horizontally now, no scrolling allowed now");
					dragDirection = DRAG_DIRECTION_HORIZONTAL;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			logger.d("event : up");
			final VelocityTracker velocityTracker = mVelocityTracker;
			// With units of 1000, velocities are in pixels per second, and a positive y velocity
			// means the finger moved down.
			velocityTracker.computeCurrentVelocity(X_SNAP_VELOCITY);
			int yVelocity = (int) velocityTracker.getYVelocity();
			int xVelocity = (int) velocityTracker.getXVelocity();
			// When vertical speed dominates, a fling faster than 1000 pixels per second moves one
			// page. At the first or last page it falls back to the nearest page.
			if (Math.abs(yVelocity) > Math.abs(xVelocity)) {
				if (yVelocity > Y_SNAP_VELOCITY && mCurrentScreen > 0) {
					// Fling hard enough to move down
					logger.d("Flinging down");
					snapToScreen(mCurrentScreen - 1);
				} else if (yVelocity < -Y_SNAP_VELOCITY
						&& mCurrentScreen < getChildCount() - 1) {
					// Fling hard enough to move up
					logger.d("Flinging up");
					snapToScreen(mCurrentScreen + 1);
				} else {
					snapToDestination();
				}

				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
			} else {
				// When horizontal speed dominates, the content snaps back to the nearest page.
				// Only a gesture already marked horizontal and faster than 1000 pixels per second
				// fires a swipe.
				snapToDestination();
				if (dragDirection == DRAG_DIRECTION_HORIZONTAL) {
					if (xVelocity > X_SNAP_VELOCITY) {
						onSwipeRight();
					} else if (xVelocity < -X_SNAP_VELOCITY) {
						onSwipeLeft();
					}
				}
			}
			mTouchState = TOUCH_STATE_REST;
			dragDirection = DRAG_DIRECTION_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			logger.d("event : cancel");
			mTouchState = TOUCH_STATE_REST;
			dragDirection = DRAG_DIRECTION_NONE;
			break;
		}

		mScrollY = getScrollY();
		return true;
	}

	/**
	 * Allows vertical scrolling only while three things hold: no horizontal drag has begun,
	 * horizontal speed stays under 1000 pixels per second, and the finger is more than GAP (20)
	 * pixels above or below the down point.
	 */
	protected boolean allowVerticalMotion(MotionEvent evt) {
		VelocityTracker moveVelocityTracker = mVelocityTracker;
		moveVelocityTracker.computeCurrentVelocity(X_SNAP_VELOCITY);

		float distanceY = Math.abs(evt.getY() - mStartY);
		boolean xVelocityOk = false;
		if (Math.abs(moveVelocityTracker.getXVelocity()) < (float) X_SNAP_VELOCITY) {
			xVelocityOk = true;
		}
		boolean dragDirectionOk = false;
		if ((dragDirection == DRAG_DIRECTION_NONE)
				|| (dragDirection == DRAG_DIRECTION_VERTICAL)) {
			dragDirectionOk = true;
		}
		boolean thresholdOk = false;
		if (distanceY > (float) GAP) {
			thresholdOk = true;
		}
		return dragDirectionOk && xVelocityOk && thresholdOk;
	}

	/**
	 * A horizontal drag can only start before any direction is chosen, once the finger is at least
	 * the touch slop away horizontally from the down point.
	 */
	protected boolean startDragHorizontal(MotionEvent evt) {
		if (dragDirection == DRAG_DIRECTION_NONE) {
			if (Math.abs(evt.getX() - mStartX) >= mTouchSlop) {
				return true;
			}
		}
		return false;
	}

	private void onSwipeLeft() {
		startAnimation(nudgeLeft);
		if (horizontalSwipeListener != null) {
			horizontalSwipeListener.swipeLeft();
		}
	}

	private void onSwipeRight() {
		startAnimation(nudgeRight);
		if (horizontalSwipeListener != null) {
			horizontalSwipeListener.swipeRight();
		}
	}

	/**
	 * Rounds to the nearest page by adding half a page height. For example, with a height of 800
	 * and mScrollY of 1300, (1300 + 400) / 800 gives page 2.
	 */
	private void snapToDestination() {
		final int screenHeight = getHeight();
		final int whichScreen = (mScrollY + (screenHeight / 2))
				/ screenHeight;
		snapToScreen(whichScreen);
	}

	/**
	 * Clamps the page into range, then scrolls from mScrollY to the page top plus the gaps above
	 * it, taking twice the distance in milliseconds. For page 2 at height 800 from 1300, the
	 * target is 1600, delta 300 and offset 40, so it scrolls 340 pixels in 680 ms.
	 */
	public void snapToScreen(int whichScreen) {
		if (whichScreen > getChildCount() - 1) {
			whichScreen = getChildCount() - 1;
		} else if (whichScreen < 0) {
			whichScreen = 0;
		}

		logger.d("snap To Screen " + whichScreen);
		mCurrentScreen = whichScreen;
		final int newY = whichScreen * getHeight();
		final int delta = newY - mScrollY;

		logger.d("position: " + mScrollY + ": " + (delta));

		int offset = whichScreen * GAP;

		mScroller.startScroll(0, mScrollY, 0, delta + offset, Math
				.abs(delta + offset) * 2);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Stacks visible children top to bottom with GAP pixels between them, so page i starts at
		// i times (height + GAP) when every child has the container height. Gone children take no
		// space.
		int childTop = 0;
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View view = getChildAt(i);
			if (view.getVisibility() != View.GONE) {
				int childHeight = view.getMeasuredHeight();
				view.layout(0, childTop, view.getMeasuredWidth(), childTop
						+ childHeight);
				childTop += childHeight + GAP;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Both dimensions must be EXACTLY or measuring throws IllegalStateException, since every
		// child is measured with these same specs to fill the container.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("error mode.");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("error mode.");
		}

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}

		logger.d("moving to screen " + mCurrentScreen);
		// Jumps straight to the selected page after each measure, so a new size keeps the same
		// page in view; for example, page 1 at height 800 lands at 820.
		int offset = mCurrentScreen * GAP;
		scrollTo(0, mCurrentScreen * height + offset);
	}

	@Override
	public void computeScroll() {
		// While the Scroller is running, moves to its current offset and asks for another frame;
		// once it has finished, nothing changes.
		if (mScroller.computeScrollOffset()) {
			mScrollY = mScroller.getCurrY();
			scrollTo(0, mScrollY);
			postInvalidate();
		}
	}

	public void setHorizontalSwipeListener(
			HorizontalSwipeListener horizontalSwipeListener) {
		this.horizontalSwipeListener = horizontalSwipeListener;
	}

	/**
	 * While disabled, both touch handlers return false, so events go to the children and no
	 * scrolling or swiping happens.
	 */
	public void disableGestures() {
		enabled = false;
	}

	public void enableGestures() {
		enabled = true;
	}

}
