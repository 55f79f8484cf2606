package com.fennotor.android.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fennotor.android.display.api.BaseResponse;
import com.fennotor.android.display.views.GraphView;
import com.fennotor.android.display.views.LegendItemView;
import com.fennotor.android.util.DisplayUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The frame of one chart page: a title bar with the title and date (or the selected range), a
 * legend, the graph, the chart's icon, and the masks shown while loading, when the day was never
 * synced and when there is nothing to draw or the load failed. Subclasses fill the legend and the graph from their response type.
 */
public abstract class BaseChart<T extends BaseResponse> extends FrameLayout {

    /**
     * The chart icon is a faint mark over the chart.
     */
    private static final int CHART_ICON_ALPHA = 0x40;

    protected TextView dateView;
    /**
     * The canonical date the chart shows; set by setDisplayedDate.
     */
    protected String currentDate;

    private TextView titleView;
    private TextView rangeTitleView;
    private View titleFields;
    private View rangeFields;
    private TextView rangeStartView;
    private TextView rangeEndView;
    private ViewGroup legend;
    private GraphView graphView;
    private View loadingMask;
    private View syncDataMask;
    private View errorMask;
    private TextView errorText;

    /**
     * Keyed by the names that subclasses pass. A key must be added before setLegendValue uses it.
     */
    private final Map<String, LegendItemView> legendItems = new HashMap<String, LegendItemView>();

    private Drawable chartIcon;
    private int chartIconOffset;

    private T baseResponse;
    private boolean loading = false;
    /**
     * False once the burn data shows that the armband never synced the displayed day.
     */
    private boolean synced = true;

