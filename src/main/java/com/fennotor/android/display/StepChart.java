package com.fennotor.android.display;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fennotor.android.display.api.StepResponse;
import com.fennotor.android.display.views.BasicRenderer;
import com.fennotor.android.display.views.GraphSelectListener;
import com.fennotor.android.display.views.GraphView;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provides the rendering of the Step bar graph for Summary and
 * Detail views.
 */
public class StepChart extends BaseChart<StepResponse> implements GraphSelectListener {
   private static final Logger logger = Logger.getInstance(StepChart.class);

   private static final String LEGEND_STEPS = "steps";

   /**
    * Reset to null by each populateChart call so the ticks are rebuilt for the new maximum.
    */
   private List<Number> yTicks = null;
   private Paint stepPaint = null;

   public StepChart(Context context, AttributeSet attrs) {
      super(context, attrs);

      init();
   }

   private void init() {
      setBaseResponse(StepResponse.NULLRESPONSE);

      setTitle(R.string.chart_title_step);

      setDisplayedDate(DateUtils.getToday());

      stepPaint = new Paint();
      stepPaint.setColor(getResources().getColor(R.color.chart_steps));

      addLegendItem(LEGEND_STEPS, R.string.chart_legend_step, R.color.chart_steps);

      setChartIcon(R.drawable.ic_steps, 425);
   }

   @Override
   protected void populateLegend(StepResponse response) {
      setDisplayedDate(response.getStepData().getDate());
      setLegendValue(LEGEND_STEPS, Integer.toString(response.getStepData().getTotalSteps()));
   }

   @Override
   protected void populateChart(StepResponse response) {
      // Start from a clean slate
      yTicks = null;

      GraphView graph = getGraphView();

      // Disable redraw until we're done with initialization
      graph.setRedrawOnDirty(false);

      // Setup custom render definition for this bar chart
      graph.setDefaultValuePaint(stepPaint);

      // Turn off the vertical line to eliminate noise.
      graph.setVerticalGridLinePaint(null);

      BasicRenderer renderer = new BasicRenderer() {
         @Override
         public List<Number> getYAxisTickMarkValues(float aMinY, float aMaxY) {
            // The y ticks are going to be drawn are evenly spaced
            // by 250. Y axis adjustments will be accomplished by adding
            // a tick mark as the max y increases.
            if (yTicks == null) {
               // Rounds the maximum up to whole steps of 250, e.g. a maximum of 610 gives ticks at
               // 250, 500 and 750.
               int yValueSteps = (int) Math.ceil(aMaxY / 250);
               yTicks = new ArrayList<Number>(yValueSteps);
               for (int i = 1; i <= yValueSteps; i++) {
                  yTicks.add(new Integer(i * 250));
               }
            }
            return yTicks;
         }

         @Override
         public Paint getValuePaint(Object aValue) {
            return stepPaint;
         }

         @Override
         public List<Number> getXAxisTickMarkValues(int aMinX, int aMaxX) {
            ArrayList<Number> tics = new ArrayList<Number>();

            // There will be a tick for each hour in the day.
            for (float i = aMinX; i <= aMaxX; i++) {
               tics.add(i);
            }

            return tics;
         }

         @Override
         public String getXAxisTickMarkLabel(Number aTickMarkValue) {
            // There are numbers 0 to 23.
            int tick = aTickMarkValue.intValue();

            String result = null;

            // Only even hours are labelled, to keep the labels from crowding.
            if (tick % 2 != 0) {
               return result;
            }

            // Unlike the other charts, the 0 hour is 12 am. Thus the addition...
            int hour = ((tick + 11) % 12) + 1;
            int ampm = (tick / 12) % 2;

            return new StringBuilder(Integer.toString(hour)).append(ampm == 0 ? "am" : "pm").toString();
         }
      };

      graph.setRenderer(renderer);

      List<Integer> hours = response.getStepData().getHours();
      // Fall back to 24 empty hours when the API returns no data.
      if (hours.isEmpty()) {
         Integer[] values = new Integer[24];
         Arrays.fill(values, 0);
         hours = Arrays.asList(values);
      }
      graph.setValues(hours);

      graph.addGraphSelectListener(this);

      graph.setRedrawOnDirty(true);
   }

   private String tickToHourMinuteString(int aTick) {
      // Unlike the other charts, the 0 hour is 12 am. Thus the addition...
      int hour = ((aTick + 11) % 12) + 1;

      String s = "am";
      // Tick 24 stays "am" on purpose, so the end of the last bar reads 12:00am.
      if ((aTick) >= 12 && aTick <= 23) {
         s = "pm";
      }

      if (logger.isDebugEnabled()) {
         logger.d("tick[" + aTick + "] has hour[" + hour + "] and minute[00]");
      }

      String szHour = Integer.toString(hour);

      return new StringBuilder(szHour).append(":00").append(s).toString();
   }

   @Override
   public void onRangeSelect(GraphView aGraph, int aStartIndex, Object aStartValue, int aEndIndex, Object aEndValue) {
      // Since the graph passes the bar index, we will need to add 1 to the end index.
      setStartRange(tickToHourMinuteString(aStartIndex));
      // The end label marks the end of the last selected bar, so selecting bars 9 to 10 reads
      // 9:00am to 11:00am.
      setEndRange(tickToHourMinuteString(aEndIndex + 1));

      super.showRangeFields();

      // Steps per hour for the displayed day.
      List<Integer> hours = getBaseResponse().getStepData().getHours();

      int totalSelectedSteps = 0;
      for (int i = aStartIndex; i <= aEndIndex; i++) {
         totalSelectedSteps += hours.isEmpty() ? 0 : hours.get(i);
      }

      setLegendValue(LEGEND_STEPS, Integer.toString(totalSelectedSteps));
   }

   @Override
   public void onClearSelection(GraphView aGraph) {
      super.hideRangeFields();
      populateLegend(getBaseResponse());
   }

   @Override
   protected boolean hasData(StepResponse aResponse) {
      // A day with zero total steps counts as having no data, even if hourly values are present.
      return aResponse.getStepData().getTotalSteps() > 0;
   }

   @Override
   protected void clearChart() {
      populateLegend(StepResponse.NULLRESPONSE);
      populateChart(StepResponse.NULLRESPONSE);
   }

   @Override
   protected void clearLegend() {
      setLegendValue(LEGEND_STEPS, Integer.toString(0));
   }

   @Override
   protected String getDateOfData(StepResponse aResponse) {
      return aResponse.getStepData().getDate();
   }

}
