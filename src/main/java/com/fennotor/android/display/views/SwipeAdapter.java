/*
 * Adapter that can also report neighbouring and valid positions for swiping.
 */
package com.fennotor.android.display.views;

import android.widget.Adapter;

public interface SwipeAdapter extends Adapter {

	public boolean hasNext(int position);
	
	public boolean hasPrevious(int position);
	
	public boolean isValidPosition(int position);
}
