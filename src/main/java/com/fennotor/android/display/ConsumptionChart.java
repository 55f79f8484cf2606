/*
 * Replaces the base chart's graph with a nutrition detail panel for one date and one meal view:
 * three tables of micronutrient rows, a macronutrient pie and a row of meal buttons. init builds
 * the panel once and fills the nutrientViews and buttons maps that every later update reads.
 * refresh posts doRefresh to the handler, which resets the view to the whole day and then either
 * shows the loading mask or calls refreshView. refreshView takes the ConsumptionData for
 * currentView from the base response and passes it to the legend, pie, value and button updaters,
 * each of which shows zeros or empty state when that data is null.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fennotor.android.display.api.ConsumptionData;
import com.fennotor.android.display.api.ConsumptionResponse;
import com.fennotor.android.display.api.ConsumptionType;
import com.fennotor.android.display.api.Nutrient;
import com.fennotor.android.display.api.NutrientCode;
import com.fennotor.android.display.api.NutrientCode.Macro;
import com.fennotor.android.display.api.NutrientCode.Micro;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.model.PreferenceType.ConsumptionMethod;
import com.fennotor.android.display.views.PieView;
import com.fennotor.android.display.views.PieView.PieSlice;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Consumption chart
 *
 */
public class ConsumptionChart extends BaseChart<ConsumptionResponse> {
    /**
     * Shared by all instances; used only to report preference loading in isEnabled.
     */
    private static final Logger logger = Logger.getInstance(ConsumptionChart.class);

    /**
     * Keys that tie each legend item added in init to the values written later by populateLegend
     * and clearLegend; the same key must be used in both places.
     */
    private static final String LEGEND_ENERGY = "energy";
    private static final String LEGEND_CARBS = "carbs";
    private static final String LEGEND_FAT = "fat";
    private static final String LEGEND_PROTEIN = "protein";
    private static final String LEGEND_ALCOHOL = "alcohol";

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the view, so refresh
     * can be called from any thread while doRefresh still runs on the constructing thread.
     */
    private final Handler handler = new Handler();
    /**
     * Filled once in init with one row per micronutrient; updateValues looks up a row for every
     * Micro constant without a null check, so each constant needs an entry here.
     */
    private final Map<NutrientCode.Micro, TableRow> nutrientViews = new HashMap<NutrientCode.Micro, TableRow>();
    /**
     * Maps each meal view to its button in the inflated layout so updateButtons can style them by
     * type.
     */
    private final Map<ConsumptionType, Button> buttons = new HashMap<ConsumptionType, Button>();

    private View detailSectionView;
    private PieView pieView;

    /**
     * The meal whose data is shown; DAY is the whole day, and doRefresh resets it to DAY on every
     * refresh.
     */
    private ConsumptionType currentView = ConsumptionType.DAY;

