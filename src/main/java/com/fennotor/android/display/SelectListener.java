/*
 * Callback pair marking the start and the end of a selection.
 */
package com.fennotor.android.display;

public interface SelectListener {
  void onSelectStart();

  void onSelectEnd();
}
