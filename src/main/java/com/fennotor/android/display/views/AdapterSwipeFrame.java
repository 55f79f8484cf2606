package com.fennotor.android.display.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fennotor.android.utils.Logger;

/**
 * SwipeFrame implementation that uses an underlying SwipeAdapter to create the child
 * views.  This class is intended to closely implement the way a standard android
 * ListView works using an underlying data provider.  Instead of returning all information
 * via "getItem", the SwipeAdapter provides a separate "hasNext" and "hasPrevious"
 * methods to provide flexibility to handle cases where the data provider is empty.
 */
public class AdapterSwipeFrame extends SwipeFrame {

    private static final Logger logger = Logger.getInstance(AdapterSwipeFrame.class);

    private SwipeAdapter mAdapter;
    private AdapterDataSetObserver mDataSetObserver;

   public AdapterSwipeFrame(Context context, AttributeSet attrs) {
       super(context, attrs);
   }

    public AdapterSwipeFrame(Context context) {
        super(context);
    }

    public synchronized SwipeAdapter getAdapter() {
        return mAdapter;
    }

    public synchronized void setAdapter(SwipeAdapter adapter) {

        // Unregister from any existing adapter
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;
        if (mAdapter != null) {
            // Establish a listener for the data set changes
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }

    }

    @Override
    protected boolean viewsAvailable() {
        // A null adapter and an empty adapter both mean nothing to lay out; doLayout and the
        // attach methods rely on this check before calling getAdapter().
        return (getAdapter() != null) && !getAdapter().isEmpty();
    }

    @Override
    protected void doLayout() {
        if (!viewsAvailable()) {
            return;
        }
        // Save the selected view's position
        int xPos = 0;
        // The left edge of the selected child is read before the frame is cleared, so a drag in
        // progress keeps its offset when the views are rebuilt.
        int selectedIndex = getSelectedViewIndex();
        View selectedChild = getChildAt(selectedIndex);
        if (selectedChild != null) {
            xPos = selectedChild.getLeft();
        }

        // Reset the frame
        removeAllViewsInLayout();

        // Add the selected view and set the current selected view index
        AdapterSwipeFrame.this.addView(getSelectedPosition(), true, xPos, true);

        // Set the selected view index
        setSelectedViewIndex(0);

        // If the xPos is > 0, then we are currently dragging to the right (meaning
        // we're adding a view to our left).
        if (xPos > 0) {
            logger.d("adding to left from xPos: " + xPos);
            attachToLeft();
        } else if (xPos < 0) {
            // We are currently dragging to the left (meaning we're adding a view to our
            // right).
            logger.d("adding to right from xPos: " + xPos);
            attachToRight();
        }

        // Redraw the frame
        invalidate();
    }

    @Override
    protected boolean hasNext() {
        // These assume an adapter is set; they are only reached after viewsAvailable() has
        // returned true.
        return getAdapter().hasNext(getSelectedPosition());
    }

    @Override
    protected boolean hasPrevious() {
        return getAdapter().hasPrevious(getSelectedPosition());
    }

    @Override
    protected void onOffsetApplied(int offset) {
        // An offset of zero falls into the positive branch and may attach views on the left.
        if (offset < 0) {
            if (hasNext()) {
                // If the offset is negative, the content moves left
                // and hence views need to be attached on the right.
                attachToRight();
            }
        } else {
            if (hasPrevious()) {
                // If the offset is positive, the content moves right
                // and hence views need to be attached on the left.
                attachToLeft();
            }
        }
    }

