/*
 * Shows one day of sleep as a strip chart with one slot per minute, plus a legend with sleeping,
 * lying and efficiency values. populateChart expands the response's sleep periods into the
 * 1440-slot state array, and the graph draws that array through an anonymous renderer.
 * onRangeSelect reads the same array back to recount the selected minutes and overwrite the
 * legend. onClearSelection puts the whole-day legend back from the base response, and clearChart
 * passes the null response through both populate methods.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fennotor.android.display.api.SleepDetailData;
import com.fennotor.android.display.api.SleepPeriod;
import com.fennotor.android.display.api.SleepResponse;
import com.fennotor.android.display.views.BasicRenderer;
import com.fennotor.android.display.views.GraphSelectListener;
import com.fennotor.android.display.views.GraphView;
import com.fennotor.android.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The sleep data view.  The class populates the legend and chart.
 */
public class SleepChart extends BaseChart<SleepResponse> implements GraphSelectListener {
   /**
    * Keys that tie each addLegendItem entry to its later setLegendValue calls, so every update
    * must use the same key.
    */
   private static final String LEGEND_SLEEP = "sleeping";
   private static final String LEGEND_LYING = "lying";
   private static final String LEGEND_EFFICIENCY = "efficiency";

   /**
    * Built on the first y-tick request and reused by every later call, even after a new response
    * has been loaded.
    */
   private List<Number> yTicks = null;
   /**
    * Paints that the renderer's getValuePaint hands out for each minute's state; init colours them
    * from resources.
    */
   private Paint sleepPaint = null;
   private Paint lyingPaint = null;
   private Paint awakePaint = null;

   /**
    * This array is initialized to the number of minutes
    * in a day and each element represents a minute.
    */
   private SleepPeriod.State[] values = new SleepPeriod.State[1440];

   public SleepChart(Context context, AttributeSet attrs) {
      super(context, attrs);

      init();
   }

   private void init() {
      // Starts from the null response until real data is set.
      setBaseResponse(SleepResponse.NULLRESPONSE);

      setTitle(R.string.chart_title_sleep);

      setDisplayedDate(DateUtils.getToday());

      sleepPaint = new Paint();
      sleepPaint.setColor(getResources().getColor(R.color.chart_sleeping));

      lyingPaint = new Paint();
      lyingPaint.setColor(getResources().getColor(R.color.chart_lying));

      addLegendItem(LEGEND_SLEEP, R.string.chart_legend_sleep_sleeping, R.color.chart_sleeping);
      addLegendItem(LEGEND_LYING, R.string.chart_legend_sleep_lying, R.color.chart_lying);
      // Efficiency is added without a colour resource, so it has a text value only.
      addLegendItem(LEGEND_EFFICIENCY, R.string.chart_legend_sleep_efficiency);

      setChartIcon(R.drawable.ic_moon, 250);
   }

   @Override
   protected void populateLegend(SleepResponse sleepResponse) {
      SleepDetailData sleepData = sleepResponse.getSleepDetailData();

      // The date follows the data, replacing the today value set in init.
      setDisplayedDate(sleepData.getDate());

      setLegendValue(LEGEND_SLEEP, DisplayUtils.minutesToHoursAndMinutes(sleepData.getTotalSleep()));

      setLegendValue(LEGEND_LYING, DisplayUtils.minutesToHoursAndMinutes(sleepData.getTotalLying()));

      // Efficiency arrives as a fraction: 0.876 becomes 87.6, which rounds to 88%.
      int eff = Math.round(sleepData.getEfficiency() * 100);
      setLegendValue(LEGEND_EFFICIENCY, eff + "%");
   }

