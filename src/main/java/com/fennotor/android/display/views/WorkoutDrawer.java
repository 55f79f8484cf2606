/*
 * Keeps the drawer handle's open/closed arrow in step with the drawer's state. Every explicit open
 * or close method flags the handle before passing the call to SlidingDrawer. The listeners
 * registered in init do the same when the drawer finishes opening or closing through dragging or
 * toggling. Each path looks up the handle child by its handle id and casts it to
 * WorkoutDrawerHandle, so the layout must supply a handle of that type.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

import com.fennotor.android.display.R;

public class WorkoutDrawer extends SlidingDrawer {

    public WorkoutDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public WorkoutDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Runs from both constructors, so the listeners are in place before any user interaction.
     */
    public void init() {
        setOnDrawerCloseListener(new OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
               WorkoutDrawerHandle handle = ((WorkoutDrawerHandle)WorkoutDrawer.this.findViewById(R.id.handle));
                handle.setClosed(true);
            }

        });

        setOnDrawerOpenListener(new OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {
                WorkoutDrawerHandle handle = ((WorkoutDrawerHandle)WorkoutDrawer.this.findViewById(R.id.handle));
                handle.setClosed(false);
            }
        });
    }

    /**
     * The flag is set before calling super so the handle redraws with the new arrow direction
     * along with the drawer.
     */
    @Override
    public void close() {
        WorkoutDrawerHandle handle = ((WorkoutDrawerHandle)findViewById(R.id.handle));
        handle.setClosed(true);
        super.close();
    }

    @Override
    public void open() {
        WorkoutDrawerHandle handle = ((WorkoutDrawerHandle)findViewById(R.id.handle));
        handle.setClosed(false);
        super.open();
    }

    @Override
    public void animateClose() {
        WorkoutDrawerHandle handle = ((WorkoutDrawerHandle)findViewById(R.id.handle));
        handle.setClosed(true);
        super.animateClose();
    }

    @Override
    public void animateOpen() {
        WorkoutDrawerHandle handle = ((WorkoutDrawerHandle)findViewById(R.id.handle));
        handle.setClosed(false);
        super.animateOpen();
    }

    /**
     * Both toggles add nothing here, so the handle flag is left to the open and close listeners
     * registered in init.
     */
    @Override
    public void animateToggle() {
        super.animateToggle();
    }

    @Override
    public void toggle() {
        super.toggle();
    }
}
