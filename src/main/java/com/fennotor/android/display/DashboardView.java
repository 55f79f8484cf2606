package com.fennotor.android.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.views.BalanceBar;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of the dashboard: burn, consumed, the balance, steps, moderate and vigorous minutes and
 * sleep, each row with its coloured tag and icon, its value, what remains of its target (or how far it is over)
 * and a bar filled to the share of the target reached.
 */
public class DashboardView extends LinearLayout {

    private static final Logger logger = Logger.getInstance(DashboardView.class);

    private final Animation nudgeLeft;
    private final Animation nudgeRight;

    private final List<Row> rows = new ArrayList<Row>();
    private final BalanceBar balanceBar;

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // Each animation is loaded once here and reused on every nudge.
        nudgeLeft = AnimationUtils.loadAnimation(context, R.anim.nudge_left);
        nudgeRight = AnimationUtils.loadAnimation(context, R.anim.nudge_right);

        // Rows appear in the order added. The balance bar sits between consumed and steps, with a
        // separator on either side.
        addRow(DashboardDataType.BURN, R.string.dashboard_label_burn, R.drawable.ic_flame, R.color.dashboard_burn);
        addRow(DashboardDataType.CONSUME, R.string.dashboard_label_consumed, R.drawable.ic_apple, R.color.dashboard_consume);

        addView(new DashboardSeparatorRowView(context));
        balanceBar = new BalanceBar(context);
        addView(balanceBar);
        addView(new DashboardSeparatorRowView(context));

        addRow(DashboardDataType.STEPS, R.string.dashboard_label_steps, R.drawable.ic_steps, R.color.dashboard_steps);
        addRow(DashboardDataType.MODERATE, R.string.dashboard_label_moderate, R.drawable.ic_walk, R.color.dashboard_moderate);
        addRow(DashboardDataType.VIGOROUS, R.string.dashboard_label_vigorous, R.drawable.ic_run, R.color.dashboard_vigorous);
        addRow(DashboardDataType.SLEEP, R.string.dashboard_label_sleep, R.drawable.ic_moon, R.color.dashboard_sleep);
    }

    private void addRow(DashboardDataType type, int labelId, int iconId, int colorId) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the row gets this layout's params but is returned itself. It is
        // added here and also kept in rows.
        View rowView = inflater.inflate(R.layout.dashboard_row, this, false);
        addView(rowView);
        rows.add(new Row(rowView, type, labelId, iconId, colorId));
    }

    /**
     * Shows the set's values against its targets. Must run on the UI thread.
     */
    public void setDashboardDataSet(DashboardDataSet dataSet) {
        // Read once per update, so every row and the bar use the same unit.
        boolean energyInJoules = isEnergyInJoules();
        for (Row row : rows) {
            row.show(dataSet, energyInJoules);
        }
        // BALANCE has no row of its own and goes to the bar.
        double balance = dataSet.getActualValue(DashboardDataType.BALANCE);
        balanceBar.setBalance(energyInJoules ? UserUtil.caloriesToJoules(balance) : balance);
    }

    /**
     * Shows the rows empty, as for a day without data.
     */
    public void clearData() {
        setDashboardDataSet(new DashboardDataSet());
    }

    public void nudgeLeft() {
        startAnimation(nudgeLeft);
    }

    public void nudgeRight() {
        startAnimation(nudgeRight);
    }

    private boolean isEnergyInJoules() {
        PreferencesDAO preferencesDAO = new PreferencesDAO(getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        // If the preferences cannot be loaded, energy is shown in calories.
        try {
            return preferencesDAO.loadFromCache().getEnergyInJoules();
        } catch (DataLoadException e) {
            logger.e(e, "Error loading user preferences");
            return false;
        }
    }

    /**
     * Formats a value of the given type: energy as a whole number in the user's unit, minutes as
     * h:mm, steps as a whole number. The sign is dropped.
     */
    private static String formatValue(DashboardDataType type, double value, boolean energyInJoules) {
        // The sign is dropped so that an over-target remainder shows as a plain amount. For
        // example, with a target of 2000 and an actual of 2300, the remainder of -300 shows as
        // "300" beside the over label.
        double abs = Math.abs(value);
        switch (type) {
            case BURN:
            case CONSUME:
                return Long.toString(Math.round(energyInJoules ? UserUtil.caloriesToJoules(abs) : abs));
            case MODERATE:
            case VIGOROUS:
            case SLEEP:
                // Rounded to whole minutes first, so 95.6 becomes 96.
                return DisplayUtils.minutesToHoursAndMinutes((int) Math.round(abs));
            default:
                return Long.toString(Math.round(abs));
        }
    }

    /**
     * The share of the target reached, from 0 to 1; 0 when there is no target.
     */
    private static float targetShare(double actual, double target) {
        // A missing or zero target gives an empty bar instead of a division by zero.
        if (target <= 0) {
            return 0f;
        }
        // Clamped to the range 0 to 1. For example, 2300 of 2000 fills the bar at 1, and a
        // negative actual shows at 0.
        return (float) Math.min(1.0, Math.max(0.0, actual / target));
    }

    /**
     * The views of one dashboard_row and the type it shows.
     */
    private class Row {
        private final DashboardDataType type;
        private final int barColor;
        private final TransitionTextView valueView;
        private final TextView remainingLabelView;
        private final TextView remainingValueView;
        private final DashboardRemainingView remainingView;

        Row(View rowView, DashboardDataType type, int labelId, int iconId, int colorId) {
            this.type = type;
            // The row's tag and its bar carry the colour of its type.
            this.barColor = getResources().getColor(colorId);
            rowView.findViewById(R.id.valueView).setBackgroundColor(barColor);
            ((ImageView) rowView.findViewById(R.id.iconLeftImageView)).setImageResource(iconId);
            ((TextView) rowView.findViewById(R.id.nameLeftTextView)).setText(labelId);
            valueView = (TransitionTextView) rowView.findViewById(R.id.valueLeftTextView);
            remainingLabelView = (TextView) rowView.findViewById(R.id.nameRightTextView);
            remainingValueView = (TextView) rowView.findViewById(R.id.valueRightTextView);
            remainingView = (DashboardRemainingView) rowView.findViewById(R.id.remainingView);
        }

        void show(DashboardDataSet dataSet, boolean energyInJoules) {
            double actual = dataSet.getActualValue(type);
            double target = dataSet.getTargetValue(type);

            valueView.changeText(formatValue(type, actual, energyInJoules));

            // A local copy, so the over-consume colour lasts for this show only. The next show
            // starts again from the type's colour.
            int barColor = this.barColor;
            if (target > 0) {
                double remaining = target - actual;
                // Exactly on target counts as remaining, with 0 left.
                boolean over = remaining < 0;
                int colorId = R.color.dashboard_remaining;
                if (over && type == DashboardDataType.CONSUME) {
                    // Eating past the target is the one case where being over is bad.
                    colorId = R.color.dashboard_over_consume;
                    barColor = getResources().getColor(colorId);
                } else if (over) {
                    colorId = R.color.dashboard_over;
                }
                remainingLabelView.setText(over ? R.string.dashboard_label_over : R.string.dashboard_label_remaining);
                remainingValueView.setText(formatValue(type, remaining, energyInJoules));
                remainingValueView.setTextColor(getResources().getColor(colorId));
            } else {
                // Without a target there is nothing to remain.
                remainingLabelView.setText("");
                remainingValueView.setText("");
            }

            remainingView.setBarColor(barColor);
            remainingView.moveTo(targetShare(actual, target));
            // The bar needs its width, so it moves once the row is laid out.
            remainingView.post(remainingView.animateMe);
        }
    }
}