   @Override
   protected void populateChart(SleepResponse sleepResponse) {
      GraphView graph = getGraphView();

      // Disable redraw until we're done with initialization
      graph.setRedrawOnDirty(false);

      // Turn off the horizontal line so that the sleep state bars will be
      // more prominent.
      graph.setHorizontalGridLinePaint(null);

      // Turn off the Y axis labels.
      graph.setyAxisLabelPaint(null);

      // The renderer is tuned for a two-state strip: a fixed y range of 0 to 1, a single y tick,
      // and one x position per minute.
      BasicRenderer renderer = new BasicRenderer() {
         @Override
         public List<Number> getYAxisTickMarkValues(float aMinY, float aMaxY) {
            // Built once, because the answer never depends on aMinY or aMaxY.
            if (yTicks == null) {
               // There will be one y tick since that is all that is needed
               // since there are only 2 values (asleep and awake).
               yTicks = new ArrayList<Number>(2);
               yTicks.add(1);
            }
            return yTicks;
         }

         @Override
         public Number getBottomValue(Object aValue) {
            return 0.2;
         }

         @Override
         public Number[] getRanges(Collection<?> aValues) {
            // The range is fixed so bar heights never rescale with the data.
            return new Number[] { 0, 1 };
         }

         @Override
         public Number getRenderValue(Object aValue) {
            Number result;

            if (aValue == null) {
               result = 0;
            }
            else {
               // Asleep and lying share the height 0.8, so they differ only by paint; any other
               // state gets 0 and draws no visible bar.
               switch ((SleepPeriod.State) aValue) {
               case ASLEEP:
                  result = 0.8f;
                  break;
               case LYING:
                  result = 0.8f;
                  break;
               default:
                  result = 0;
                  break;
               }
            }

            return result;
         }

         @Override
         public Paint getValuePaint(Object aValue) {
            Paint result;

            if (aValue == null) {
               result = awakePaint;
            }
            else {
               switch ((SleepPeriod.State) aValue) {
               case ASLEEP:
                  result = sleepPaint;
                  break;
               case LYING:
                  result = lyingPaint;
                  break;
               default:
                  result = awakePaint;
                  break;
               }
            }

            return result;
         }

         @Override
         public List<Number> getXAxisTickMarkValues(int aMinX, int aMaxX) {
            // Ticks step by 60 from aMinX, so 0..1439 gives 0, 60, …, 1380, which is 24 ticks.
            ArrayList<Number> tics = new ArrayList<Number>();

            // One tick per hour.
            for (float i = aMinX; i <= aMaxX; i += 60) {
               tics.add(i);
            }

            return tics;
         }

         @Override
         public String getXAxisTickMarkLabel(Number aTickMarkValue) {
            // There are 1440 points in the graph, one per minute; tick 0 is
            // labelled 12pm. Only every second hour gets a label.
            String result = null;
            int tick = aTickMarkValue.intValue();

            // Only every second hour gets a label; the other ticks return null.
            if (tick % 120 == 0) {
               // Tick 0 gives (0+11)%12+1 = 12 with ampm 0, so "12pm". Tick 120 gives "2pm", and
               // tick 720 gives 12 with ampm 1, so "12am".
               int hour = ((int) ((tick / 60.0f) + 11) % 12) + 1;
               int ampm = (tick / 720) % 2;
               result = new StringBuilder(Integer.toString(hour)).append(ampm != 0 ? "am" : "pm").toString();
            }

            return result;
         }
      };

      graph.setRenderer(renderer);

      // Clear out old sleep state.
      Arrays.fill(values, null);

      // Go thru the SleepPeriod objects and fill in the array with
      // state data for each minute that the state is valid.
      for (SleepPeriod sleepPeriod : sleepResponse.getSleepDetailData().getPeriods()) {
         // A period at minute 1380 lasting 120 minutes gives endIndex 1500; slots 1440..1499 are
         // dropped by the check below.
         int startIndex = sleepPeriod.getMinuteIndex();
         int endIndex = sleepPeriod.getDuration() + startIndex;

         for (int i = startIndex; i < endIndex; i++) {
            // Array boundaries check.
            if (i < values.length) {
               // A later period that overlaps an earlier one overwrites it, because periods are
               // applied in list order.
               values[i] = sleepPeriod.getState();
            }
         }
      }

      // Arrays.asList wraps the array itself, so the graph and onRangeSelect read the same 1440
      // slots.
      graph.setValues(Arrays.asList(values));

      graph.addGraphSelectListener(this);

      // Redraw is turned back on only after both the renderer and the values are in place.
      graph.setRedrawOnDirty(true);
   }

   /**
    * Uses the same noon-based clock as the axis labels. Tick 90 gives hour 1, minute 30, "1:30pm";
    * tick 765 gives "12:45am".
    */
   private String tickToHourMinuteString(int aTick) {
      int hour = ((int) ((aTick / 60.0f) + 11) % 12) + 1;
      int minute = (aTick) % 60;
      int ampm = (aTick / 720) % 2;

      String szHour = Integer.toString(hour);
      String szMinute = String.format("%02d", minute);

      return new StringBuilder(szHour).append(":").append(szMinute).append(ampm != 0 ? "am" : "pm").toString();
   }

   @Override
   public void onRangeSelect(GraphView aGraph, int aStartIndex, Object aStartValue, int aEndIndex, Object aEndValue) {
      setStartRange(tickToHourMinuteString(aStartIndex));
      setEndRange(tickToHourMinuteString(aEndIndex));

      super.showRangeFields();

      int asleep = 0;
      int lying = 0;

      // Both ends are inclusive and each index is one minute, so the indexes must lie within
      // 0..1439.
      for (int i = aStartIndex; i <= aEndIndex; i++) {
         if (values[i] != null) {
            switch (values[i]) {
            case ASLEEP:
               asleep++;
               break;
            case LYING:
               lying++;
               break;
            default:
               break;
            }
         }
      }

      setLegendValue(LEGEND_SLEEP, DisplayUtils.minutesToHoursAndMinutes(asleep));
      // The lying legend here shows asleep plus lying minutes together.
      setLegendValue(LEGEND_LYING, DisplayUtils.minutesToHoursAndMinutes(lying + asleep));
      // Efficiency is the asleep share of the counted minutes: 300 asleep and 60 lying give
      // 300/360, which rounds to 83%. When both are zero, the result is 0% directly.
      int eff = (asleep == 0 && lying == 0) ? 0 : Math.round(asleep / (float) (asleep + lying) * 100);
      setLegendValue(LEGEND_EFFICIENCY, eff + "%");
   }

   @Override
   public void onClearSelection(GraphView aGraph) {
      super.hideRangeFields();
      // Restores the whole-day values in place of the range totals.
      populateLegend(getBaseResponse());
   }

   @Override
   protected void clearChart() {
      populateLegend(SleepResponse.NULLRESPONSE);
      // The legend is reset before the chart, using the same empty data.
      populateChart(SleepResponse.NULLRESPONSE);
   }

   @Override
   protected boolean hasData(SleepResponse aResponse) {
      SleepDetailData sleepData = aResponse.getSleepDetailData();
      // A day counts as having data when either total is non-zero; efficiency alone does not
      // count.
      return (sleepData.getTotalLying() != 0 || sleepData.getTotalSleep() != 0);
   }

   @Override
   protected void clearLegend() {
      setLegendValue(LEGEND_SLEEP, DisplayUtils.minutesToHoursAndMinutes(0));
      setLegendValue(LEGEND_LYING, DisplayUtils.minutesToHoursAndMinutes(0));
      setLegendValue(LEGEND_EFFICIENCY, "0%");
   }

   @Override
   protected String getDateOfData(SleepResponse aResponse) {
      return aResponse.getSleepDetailData().getDate();
   }

}
