/*
 * Receives drag offsets while a vertical gesture runs, then one outcome describing how it ended.
 */
package com.fennotor.android.display.views.gesture;

public interface VerticalNavigationListener {
  public void scrollBy(final int amountX, final int amountY);
  public void onFlingUp();
  public void onFlingDown();  
  public void onNoVerticalFling();
}
