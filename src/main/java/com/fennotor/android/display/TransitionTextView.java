package com.fennotor.android.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class TransitionTextView extends TextView {

   private Animation fadeOutText;

   private Animation fadeInText;

   /**
    * Second TextView with the same attributes that crossfades with this one. It is never added to
    * a layout here, so the owner has to place it.
    */
   private TextView otherView;

   public TransitionTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
      fadeOutText = AnimationUtils.loadAnimation(context, R.anim.fade_out_text);
      fadeInText = AnimationUtils.loadAnimation(context, R.anim.fade_in_text);
      fadeOutText.setAnimationListener(new Animation.AnimationListener() {

         @Override
         public void onAnimationStart(Animation animation) {
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }

         @Override
         public void onAnimationEnd(Animation animation) {
         }
      });

      // Make a copy of this view
      otherView = new TextView(context, attrs);
      // Clears the id copied from attrs so the two views do not share an id.
      otherView.setId(0);
      otherView.setVisibility(View.INVISIBLE);

   }

   public void changeText(String newText) {
      // This code compares the old and new text and if different, uses a fade out and fade in animation
      // to change this view's text.
      if (!newText.equals(getText())) {
         // The other view is placed in no layout, so a showing view takes the new text itself and
         // fades it in. A hidden view does the same and fades the other view out.
         if (getVisibility() == View.VISIBLE) {
            setText(newText);
            startAnimation(fadeInText);
            otherView.setText(newText);
            otherView.setVisibility(View.VISIBLE);
            setVisibility(View.VISIBLE);
            otherView.startAnimation(fadeInText);
         }
         else {
            setText(newText);
            startAnimation(fadeInText);
            setVisibility(View.VISIBLE);
            otherView.setVisibility(View.VISIBLE);
            otherView.startAnimation(fadeOutText);
         }
      }
   }

}