    /**
     * Quick constructor.
     *
     * @param context
     * @param attrs
     */
    public ConsumptionChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Runs after the field initializers, so the maps and handler already exist when init fills
        // them.
        init(context);
    }

    /**
     * Picks the title resource by the user's energy unit preference, joules or the default unit.
     */
    private int getChartTitle() {
        return UserUtil.isEnergyPrefJoules() ? R.string.chart_title_consumption_joules : R.string.chart_title_consumption;
    }

    /**
     * Because we can't always present this information in a simple line graph
     * we will have to work around that:
     * <p/>
     * 1) Pull the graph view out of the inflated view
     * 2) Create the detail section
     * 3) Add it to the view in place of the graph.
     *
     * @param context
     */
    private void init(final Context context) {
        // Title and date are set before the graph is swapped out; the date title uses currentView,
        // which is already DAY here.
        setTitle(getChartTitle());
        setDisplayedDate(DateUtils.getToday());

        // The energy item takes only a label; the four macro items also get the colours that
        // updatePieChart uses for the matching slices.
        addLegendItem(LEGEND_ENERGY, getEnergyLegendLabel());
        addLegendItem(LEGEND_CARBS, R.string.chart_legend_consumption_carbs, R.color.chart_carbs);
        addLegendItem(LEGEND_FAT, R.string.chart_legend_consumption_fat, R.color.chart_fat);
        addLegendItem(LEGEND_PROTEIN, R.string.chart_legend_consumption_protein, R.color.chart_protein);
        addLegendItem(LEGEND_ALCOHOL, R.string.chart_legend_consumption_alcohol, R.color.chart_alcohol);
        setChartIcon(R.drawable.ic_apple, 200);

        // The graph view's parent is captured before removal, because after removeView the graph
        // no longer has a parent to look up.
        ViewGroup graphParent = (ViewGroup) getGraphView().getParent();
        // Remove the graph view, the detail section takes its place
        graphParent.removeView(getGraphView());

        // Set up the inflater to create the detail section
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the detail layout's root layout params are not applied until
        // addView gives it the container's defaults.
        detailSectionView = inflater.inflate(R.layout.consumption_layout, null);

        // Add the layout into the top level view
        graphParent.addView(detailSectionView);

        // Get the three tables
        TableLayout col1 = (TableLayout) detailSectionView.findViewById(R.id.column1);
        // For first column:
        nutrientViews.put(Micro.TOTAL_FAT, createRow(context, col1, R.string.chart_label_total_fat));
        // The final true argument indents the row and sets its label and value to a normal
        // typeface, marking saturated fat as a sub-item of total fat; fiber and sugar below are
        // treated the same way under total carbs.
        nutrientViews.put(Micro.SAT_FAT, createRow(context, col1, R.string.chart_label_sat_fat, true));
        nutrientViews.put(Micro.CHOLESTEROL, createRow(context, col1, R.string.chart_label_cholesterol));
        nutrientViews.put(Micro.SODIUM, createRow(context, col1, R.string.chart_label_sodium));
        nutrientViews.put(Micro.POTASSIUM, createRow(context, col1, R.string.chart_label_potassium));
        nutrientViews.put(Micro.TOTAL_CARB, createRow(context, col1, R.string.chart_label_total_carb));
        nutrientViews.put(Micro.FIBER, createRow(context, col1, R.string.chart_label_fiber, true));
        nutrientViews.put(Micro.SUGAR, createRow(context, col1, R.string.chart_label_sugar, true));
        nutrientViews.put(Micro.PROTEIN, createRow(context, col1, R.string.chart_label_protein));
        nutrientViews.put(Micro.ALCOHOL, createRow(context, col1, R.string.chart_label_alcohol));

        // For second column:
        TableLayout col2 = (TableLayout) detailSectionView.findViewById(R.id.column2);
        nutrientViews.put(Micro.SELENIUM, createRow(context, col2, R.string.chart_label_selenium));
        nutrientViews.put(Micro.ZINC, createRow(context, col2, R.string.chart_label_zinc));
        nutrientViews.put(Micro.NIACIN, createRow(context, col2, R.string.chart_label_niacin));
        nutrientViews.put(Micro.IRON, createRow(context, col2, R.string.chart_label_iron));
        nutrientViews.put(Micro.CALCIUM, createRow(context, col2, R.string.chart_label_calcium));
        nutrientViews.put(Micro.THIAMIN, createRow(context, col2, R.string.chart_label_thiamin));
        nutrientViews.put(Micro.COPPER, createRow(context, col2, R.string.chart_label_copper));
        nutrientViews.put(Micro.MAGNESIUM, createRow(context, col2, R.string.chart_label_magnesium));
        nutrientViews.put(Micro.CAFFEINE, createRow(context, col2, R.string.chart_label_caffeine));

        // For third column:
        TableLayout col3 = (TableLayout) detailSectionView.findViewById(R.id.column3);
        // Rows are added to each table in call order, so the order of these puts is the order
        // shown on screen.
        nutrientViews.put(Micro.B12, createRow(context, col3, R.string.chart_label_b12));
        nutrientViews.put(Micro.FOLATE, createRow(context, col3, R.string.chart_label_folate));
        nutrientViews.put(Micro.VITAMIN_A, createRow(context, col3, R.string.chart_label_vitamin_a));
        nutrientViews.put(Micro.VITAMIN_E, createRow(context, col3, R.string.chart_label_vitamin_e));
        nutrientViews.put(Micro.VITAMIN_C, createRow(context, col3, R.string.chart_label_vitamin_c));

        // Create the frame holder for the pie view
        FrameLayout pieHolder = new FrameLayout(context);
        // The pie is built in code rather than inflated and goes at the bottom of the third
        // column, after its vitamin rows.
        pieView = new PieView(context);

        // Size it up and anchor it appropriately within the holder
        int pieSize = DisplayUtils.dipToPixels(getResources(), 80);
        // The pie size is converted from 80 dip to pixels, while this padding is 4 raw pixels and
        // does not scale with screen density.
        pieHolder.setPadding(4, 4, 4, 4);
        pieView.setLayoutParams(new FrameLayout.LayoutParams(pieSize, pieSize, Gravity.CENTER));

        // Now add it to the holder, and the holder onto third column.
        pieHolder.addView(pieView);
        // Added after the vitamin rows, so the pie sits below them in the third column.
        col3.addView(pieHolder);

        // Each lookup relies on the id existing in the consumption layout; a missing id would put
        // null into the map and fail later when the button is styled.
        buttons.put(ConsumptionType.DAY, (Button) detailSectionView.findViewById(R.id.allButton));
        buttons.put(ConsumptionType.BREAKFAST, (Button) detailSectionView.findViewById(R.id.breakfastButton));
        buttons.put(ConsumptionType.AM_SNACK, (Button) detailSectionView.findViewById(R.id.amSnackButton));
        buttons.put(ConsumptionType.LUNCH, (Button) detailSectionView.findViewById(R.id.lunchButton));
        buttons.put(ConsumptionType.PM_SNACK, (Button) detailSectionView.findViewById(R.id.pmSnackButton));
        buttons.put(ConsumptionType.DINNER, (Button) detailSectionView.findViewById(R.id.dinnerButton));
        buttons.put(ConsumptionType.LATE_SNACK, (Button) detailSectionView.findViewById(R.id.lateSnackButton));
    }

    /**
     * Helper method to create and add "rows" to a table.
     *
     * @param context
     * @param table
     * @param label
     * @param indent
     * @return
     */
    private TableRow createRow(final Context context, final TableLayout table, final int label, final boolean indent) {
        // Now create the row
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh inflation per row; passing no parent means the row is attached only by the
        // addView below.
        TableRow row = (TableRow) inflater.inflate(R.layout.consumption_row, null);

        TextView labelView = (TextView) row.findViewById(R.id.label);
        // Indented rows get 7 pixels of left padding and a normal typeface on both label and
        // value, overriding whatever typeface the row layout sets.
        if (indent) {
            // If it should be indented - add the padding
            labelView.setPadding(7, 0, 0, 0);
            labelView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);

            TextView valueView = (TextView) row.findViewById(R.id.value);
            // And also adjust the value text
            valueView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        }

        // Set the label so that the row can be identified.
        labelView.setText(label);

        // Each table ends up holding alternating row and divider children, so child indexes do not
        // match row counts.
        table.addView(row);

        View horizontalDivider = new View(context);

        // A full-width, 1-pixel line in the mild foreground colour drawn under every row,
        // including the last one.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
        horizontalDivider.setLayoutParams(layoutParams);
        horizontalDivider.setBackgroundColor(getResources().getColor(R.color.mild_foreground_color));

        table.addView(horizontalDivider);

        return row;
    }

    /**
     * Convenience overload for the common non-indented row.
     */
    private TableRow createRow(final Context context, final TableLayout table, final int label) {
        return createRow(context, table, label, false);
    }

    /**
     * Called when changing chart data.
     *
     * @param data
     */
    private void populateLegend(final ConsumptionData data) {
        // Null data, meaning no response or no entry for the current meal, resets the legend to
        // zeros rather than leaving old values.
        if (data == null) {
            clearLegend();
        } else {
            // Energy is converted to the user's preferred unit by UserUtil.convertEnergy and
            // rounded to a whole number, so 512.6 after conversion shows as "513".
            setLegendValue(LEGEND_ENERGY,
                    Long.toString(Math.round(
                            UserUtil.convertEnergy(
                                    Integer.valueOf(data.getCalories())))));
            // Each macro share arrives as a fraction and is shown as a rounded percentage; a null
            // share shows as "0%".
            setLegendValue(LEGEND_CARBS, toPercentString(data.getMacroPercent(Macro.CARBS)));
            setLegendValue(LEGEND_FAT, toPercentString(data.getMacroPercent(Macro.FAT)));
            setLegendValue(LEGEND_PROTEIN, toPercentString(data.getMacroPercent(Macro.PROTEIN)));
            setLegendValue(LEGEND_ALCOHOL, toPercentString(data.getMacroPercent(Macro.ALCOHOL)));
        }
    }

    /**
     * Helper method to convert a percent do a value. Expects to receive the floating point
     * value. Example: 0.25 will return "25%"
     *
     * @param macroPercent
     * @return
     */
    private String toPercentString(final Float macroPercent) {
        // Example: 0.254 becomes 25.4 after multiplying by 100, Math.round gives 25, and the
        // result is "25%"; null returns "0%" without unboxing.
        return macroPercent == null ? "0%" : (Math.round((macroPercent.floatValue() * 100)) + "%");
    }

    @Override
    protected boolean hasData(final ConsumptionResponse baseResponse) {
        return false;
    }

    @Override
    protected void populateChart(final ConsumptionResponse baseResponse) {
    }

    @Override
    protected void populateLegend(final ConsumptionResponse baseResponse) {
    }

    /**
     * Called to clear the legend.
     */
    @Override
    protected void clearLegend() {
        // We don't need to clear anything, just reset to zeros
        setLegendValue(LEGEND_ENERGY, "0");
        // These zero strings match the formats populateLegend produces, so an empty legend looks
        // like a day with no intake.
        setLegendValue(LEGEND_CARBS, "0%");
        setLegendValue(LEGEND_FAT, "0%");
        setLegendValue(LEGEND_PROTEIN, "0%");
        setLegendValue(LEGEND_ALCOHOL, "0%");
    }

    @Override
    public boolean isEnabled() {
        // Reads cached preferences from the private "prefs" shared preferences on every call.
        PreferencesDAO dao = new PreferencesDAO(getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE));
        // The default applies if loading fails, so a preference load error leaves the chart
        // enabled.
        ConsumptionMethod consumeMethod = ConsumptionMethod.LOG_MEALS;

        try {
            consumeMethod = dao.loadFromCache().getConsumptionMethod();
        } catch (DataLoadException e) {
            logger.e("Error loading preferences");
        }

        // If we read the user preference to log meals or to get data from a 3rd party, the consumption chart will be active
        boolean isChartEnabled = ConsumptionMethod.LOG_MEALS.equals(consumeMethod)
                || ConsumptionMethod.THIRD_PARTY.equals(consumeMethod);
        // Logs the inverse of the result, printing "no" when the chart stays enabled.
        logger.d("Is the consumption chart being disabled? " + (isChartEnabled ? "no" : "yes"));

        return isChartEnabled;
    }

    /**
     * Refresh the data for the currently selected date.
     */
    @Override
    public void refresh() {
        // Posting instead of calling doRefresh directly keeps view updates on the handler's thread
        // and defers them until the current message finishes.
        handler.post(refreshRunnable);
    }

    /**
     * One shared Runnable instance is posted, so several quick refresh calls queue the same task
     * once per post.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            doRefresh();
        }
    };

    /**
     * Public, so a caller already on the view's thread can refresh synchronously without going
     * through the handler.
     */
    public void doRefresh() {
        // When refreshing set the detail view to be the main one
        currentView = ConsumptionType.DAY;

        // While the base class is still loading, only the mask is shown and the old values stay in
        // place underneath.
        if (isLoading()) {
            showLoadingMask();
        } else {
            // Refresh the legend, pie chart, values and buttons
            refreshView();
            hideLoadingMask();
        }

        // Forces a redraw in both branches so the mask or the new values appear.
        invalidate();
    }

    /**
     * Uses currentView as it is, so calling setCurrentView and then this method shows a single
     * meal, whereas doRefresh would reset to DAY first.
     */
    public void refreshView() {
        ConsumptionData data = null;
        // With no response, data stays null and every updater below shows its empty state.
        if (getBaseResponse() != null) {
            // Update the date first
            setDisplayedDate(getBaseResponse().getDate());
            // The date is set before reading the meal data so the title reflects both the
            // response's date and currentView.
            data = getBaseResponse().getConsumptionData(currentView);
        }

        // Order does not matter among these four; each reads only data, currentView and the base
        // response.
        populateLegend(data);
        updatePieChart(data);
        updateValues(data);
        updateButtons();
    }

    /**
     * Helper method to update the title due to the current displayed date.
     *
     * @param date
     */
    @Override
    public void setDisplayedDate(final String date) {
        // A null or empty date is ignored, leaving both currentDate and the shown title unchanged.
        if (date != null && !"".equals(date)) {
            // Keep the actual displayed date
            currentDate = date;

            // The title is the formatted date, plus " - " and the meal's description when that
            // description is not empty; for example a lunch view appends its desc after the date.
            String title = DateUtils.fullDowShortMonthDay(getContext(), date);

            if (!"".equals(currentView.desc)) {
                title += " - " + currentView.desc;
            }

            dateView.setText(title);
        }
    }

    private void updatePieChart(final ConsumptionData data) {
        // Slices are cleared first so that null data leaves an empty pie instead of the previous
        // one.
        pieView.setPieSlices(null);
        if (data != null) {
            // Slices are added in the same order and colours as the macro legend items, carbs,
            // fat, protein, alcohol, each sized by that macro's share.
            List<PieSlice> slices = new ArrayList<PieSlice>();

            slices.add(new PieSlice(getResources().getColor(R.color.chart_carbs),
                    data.getMacroPercent(Macro.CARBS)));
            slices.add(new PieSlice(getResources().getColor(R.color.chart_fat),
                    data.getMacroPercent(Macro.FAT)));
            slices.add(new PieSlice(getResources().getColor(R.color.chart_protein),
                    data.getMacroPercent(Macro.PROTEIN)));
            slices.add(new PieSlice(getResources().getColor(R.color.chart_alcohol),
                    data.getMacroPercent(Macro.ALCOHOL)));

            pieView.setPieSlices(slices);
        }
    }

    private void updateButtons() {
        // Without a response only the day button is highlighted and the meal buttons are disabled,
        // whatever currentView holds.
        if (getBaseResponse() == null) {
            for (Entry<ConsumptionType, Button> entry : buttons.entrySet()) {
                if (entry.getKey() == ConsumptionType.DAY) {
                    styleCurrent(entry.getValue());
                } else {
                    styleDisabled(entry.getValue());
                }
            }
        } else {
            // Each button's state is recomputed from whether the response has data for that meal.
            for (Entry<ConsumptionType, Button> entry : buttons.entrySet()) {
                ConsumptionData data = getBaseResponse().getConsumptionData(entry.getKey());
                Button button = entry.getValue();

                // The current view is highlighted even when it has no data; other meals are
                // disabled when their data is null and enabled otherwise.
                if (currentView == entry.getKey()) {
                    styleCurrent(button);
                } else if (data == null) {
                    styleDisabled(button);
                } else {
                    styleEnabled(button);
                }
            }
        }
    }

    /**
     * Plain, clickable look for a meal that has data.
     */
    private void styleEnabled(final Button button) {
        // Set the text color
        button.setTextColor(getResources().getColor(R.color.full_foreground_color));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setEnabled(true);
    }

    /**
     * Dimmed and not clickable; uses the same mild colour as the row dividers.
     */
    private void styleDisabled(final Button button) {
        // Set the text color
        button.setTextColor(getResources().getColor(R.color.mild_foreground_color));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setEnabled(false);
    }

    /**
     * Highlighted look with its own background drawable; it stays enabled, unlike a disabled
     * button.
     */
    private void styleCurrent(final Button button) {
        button.setTextColor(getResources().getColor(R.color.chart_consumption_selected));
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.chart_button_background));
        button.setEnabled(true);
    }

    /**
     * Updates the micro nutrient values from the response.
     *
     * @param data
     */
    private void updateValues(final ConsumptionData data) {
        // Update the values
        if (data == null) {
            // We set all micro nutrients to zero
            for (Micro microCode : Micro.values()) {
                // With no data every row's value is set to "0", and unit labels keep whatever text
                // they had.
                TableRow row = nutrientViews.get(microCode);
                TextView value = (TextView) row.findViewById(R.id.value);
                value.setText("0");
            }
        } else {
            // We found data, set the values and abv for units.
            for (Micro microCode : Micro.values()) {
                TableRow row = nutrientViews.get(microCode);
                TextView value = (TextView) row.findViewById(R.id.value);

                // A micronutrient missing from the data shows 0 and keeps its previous unit label.
                int amount = 0;
                Nutrient nutrient = data.getMicroNutrient(microCode);
                // Amounts are rounded to whole numbers, so 0.4 mg shows as 0 and 2.6 g shows as 3.
                if (nutrient != null) {
                    amount = Math.round(nutrient.getAmount());

                    // Get the abv - update it
                    TextView measure = (TextView) row.findViewById(R.id.measure);
                    // The unit label is rewritten from the nutrient's measure code, falling back
                    // to its current text for codes toAbv does not know.
                    CharSequence measureText = toAbv(nutrient.getmCode(), measure.getText());
                    measure.setText(measureText);
                }
                // Set after the unit update so both the amount and unit change together for each
                // row.
                value.setText(Integer.toString(amount));
            }
        }
    }

    /**
     * Turns a measure code into a short unit label; any other code, including null, returns orig
     * unchanged.
     */
    private CharSequence toAbv(final String code, final CharSequence orig) {
        CharSequence ans = orig;

        // String.equals on the literal means a null code simply fails every test and falls
        // through.
        if ("GRAM".equals(code)) {
            ans = "g ";
        } else if ("MILLIGRAM".equals(code)) {
            ans = "mg";
        } else if ("MICROGRAM".equals(code)) {
            // Micro sign
            ans = "\u00B5g";
        }

        return ans;
    }

    /**
     * Set the current view. Useful when programmatically calling
     * to populate the legend.
     *
     * @param type
     */
    public void setCurrentView(final ConsumptionType type) {
        // Changes only the field; nothing is redrawn until refreshView runs, and doRefresh
        // overwrites this with DAY.
        currentView = type;
    }

    @Override
    protected String getDateOfData(final ConsumptionResponse baseResponse) {
        // Assumes a non-null response, since its date is read directly.
        return baseResponse.getDate();
    }

    @Override
    protected void clearChart() {

    }

    /**
     * Chooses the energy legend label by the user's unit preference, mirroring getChartTitle.
     */
    public int getEnergyLegendLabel() {
        return UserUtil.isEnergyPrefJoules() ? R.string.chart_legend_consumption_energy_joules : R.string.chart_legend_consumption_energy;
    }
}
