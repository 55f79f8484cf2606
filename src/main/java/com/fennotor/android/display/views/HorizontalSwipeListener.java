package com.fennotor.android.display.views;

/**
 * The HorizontalSwipeListener defines an interface used to respond to views that can be swiped
 * in the horizontal direction.
 */
public interface HorizontalSwipeListener {

  /**
   * This method is called to notify clients that a swipe to the left has been initiated.
   */
  void swipeLeft();

  /**
   * This method is called to notify clients that a swipe to the right has been initiated.
   */
  void swipeRight();

  /**
   * This method is called to notify clients that a swipe has been completed.
   *
   * @param navigationDirection  An integer describing the direction of the swipe.
   */
  void onSwipeComplete(int navigationDirection);
}
