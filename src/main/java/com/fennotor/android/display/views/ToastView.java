/*
 * Shows one toast-style overlay window at a time through the WindowManager, using any view or a
 * built-in text layout. The window parameters are built once in the constructor: centred
 * horizontally, wrap-content size, translucent, toast window type, 0.85 alpha, and flags from
 * getLayoutFlags. showMessage wraps the text in a padded, rounded container and hands it to show.
 * show first removes any window still shown, so at most one is ever added. The window stays until
 * hide or the next show; nothing here removes it after a delay.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.R;

public class ToastView {

    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private Context ctx;
    private View currentView;

    public ToastView(Context ctx) {
        this.ctx = ctx;
        this.windowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        /* Initialize our params... */
        initLayoutParams();
    }

    protected void initLayoutParams() {
        this.layoutParams = new WindowManager.LayoutParams();
        this.layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // getLayoutFlags is overridable and runs during the constructor, so an override executes
        // before a subclass's own fields are initialised.
        this.layoutParams.flags = getLayoutFlags();
        this.layoutParams.format = PixelFormat.TRANSLUCENT;
        this.layoutParams.windowAnimations = android.R.style.Animation_Toast;
        this.layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        this.layoutParams.alpha = 0.85f;
    }

    protected int getLayoutFlags() {
        // The window never takes focus or touches, so input passes through it, and the screen
        // stays on while it is shown.
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }

    public void showMessage(String msg) {
        TextView mainTextView = new TextView(ctx);
        mainTextView.setText(msg);
        mainTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mainTextView.setTextColor(Color.parseColor("white"));
        mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);

        LinearLayout.LayoutParams mainTextViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout toastContainer = new LinearLayout(ctx);
        toastContainer.setOrientation(LinearLayout.VERTICAL);
        toastContainer.setBackgroundResource(R.layout.rounded_toast_shapes);

        toastContainer.addView(mainTextView, mainTextViewParams);
        // Padding is in raw pixels, unlike the text size, which is in dip.
        toastContainer.setPadding(30, 30, 30, 30);

        show(toastContainer);
    }

    /**
     * Each call replaces the previously shown window, so hide() removes the only one shown.
     */
    public void show(View view) {
        hide();
        this.currentView = view;
        this.windowManager.addView(view, this.layoutParams);

    }

    public void hide() {
        if (this.currentView != null) {
            // The window is removed only if the view is still attached; currentView is cleared
            // either way, so a second hide does nothing.
            if (this.currentView.getParent() != null) {
                this.windowManager.removeView(currentView);
            }
            this.currentView = null;

        }
    }
}