    public BaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.charts_layout, this);

        titleFields = findViewById(R.id.titleFields);
        titleView = (TextView) findViewById(R.id.chartTitle);
        dateView = (TextView) findViewById(R.id.date);
        rangeFields = findViewById(R.id.rangeFields);
        rangeTitleView = (TextView) findViewById(R.id.rangeTitle);
        rangeStartView = (TextView) findViewById(R.id.rangeStart);
        rangeEndView = (TextView) findViewById(R.id.rangeEnd);
        legend = (ViewGroup) findViewById(R.id.legend);
        graphView = (GraphView) findViewById(R.id.chart);
        loadingMask = findViewById(R.id.loadingMask);
        syncDataMask = findViewById(R.id.syncDataMask);
        errorMask = findViewById(R.id.errorMask);
        errorText = (TextView) findViewById(R.id.errorText);

        // The activity that holds the charts hears when a range selection starts and ends, so it
        // can hold its own gestures meanwhile.
        if (context instanceof SelectListener) {
            graphView.setSelectListener((SelectListener) context);
        }
    }

    // Implemented by each chart

    protected abstract void populateChart(T response);

    protected abstract void populateLegend(T response);

    protected abstract boolean hasData(T response);

    protected abstract void clearLegend();

    protected abstract void clearChart();

    protected abstract String getDateOfData(T response);

    /**
     * Shows the current state: the loading mask while loading; otherwise the response's legend
     * and graph when it holds data for the displayed date, or else an empty chart under the
     * not-synced mask, or the no-data or load-error message. Must run on the UI thread.
     */
    public void refresh() {
        // While loading, only the loading mask is raised and selection is turned off. The chart,
        // the legend and the other masks keep what they showed.
        if (loading) {
            graphView.disableSelect();
            showLoadingMask();
            return;
        }
        hideLoadingMask();

        // Read once, so the checks and the populate calls see the same response.
        T response = baseResponse;
        // A null response or a null displayed date never counts as the displayed date. Dates are
        // compared as text, ignoring case.
        boolean forDisplayedDate = response != null && currentDate != null
                && currentDate.equalsIgnoreCase(getDateOfData(response));

        // hasData is consulted only for a response that belongs to the displayed date.
        if (forDisplayedDate && hasData(response)) {
            syncDataMask.setVisibility(View.GONE);
            errorMask.setVisibility(View.GONE);
            populateLegend(response);
            populateChart(response);
            graphView.enableSelect();
        } else {
            graphView.disableSelect();
            // A range selected earlier would name data that is no longer drawn.
            hideRangeFields();
            clearChart();
            clearLegend();
            // The not-synced mask takes precedence over the no-data and error messages.
            if (!synced) {
                errorMask.setVisibility(View.GONE);
                syncDataMask.setVisibility(View.VISIBLE);
            } else {
                // A response for another date means the load of this one failed.
                syncDataMask.setVisibility(View.GONE);
                // A null response or no displayed date also reads as a failed load.
                errorText.setText(forDisplayedDate ? R.string.chart_no_data : R.string.chart_error_loading_data);
                errorMask.setVisibility(View.VISIBLE);
            }
        }
        // Forces dispatchDraw to decide again whether the icon shows against the masks.
        invalidate();
    }

    public void setLoading(boolean loading) {
        // Takes effect on the next refresh.
        this.loading = loading;
    }

    protected boolean isLoading() {
        return loading;
    }

    /**
     * May be called off the UI thread; takes effect on the next refresh.
     */
    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    protected void showLoadingMask() {
        loadingMask.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingMask() {
        loadingMask.setVisibility(View.GONE);
    }

    protected T getBaseResponse() {
        return baseResponse;
    }

    protected void setBaseResponse(T baseResponse) {
        this.baseResponse = baseResponse;
    }

    protected GraphView getGraphView() {
        return graphView;
    }

    protected void setTitle(int titleId) {
        titleView.setText(titleId);
        rangeTitleView.setText(titleId);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * A null or empty date leaves the current date unchanged.
     */
    public void setDisplayedDate(String date) {
        if (date != null && !"".equals(date)) {
            currentDate = date;
            // currentDate keeps the canonical form for comparison. Only the view gets the
            // formatted text.
            dateView.setText(DateUtils.fullDowShortMonthDay(getContext(), date));
        }
    }

    // Legend

    /**
     * Adds a legend item without a colour swatch.
     */
    protected void addLegendItem(String key, int labelId) {
        createLegendItem(key, labelId).hideColor();
    }

    protected void addLegendItem(String key, int labelId, int colorId) {
        createLegendItem(key, labelId).setColor(getResources().getColor(colorId));
    }

    private LegendItemView createLegendItem(String key, int labelId) {
        LegendItemView item = new LegendItemView(getContext());
        item.setLabel(getResources().getString(labelId));
        legend.addView(item);
        // A repeated key replaces the map entry, but the older view stays in the legend.
        legendItems.put(key, item);
        return item;
    }

    protected void setLegendValue(String key, String value) {
        // Throws NullPointerException for a key that was never added.
        legendItems.get(key).setValue(value);
    }

    // Range fields, shown in place of the title and date while a range is selected

    protected void setStartRange(String start) {
        rangeStartView.setText(start);
    }

    protected void setEndRange(String end) {
        rangeEndView.setText(end);
    }

    protected void showRangeFields() {
        titleFields.setVisibility(View.GONE);
        rangeFields.setVisibility(View.VISIBLE);
    }

    protected void hideRangeFields() {
        rangeFields.setVisibility(View.GONE);
        titleFields.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the icon drawn faintly over the chart while no mask shows, offsetDip from its left edge
     * and centred vertically.
     */
    protected void setChartIcon(int iconId, int offsetDip) {
        // mutate() keeps the alpha change from reaching other users of the same drawable's shared
        // state.
        chartIcon = getResources().getDrawable(iconId).mutate();
        // 0x40 is 64 of 255, about a quarter opaque.
        chartIcon.setAlpha(CHART_ICON_ALPHA);
        chartIconOffset = DisplayUtils.dipToPixels(getResources(), offsetDip);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, whose backgrounds would hide it, and not over a mask.
        if (chartIcon != null && loadingMask.getVisibility() == View.GONE
                && syncDataMask.getVisibility() == View.GONE && errorMask.getVisibility() == View.GONE) {
            int width = chartIcon.getIntrinsicWidth();
            int height = chartIcon.getIntrinsicHeight();
            // The icon is centred vertically. For example, a 48 px icon in a 300 px chart gets a
            // top of 126.
            int top = (getHeight() - height) / 2;
            chartIcon.setBounds(chartIconOffset, top, chartIconOffset + width, top + height);
            chartIcon.draw(canvas);
        }
    }
}