    /**
     * Attaches the next valid views from the adapter to the right of the frame.
     * Note, it is assumed that an existing view is already attached (when calling this
     * method the next position is calculated based upon the rightmost view right edge).
     */
    private void attachToRight() {
        int itemSpacing = getSpacing();
        int frameRight = getRight() - getLeft() - getPaddingRight();
        int curPosition;
        int curLeftEdge;
        int numViews = getChildCount();
        View prevIterationView = getChildAt(numViews - 1);
        if (prevIterationView != null) {
            // Positions on the right continue from the selected position plus one, which holds
            // only while the rightmost child is the selected view.
            curPosition = getSelectedPosition() + 1;
            curLeftEdge = prevIterationView.getRight() + itemSpacing;
        } else {
            // With no children numViews is 0, so the first position tried is -1 and the loop runs
            // only if the adapter accepts it.
            curPosition = numViews - 1;
            curLeftEdge = getPaddingLeft();
        }
        // Place the views on the right until the frame is filled
        while (curLeftEdge < frameRight &&
                getAdapter().isValidPosition(curPosition)) {
            // Each view starts one spacing past the previous right edge; for example a view ending
            // at 300 with spacing 10 puts the next left edge at 310.
            curLeftEdge = addView(curPosition, false, curLeftEdge, true).getRight() + itemSpacing;
            curPosition++;
        }
    }

    /**
     * Adds the previous valid views from the adapter to the left of the frame.
     */
    private void attachToLeft() {
        int itemSpacing = getSpacing();
        int curRightEdge;
        int frameLeft = getPaddingLeft();
        View prevIterationView = getChildAt(0);
        int curPosition;
        if (prevIterationView != null) {
            // Positions count down from the one before the selected position, while edges count
            // leftwards from the current leftmost child.
            curPosition = getSelectedPosition() - 1;
            curRightEdge = prevIterationView.getLeft() - itemSpacing;
        } else {
            curPosition = 0;
            curRightEdge = getRight() - frameLeft - getPaddingRight();
        }
        // Place the view on the left and add reference to position and view
        int count = 0;
        while (curRightEdge > frameLeft && getAdapter().isValidPosition(curPosition)) {
            // Index 0 inserts each new view before the existing children, so the leftmost view
            // stays at index 0.
            prevIterationView = addView(curPosition, false, curRightEdge, false);
            curRightEdge = prevIterationView.getLeft() - itemSpacing;
            curPosition--;
            count++;
        }

        int selectedViewIndex = getSelectedViewIndex();
        // Each view inserted at index 0 pushes the selected view one slot right; for example three
        // views added move index 0 to index 3.
        setSelectedViewIndex(selectedViewIndex + count);
    }

    /**
     * Sets the selected item position within the adapter.
     * @param position the selected position within the adapter.
     */
    @Override
    public void setSelectedPosition(int position) {
        super.setSelectedPosition(position);
        // A new position invalidates the old child order, so the selected view is taken to be the
        // first child again.
        setSelectedViewIndex(0);
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        final ViewGroup.LayoutParams params =
                new android.view.ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        return params;
    }

    /**
     * Fetches the view from the adapter at the position provided and adds it as part of the
     * frame.
     * @param position the position of the data within the adapter to fetch the view for.
     * @param selected if this view should be selected (i.e. is it the main view).
     * @param x the horizontal position the view should be drawn at.
     * @param fromLeft if the view should be added as the right most view (true) or the left most view (false).
     * @return the view that was added.
     */
    private View addView(int position, boolean selected, int x, boolean fromLeft) {

        // Fetch the view from the adapter
        View child = getAdapter().getView(position, null, this);

        logger.d("Attaching view for item position: " + position);
        ViewGroup.LayoutParams lp = child.getLayoutParams();

        // Use default layout params if none are set
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }

        // -1 appends the view on the right and 0 inserts it on the left, matching the order
        // attachToRight and attachToLeft rely on.
        addViewInLayout(child, fromLeft ? -1 : 0, lp);
        positionChild(child, lp, x, fromLeft);

        return child;
    }

    /**
     * Observer implementation that listens to the adapter for dataset changes
     * and updates the content as necessary.
     */
    private class AdapterDataSetObserver extends DataSetObserver {
        @Override public void onChanged() {
            // Any change or invalidation of the data set leads to a new layout pass, which
            // rebuilds the children through doLayout.
            requestLayout();
        }

        @Override public void onInvalidated() {
            requestLayout();
        }
    }

}
