/*
 * Draws a list of values as vertical bars on a grid with axis tick marks and labels. Every
 * value-specific choice goes to a renderer: the value range, tick positions and labels, and each
 * bar's top, bottom and paint. setValues and setRenderer cache the maximum and the count and flag
 * the layout dirty; onDraw then recomputes margins and scales before it paints the grid, bars, any
 * selection overlay and the plot edges. A press held for 200 ms starts a drag selection through a
 * single-thread executor that posts back to the UI thread, and moves extend that selection. Each
 * redraw with a selection reports the covered index range to the registered GraphSelectListeners.
 */
package com.fennotor.android.display.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.fennotor.android.display.R;
import com.fennotor.android.display.SelectListener;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GraphView extends View {
    private final static Logger logger = Logger.getInstance(GraphView.class);

    /**
     * Starts at Integer.MIN_VALUE until setValues or setRenderer runs computeValueRanges.
     */
    private Number maxValue = Integer.MIN_VALUE;
    /**
     * Maximum used when the renderer's getRanges result does not hold exactly two entries.
     */
    private Number defaultMaxValue = 0;
    /**
     * Cached count of values, passed as the upper bound when the renderer is asked for x-axis
     * ticks.
     */
    private int valuesSize = 0;
    private List<?> values = new ArrayList<Object>();
    private GraphViewRenderer renderer = new DefaultRenderer();

    private Paint selectEndsPaint = null;
    private Paint selectRangePaint = null;
    /**
     * A set, so adding the same listener twice registers it once, and the order of notification is
     * not defined.
     */
    private Set<GraphSelectListener> graphSelectListeners = new HashSet<GraphSelectListener>();
    private Paint yAxisLabelPaint = null;
    private Paint xAxisLabelPaint = null;
    private Paint horizontalGridLinePaint = null;
    private Paint verticalGridLinePaint = null;
    private Paint graphEdgePaint = null;
    private Paint xAxisTickMarkPaint = null;
    private Paint yAxisTickMarkPaint = null;
    private Paint defaultValuePaint = null;

    /**
     * Overhangs and label gaps are in pixels. With these defaults no y-axis tick marks are drawn,
     * because onDraw needs both a non-null y tick paint and a positive overhang.
     */
    private float yAxisTickMarkOverhang = 0;
    private float xAxisTickMarkOverhang = 4;
    private float xAxisLabelSpacing = 2;
    private float yAxisLabelSpacing = 4;

    /**
     * Layout results written by computeGraphValues and read by onDraw; they stay stale until the
     * dirty flag triggers a recompute.
     */
    private float yAxisLabelWidth = 0;
    private float maxFloatValue = 0;
    private float yAxisLabelHeightOffset = 0;
    private float xAxisLabelHeight = 0;
    private float headerHeight = 0;
    private float footerHeight = 0;
    private float verticalValueHeight = 0;
    private float marginRight = 0;
    private float marginLeft = 0;
    private float horizontalValueWidth = 0;
    private float verticalScale = 0;
    private float horizontalScale = 0;

    /** indicates the graph values dimensions need to be recomputed */
    boolean graphValuesDirty = true;
    /** if true, the graph will automatically redraw itself when a value becomes dirty */
    boolean redrawOnDirty = true;

    /**
     * Selection is off by default. When it is off, touch handling and SelectListener callbacks
     * still run, but no overlay is drawn and no range is reported.
     */
    boolean selectEnabled = false;

    /**
     * Reused on each draw to receive the canvas clip bounds.
     */
    Rect drawingRect = new Rect();

    /**
     * Gesture x positions in view pixels. startTouchX stays null until the hold delay passes, and
     * onDraw shows a selection only when both start and end are set.
     */
    private Float touchX = null;
    private Float startTouchX = null;
    private Float endTouchX = null;

    /**
     * Replaced on every touch-down; shutting it down is how a release cancels a pending start.
     */
    private ScheduledExecutorService executor;

    private SelectListener selectListener;

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void disableSelect() {
        selectEnabled = false;
    }

    public void enableSelect() {
        selectEnabled = true;
    }

    private void init() {
        // A 13 dip text size converted to pixels for the current screen density.
        float fontSize = DisplayUtils.dipToPixels(getResources(), 13);

        // Only this spacing is converted from dip; the other tick and label distances stay raw
        // pixels.
        xAxisLabelSpacing = DisplayUtils.dipToPixels(getResources(), xAxisLabelSpacing);

        xAxisLabelPaint = new Paint();
        xAxisLabelPaint.setColor(getResources().getColor(R.color.mild_foreground_color));
        xAxisLabelPaint.setAntiAlias(true);
        xAxisLabelPaint.setTextSize(fontSize);

        yAxisLabelPaint = new Paint();
        yAxisLabelPaint.setColor(getResources().getColor(R.color.mild_foreground_color));
        yAxisLabelPaint.setTextSize(fontSize);
        yAxisLabelPaint.setAntiAlias(true);

        verticalGridLinePaint = new Paint();
        verticalGridLinePaint.setColor(0x25FFFFFF);
        // Both grid directions share one Paint object, so a change to its color shows on both
        // until a setter replaces one of them.
        horizontalGridLinePaint = verticalGridLinePaint;

        xAxisTickMarkPaint = new Paint();
        xAxisTickMarkPaint.setColor(Color.WHITE);

        graphEdgePaint = new Paint();
        graphEdgePaint.setColor(Color.WHITE);
        graphEdgePaint.setStrokeWidth(2);

        selectEndsPaint = new Paint();
        selectEndsPaint.setColor(getResources().getColor(R.color.chart_select_ends));
        selectRangePaint = new Paint();
        selectRangePaint.setColor(getResources().getColor(R.color.chart_select_range));
        selectRangePaint.setStyle(Paint.Style.FILL);

        defaultValuePaint = new Paint();
        // Opaque white, used for bars from DefaultRenderer.
        defaultValuePaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
    }

    public void setValues(List<? extends Object> values) {
        // The range and count are computed at once, but margins and scales wait for the next
        // onDraw.
        this.values = values;
        computeValueRanges(values);
        setDirtyAndRedraw();
    }

    public List<? extends Object> getValues() {
        return values;
    }

    public void setRenderer(GraphViewRenderer renderer) {
        this.renderer = renderer;
        // The new renderer may report a different range for the same values, so the range is
        // recomputed.
        computeValueRanges(values);
        setDirtyAndRedraw();
    }

    /**
     * Turns the view size, label metrics and renderer ticks into the plot box. Example: height 200
     * and a font top metric of -14 give header 7 and footer 14 + 4 + 2 = 20 (spacing at density
     * 1), so verticalValueHeight = 173. With maxValue 80 and a highest y tick of 100,
     * verticalScale = 173 / 100 = 1.73 pixels per unit.
     */
    private void computeGraphValues(float width, float height) {

        maxFloatValue = maxValue.floatValue();
        yAxisLabelWidth = 0;
        yAxisLabelHeightOffset = 0;
        if (yAxisLabelPaint != null) {
            Paint.FontMetrics yAxisLabelPaintMetrics = yAxisLabelPaint.getFontMetrics();
            // Half the ascent (top is negative) is reserved above the plot, so the topmost y
            // label, centred on its grid line, is not cut off.
            yAxisLabelHeightOffset = -yAxisLabelPaintMetrics.top / 2;
        }
        if (xAxisLabelPaint != null) {
            Paint.FontMetrics metrics = new Paint.FontMetrics();
            xAxisLabelPaint.getFontMetrics(metrics);
            xAxisLabelHeight = -metrics.top;
        }

        Number maxYAxisNumber = null;
        if (yAxisLabelPaint != null) {
            // Measures every y label to find the widest, and keeps the largest tick value so the
            // scale leaves room for a tick above the data maximum.
            for (Number value : renderer.getYAxisTickMarkValues(0, maxFloatValue)) {
                String yAxisLabel = renderer.getYAxisTickMarkLabel(value);
                if (yAxisLabel != null) {
                    yAxisLabelWidth = Math.max(yAxisLabelPaint.measureText(yAxisLabel),
                            yAxisLabelWidth);
                }
                if (maxYAxisNumber == null) {
                    maxYAxisNumber = value;
                } else {
                    if (value.floatValue() > maxYAxisNumber.floatValue()) {
                        maxYAxisNumber = value;
                    }
                }
            }
            yAxisLabelWidth += yAxisTickMarkOverhang;
        }

        Number maxXAxisNumber = null;
        Number minXAxisNumber = null;
        if (xAxisLabelPaint != null) {
            // Only the extreme x ticks matter here: half of each of their label widths becomes
            // margin, so centred labels at the plot edges stay inside the view.
            for (Number value : renderer.getXAxisTickMarkValues(0, valuesSize)) {
                if (maxXAxisNumber == null || value.floatValue() > maxXAxisNumber.floatValue()) {
                    maxXAxisNumber = value;
                }
                if (minXAxisNumber == null || value.floatValue() < minXAxisNumber.floatValue()) {
                    minXAxisNumber = value;
                }
            }
        }

        headerHeight = yAxisLabelHeightOffset;
        // The footer stacks label height, tick overhang and spacing below the plot.
        footerHeight = xAxisLabelHeight + xAxisTickMarkOverhang + xAxisLabelSpacing;
        verticalValueHeight = height - footerHeight - headerHeight;

        marginRight = 0;
        if (maxXAxisNumber != null) {
            String maxXAxisLabel = renderer.getXAxisTickMarkLabel(maxXAxisNumber);
            if (maxXAxisLabel != null) {
                marginRight = xAxisLabelPaint.measureText(maxXAxisLabel) / 2;
            }
        }
        if (minXAxisNumber != null) {
            String minXAxisLabel = renderer.getXAxisTickMarkLabel(minXAxisNumber);
            if (minXAxisLabel != null) {
                marginLeft = xAxisLabelPaint.measureText(minXAxisLabel) / 2;
            }
        }

        // The left margin must fit both half of the first x label and the y labels with their
        // spacing and overhang; for example, y labels 30 px wide with no overhang need 30 + 4 =
        // 34.
        marginLeft = Math.max(marginLeft, yAxisLabelWidth + yAxisLabelSpacing
                + yAxisTickMarkOverhang);
        horizontalValueWidth = width - marginRight - marginLeft;

        // Divides by the larger of the data maximum and the highest tick so both fit; with no y
        // ticks, only the data maximum counts.
        verticalScale = verticalValueHeight
                / (maxYAxisNumber == null ? maxFloatValue : Math.max(maxFloatValue,
                        maxYAxisNumber.floatValue()));
        // One equal slot per value: 270 px of plot width for 27 values gives 10 px per slot. An
        // empty list leaves the scale at 0.
        if (values.size() != 0) {
            horizontalScale = horizontalValueWidth / values.size();
        } else {
            horizontalScale = 0;
        }
        graphValuesDirty = false;
    }

    private void computeValueRanges(List<?> values) {
        // The renderer reports ranges as an array; only a two-entry result is read, and its second
        // entry becomes the maximum.
        Number ranges[] = renderer.getRanges(values);
        if (ranges.length == 2) {
            maxValue = ranges[1].doubleValue();
        } else {
            maxValue = defaultMaxValue;
        }
        valuesSize = values.size();
        // Forces computeGraphValues on the next draw, since the scales depend on the maximum and
        // the count.
        graphValuesDirty = true;
    }

    protected void init(AttributeSet attrs) {
        // Reads the first attribute of the GraphView styleable as the x label color. The value -1
        // marks it as absent and keeps the paint that init() made.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GraphView);

        int xAxisColor = a.getColor(0, -1);

        if (xAxisColor != -1) {
            xAxisLabelPaint = new Paint();
            xAxisLabelPaint.setColor(xAxisColor);
            xAxisLabelPaint.setAntiAlias(true);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        float width = getWidth();
        float height = getHeight();

        // Layout is recomputed here only after data, renderer, paint or size changes have flagged
        // it.
        if (graphValuesDirty) {
            computeGraphValues(width, height);
        }

        // Y grows downward, so a value maps to header + verticalValueHeight - value * scale. With
        // the numbers above, value 50 lands at 7 + 173 - 86.5 = 93.5, and value 0 falls on the
        // plot's bottom edge.
        for (Number value : renderer.getYAxisTickMarkValues(0, maxFloatValue)) {
            float valueFloat = verticalValueHeight - value.floatValue() * verticalScale
                    + headerHeight;
            if (horizontalGridLinePaint != null) {
                canvas.drawLine(marginLeft, valueFloat, marginLeft + horizontalValueWidth,
                        valueFloat, horizontalGridLinePaint);
            }
            if (yAxisTickMarkPaint != null && yAxisTickMarkOverhang > 0) {
                canvas.drawLine(marginLeft - yAxisTickMarkOverhang, valueFloat, marginLeft,
                        valueFloat, yAxisTickMarkPaint);
            }
            if (yAxisLabelPaint != null) {
                String yAxisLabel = renderer.getYAxisTickMarkLabel(value);
                if (yAxisLabel != null) {
                    float textWidth = yAxisLabelPaint.measureText(yAxisLabel);
                    // The label is right-aligned against the margin, and its baseline is pushed
                    // down by half the ascent so the text centres vertically on the grid line.
                    canvas.drawText(yAxisLabel, marginLeft - textWidth - yAxisTickMarkOverhang
                            - yAxisLabelSpacing, yAxisLabelHeightOffset + valueFloat,
                            yAxisLabelPaint);
                }
            }
        }

        for (Number value : renderer.getXAxisTickMarkValues(0, valuesSize)) {
            // Tick values are value indexes: index 5 with margin 40 and 10 px slots lands at x =
            // 90, the left edge of the sixth slot.
            float valueFloat = marginLeft + value.floatValue() * horizontalScale;

            if (verticalGridLinePaint != null) {
                canvas.drawLine(valueFloat, headerHeight, valueFloat, headerHeight
                        + verticalValueHeight, verticalGridLinePaint);
            }
            if (xAxisTickMarkPaint != null && xAxisTickMarkOverhang > 0) {
                canvas.drawLine(valueFloat, headerHeight + verticalValueHeight, valueFloat,
                        headerHeight + verticalValueHeight + xAxisTickMarkOverhang,
                        xAxisTickMarkPaint);
            }
            String xAxisLabel = renderer.getXAxisTickMarkLabel(value);
            if (xAxisLabel != null) {
                float textOffset = xAxisLabelPaint.measureText(xAxisLabel) / 2;
                // The label is centred on the tick, and its baseline is lifted by the font's
                // bottom metric so descenders end at the view's bottom edge.
                canvas.drawText(xAxisLabel, valueFloat - textOffset, height
                        - xAxisLabelPaint.getFontMetrics().bottom, xAxisLabelPaint);
            }
        }

        int x = 0;

        Number newValue;
        Number bottomValue;
        Paint drawBarPaint;

        // The clip bounds limit the bars: tops above the visible area are moved to one pixel
        // inside it, and bottoms below it to one pixel above the floor.
        canvas.getClipBounds(drawingRect);
        float ceiling = drawingRect.top;
        float floor = drawingRect.bottom;

        // x counts every value, including ones the renderer gives no paint, so each value keeps
        // the slot that matches its list index.
        for (Object value : values) {
            newValue = renderer.getRenderValue(value);
            bottomValue = renderer.getBottomValue(value);
            drawBarPaint = renderer.getValuePaint(value);
            if (drawBarPaint != null) {
                // Slots wider than 3 px get filled rectangles inset by 1 px on each side. Narrower
                // slots get a single vertical line at the slot's left edge, with no clip
                // adjustment.
                if (horizontalScale > 3) {
                    float barTop = (verticalValueHeight - newValue.floatValue() * verticalScale)
                            + headerHeight;

                    float adjBarTop;
                    if (ceiling > barTop) {
                        adjBarTop = ceiling + 1;
                    } else {
                        adjBarTop = barTop;
                    }
                    float barBottom = (verticalValueHeight - bottomValue.floatValue()
                            * verticalScale)
                            + headerHeight;

                    if (floor < barBottom) {
                        barBottom = floor - 1;
                    }

                    // Skips bars whose render value truncates to 0 or less as an int, such as 0.7,
                    // and bars whose top lies below the visible floor.
                    if (newValue.intValue() > 0 && barTop < floor) {
                        canvas.drawRect(x * horizontalScale + marginLeft + 1, barBottom
                                , x * horizontalScale + marginLeft
                                + horizontalScale - 1, adjBarTop, drawBarPaint);
                    }
                } else {
                    canvas.drawLine(x * horizontalScale + marginLeft,
                            verticalValueHeight - bottomValue.floatValue() * verticalScale
                                    + headerHeight, x * horizontalScale + marginLeft,
                            verticalValueHeight - newValue.floatValue() * verticalScale
                                    + headerHeight,
                            drawBarPaint);
                }
            }
            x++;
        }
        // The overlay and the range report happen during drawing, so listeners get onRangeSelect
        // on every redraw while a selection exists.
        if (selectEnabled && startTouchX != null && endTouchX != null) {
            // Touch positions are clamped to the plot box and then ordered, so dragging right to
            // left gives the same range as left to right.
            float startValue = Math.min(Math.max(startTouchX, this.marginLeft), this.marginLeft
                    + horizontalValueWidth);
            float endValue = Math.min(Math.max(endTouchX, this.marginLeft), this.marginLeft
                    + horizontalValueWidth);
            if (endValue < startValue) {
                float tmpIndex = endValue;
                endValue = startValue;
                startValue = tmpIndex;
            }

            // Pixels become slot indexes: with margin 40 and 10 px slots, x values 75 and 122 give
            // start 3 and end 8. The shaded band then runs from 70 to 130 and covers slots 3
            // through 8 whole.
            int startIndex = (int) FloatMath.floor((startValue - marginLeft) / horizontalScale);
            // keep endIndex within the values
            int endIndex = Math.min((int) FloatMath.floor((endValue - marginLeft)
                    / horizontalScale), valuesSize - 1);

            float leftPos = startIndex * horizontalScale + marginLeft;
            float rightPost = (endIndex + 1) * horizontalScale + marginLeft;

            canvas.drawRect(leftPos, headerHeight, rightPost,
                    headerHeight + verticalValueHeight, selectRangePaint);
            canvas.drawLine(leftPos, headerHeight, leftPos, headerHeight + verticalValueHeight,
                    selectEndsPaint);
            canvas.drawLine(rightPost, headerHeight, rightPost,
                    headerHeight + verticalValueHeight, selectEndsPaint);

            Object startObj = null;
            Object endObj = null;
            // A start clamped to the right plot edge maps to index values.size(), which reports
            // nothing and only logs.
            if (values != null && startIndex < values.size()) {
                if (values.size() > startIndex) {
                    startObj = values.get(startIndex);
                }
                if (endIndex >= 0 && values.size() > endIndex) {
                    endObj = values.get(endIndex);
                }
                fireOnRangeSelect(startIndex, startObj, endIndex, endObj);
            } else if (startIndex >= values.size()) {
                // TODO: handle this scenario better than just logging...
                logger.w("Chart selection attempt with invalid start index: " + startIndex);
            }
        }
        // Draws the left, right and bottom edges of the plot box over the bars and the selection;
        // no top edge is drawn.
        if (graphEdgePaint != null) {
            canvas.drawLine(marginLeft, headerHeight, marginLeft, headerHeight
                    + verticalValueHeight, graphEdgePaint);
            canvas.drawLine(marginLeft + horizontalValueWidth, headerHeight, marginLeft
                    + horizontalValueWidth, headerHeight + verticalValueHeight, graphEdgePaint);
            canvas.drawLine(marginLeft, headerHeight + verticalValueHeight, marginLeft
                    + horizontalValueWidth, headerHeight + verticalValueHeight, graphEdgePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size makes the margins and scales stale, so the next onDraw recomputes them.
        graphValuesDirty = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the event; the down event in particular must be consumed for
        // Android to deliver the moves and release of the same gesture.
        boolean result = true;
        logger.d("got touch event");
        switch (ev.getAction()) {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            logger.i("cancel/up");
            // Cancels a StartTouch that is still pending, so a tap shorter than 200 ms never
            // starts a selection.
            executor.shutdownNow();

            // Only a gesture whose hold delay has passed has a start, and its release fixes the
            // end point.
            if (startTouchX != null) {
                touchX = ev.getX();
                endTouchX = touchX;

                invalidate();
                if (selectListener != null) {
                    selectListener.onSelectEnd();
                }
            } else {
                result = false;
            }
            break;

        case MotionEvent.ACTION_DOWN:
            logger.i("touch down");

            // Clearing the start hides the old selection on the next draw, since onDraw needs both
            // ends set.
            startTouchX = null;
            touchX = ev.getX();

            // A fresh executor for each press, because a shut-down executor cannot accept new
            // tasks.
            executor = Executors.newSingleThreadScheduledExecutor();
            // After 200 ms, StartTouch copies touchX into both ends of the selection.
            executor.schedule(new StartTouch(), 200, TimeUnit.MILLISECONDS);
            invalidate();
            fireOnClearSelection();

            break;
        case MotionEvent.ACTION_MOVE:
            logger.d("Move event");
            // Moves that arrive before the hold delay ends are not consumed and leave touchX at
            // the press position.
            if (startTouchX != null) {
                touchX = ev.getX();
                endTouchX = touchX;
                logger.d("end move:" + endTouchX);
                invalidate();
            } else {
                result = false;
            }
            break;
        default:
            result = false;
            break;
        }

        return result;
    }

    private void fireOnRangeSelect(int startIndex, Object startObj, int endIndex, Object endObj) {
        // Called from onDraw, so listeners run on the UI thread during drawing.
        for (GraphSelectListener graphSelectListener : graphSelectListeners) {
            graphSelectListener.onRangeSelect(this, startIndex, startObj, endIndex, endObj);
        }
    }

    private void fireOnClearSelection() {
        for (GraphSelectListener graphSelectListener : graphSelectListeners) {
            graphSelectListener.onClearSelection(this);
        }
    }

    public void addGraphSelectListener(GraphSelectListener graphSelectListener) {
        graphSelectListeners.add(graphSelectListener);
    }

    public void setyAxisLabelPaint(Paint yAxisLabelPaint) {
        this.yAxisLabelPaint = yAxisLabelPaint;
        // Label widths and ascent feed the margins, so a new paint forces a layout recompute. A
        // null paint turns off the y labels and drops their width from the margin.
        setDirtyAndRedraw();
    }

    public void setHorizontalGridLinePaint(Paint horizontalGridLinePaint) {
        this.horizontalGridLinePaint = horizontalGridLinePaint;
        setDirtyAndRedraw();
    }

    public void setVerticalGridLinePaint(Paint verticalGridLinePaint) {
        this.verticalGridLinePaint = verticalGridLinePaint;
        setDirtyAndRedraw();
    }

    public void setDefaultValuePaint(Paint defaultValuePaint) {
        this.defaultValuePaint = defaultValuePaint;
        setDirtyAndRedraw();
    }

    /**
     * Every setter ends here. With redrawOnDirty off, changes build up until
     * setRedrawOnDirty(true) invalidates once.
     */
    protected void setDirtyAndRedraw() {
        graphValuesDirty = true;
        if (redrawOnDirty) {
            invalidate();
        }
    }

    public void setRedrawOnDirty(boolean redrawOnDirty) {
        this.redrawOnDirty = redrawOnDirty;
        // Redraws the changes made while redraw was off.
        if (redrawOnDirty && graphValuesDirty) {
            invalidate();
        }
    }

    public void setSelectListener(SelectListener selectListener) {
        // This listener receives onSelectStart when a hold begins a drag and onSelectEnd on
        // release, whatever selectEnabled is.
        this.selectListener = selectListener;

    }

    /**
     * Runs on the executor thread and hands the start to the UI thread, which owns the touch
     * fields and the listener, and redraws the selection there.
     */
    private class StartTouch implements Runnable {
        public void run() {
            post(new Runnable() {
                public void run() {
                    // A finger lifted while this waited has shut the executor down.
                    if (executor.isShutdown()) {
                        return;
                    }
                    logger.d("Started Drag");
                    // Both ends start at the press position, so until a move or the release
                    // updates the end, the selection covers the single slot under the finger.
                    startTouchX = touchX;
                    endTouchX = touchX;
                    if (selectListener != null) {
                        selectListener.onSelectStart();
                    }
                    invalidate();
                }
            });
        }
    }

    /**
     * Gives every bar defaultValuePaint, read on each call, so setDefaultValuePaint takes effect
     * at the next draw.
     */
    public class DefaultRenderer extends BasicRenderer {

        public Paint getValuePaint(Object value) {
            return defaultValuePaint;
        }
    }
}
