/*
 * Extends TabHost so a listener can veto each tab switch before it happens.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * Allows popping dialog boxes before switching tab setting.
 *
 * Use OnBeforeCurrentTabListener, setBeforeCurrentTabListener(). *do not use OnTabChangeListener*
 */
public class CancelableTabHost extends TabHost {

    /**
     * The default listener accepts every switch, so the host acts like a plain TabHost until one
     * is set.
     */
    private OnBeforeCurrentTabListener beforeCurrentTabListener = new OnBeforeCurrentTabListener() {
        @Override public boolean onBeforeCurrentTab(int newTabIndex) {
            return true;
        }
    };

    public CancelableTabHost(Context context) {
        super(context);
    }

    public CancelableTabHost(Context context, AttributeSet a) {
        super(context, a);
    }

    @Override
    public void setCurrentTab(int index) {
        // The switch goes through only if the listener returns true; false leaves the current tab
        // unchanged.
        if(beforeCurrentTabListener.onBeforeCurrentTab(index))
            super.setCurrentTab(index);
    }

    public void setBeforeCurrentTabListener(OnBeforeCurrentTabListener beforeCurrentTabListener) {
        // Passing null makes the next setCurrentTab throw a NullPointerException.
        this.beforeCurrentTabListener = beforeCurrentTabListener;
    }

    public interface OnBeforeCurrentTabListener {
        public boolean onBeforeCurrentTab(int newTabIndex);
    }
}
