/*
 * Shows a daily energy balance as a colored label, a rounded whole number and an arrow inside a
 * layout inflated from balance_bar. The constructor reads the deficit and surplus colors, builds a
 * PreferencesDAO over the "prefs" shared preferences, inflates the layout and caches its three
 * child views. setBalance then reads the joules preference again, picks the matching strings and
 * restyles those cached views. setBalance relies on the constructor having found the text, amount
 * and arrow views.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.R;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.utils.Logger;

/**
 * The balance bar is an indicator of whether or not the user is in a deficit
 * state or a surplus state for their daily Energy expenditure versus consumption.
 *
 * Zero is shown in the deficit color with its own text, and the number is shown as positive.
 */
public class BalanceBar extends LinearLayout {

  /**
   * Label texts, reloaded on every setBalance so that a change to the energy unit preference shows
   * on the next update.
   */
  private String deficitText;
  private String surplusText;
  private String balanceText;

  private final int deficitColor;
  private final int surplusColor;
  private ImageView arrow;
  private final PreferencesDAO preferencesDAO;

  private TextView descriptionView;
  private TextView valueView;

  private static final Logger logger = Logger.getInstance(BalanceBar.class);

  public void setBalance(final double newBalance) {

    // Falls back to the non-joules strings when the cached preferences can't be loaded; the error
    // is only logged.
    boolean energyInJoules = false;
    try {
      energyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
    } catch (DataLoadException e) {
      logger.e(e, "Error loading user preferences");
    }

    final Resources resources = getContext().getResources();

    if ( energyInJoules ) {
      deficitText = resources.getString(R.string.dashboard_balance_deficit_joules);
      surplusText = resources.getString(R.string.dashboard_balance_surplus_joules);
      this.balanceText = resources.getString(R.string.dashboard_balance_zero_joules);
    }
    else {

      deficitText = resources.getString(R.string.dashboard_balance_deficit);
      surplusText = resources.getString(R.string.dashboard_balance_surplus);
      balanceText = resources.getString(R.string.dashboard_balance_zero);
    }

    // A negative balance takes the surplus color, surplus text and an up arrow, while a positive
    // one takes the deficit color and a down arrow.
    if(newBalance < 0.0) {
      descriptionView.setTextColor(surplusColor);
      descriptionView.setText(surplusText);
      valueView.setTextColor(surplusColor);
      arrow.setVisibility(View.VISIBLE);
      arrow.setColorFilter(surplusColor);
      arrow.setImageResource(R.drawable.ic_arrow_up);
    } else if ( newBalance == 0.0) {
      descriptionView.setTextColor(deficitColor);
      descriptionView.setText(balanceText);
      valueView.setTextColor(deficitColor);
      arrow.setVisibility(View.INVISIBLE);
      arrow.setColorFilter(deficitColor);
      arrow.setImageResource(R.drawable.ic_arrow_up);
    }
    else {
      descriptionView.setTextColor(deficitColor);
      descriptionView.setText(deficitText);
      valueView.setTextColor(deficitColor);
      arrow.setVisibility(View.VISIBLE);
      arrow.setColorFilter(deficitColor);
      arrow.setImageResource(R.drawable.ic_arrow_down);

    }

    // The sign is carried by the color and the arrow, so the number is the rounded magnitude:
    // -123.6 shows "124" and 0.4 shows "0".
    valueView.setText( Long.toString(java.lang.Math.round(java.lang.Math.abs(newBalance))));
  }

  public BalanceBar(Context context) {

    super(context);

    Resources resources = getContext().getResources();

    deficitColor = resources.getColor(R.color.dashboard_balance_deficit);
    surplusColor = resources.getColor(R.color.dashboard_balance_surplus);

    preferencesDAO = new PreferencesDAO(getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE));

    boolean energyInJoules = false;
    try {
      energyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
    } catch (DataLoadException e) {
      logger.e(e, "Error loading user preferences");
    }

    if ( energyInJoules ) {
      deficitText = resources.getString(R.string.dashboard_balance_deficit_joules);
      surplusText = resources.getString(R.string.dashboard_balance_surplus_joules);
    }
    else {
      deficitText = resources.getString(R.string.dashboard_balance_deficit);
      surplusText = resources.getString(R.string.dashboard_balance_surplus);
    }


    LayoutInflater inflater = (LayoutInflater)context.getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);
    View rootView = inflater.inflate(R.layout.balance_bar, null);

    // The inflated root becomes this layout's child, so the findViewById calls below search within
    // it.
    BalanceBar.this.addView(rootView);

    descriptionView = (TextView) rootView.findViewById(R.id.text);
    valueView = (TextView) rootView.findViewById(R.id.amount);
    arrow = (ImageView) rootView.findViewById(R.id.arrow);
  }

}
