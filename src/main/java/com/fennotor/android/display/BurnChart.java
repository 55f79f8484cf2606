/*
 * Draws one day of per-minute burn data as a bar graph and keeps a legend of energy, average METs
 * and minutes per intensity in step with it. init reads the joules preference before it picks the
 * title and energy label, builds one paint per intensity colour and registers the legend rows
 * under the LEGEND_ keys. populateChart installs a renderer that turns each BurnMinute into a bar
 * whose height is its energy and whose paint depends on source and intensity. populateLegend shows
 * whole-day totals, a range selection recomputes them over just the selected minutes, and clearing
 * the selection restores the day totals.
 */
package com.fennotor.android.display;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fennotor.android.display.api.BurnData;
import com.fennotor.android.display.api.BurnMinute;
import com.fennotor.android.display.api.BurnResponse;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.views.BasicRenderer;
import com.fennotor.android.display.views.GraphSelectListener;
import com.fennotor.android.display.views.GraphView;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class BurnChart extends BaseChart<BurnResponse> implements GraphSelectListener {
    private static final Logger logger = Logger.getInstance(BurnChart.class);

	private static final String LEGEND_MODERATE = "moderate";
	private static final String LEGEND_VIGOROUS = "vigorous";
	private static final String LEGEND_SEDENTARY = "sedentary";
	private static final String LEGEND_ENERGY = "energy";
	private static final String LEGEND_METS = "mets";
	private static final String LEGEND_NOT_WORN = "notworn";

	/**
	 * Y tick values cached by the renderer; populateChart sets this back to null so each new
	 * response gets fresh ticks.
	 */
	private List<Number> yTicks = null;
	private Paint moderatePaint = null;
	private Paint vigorousPaint = null;
	private Paint sedentaryPaint = null;
	private Paint offBodyPaint = null;

	/**
	 * False unless the cached preferences load and report joules; getChartTitle and
	 * getChartLegendEnergy read it.
	 */
	private boolean energyInJoules;

	public BurnChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	    // Load preferences to learn whether we use joules.
	    PreferencesDAO preferenceDAO = new PreferencesDAO(getContext().getSharedPreferences("prefs", 0));
	    // This must run before setTitle and the legend setup below, since both pick their string
	    // resources from energyInJoules; if loading fails the error is logged and calories stay in
	    // use.
	    try {
	        energyInJoules = preferenceDAO.loadFromCache().getEnergyInJoules();
	    } catch (DataLoadException e) {
	        logger.e(e, "Error loading preferences");
	    }

		// Starts from the placeholder response and today's date so the chart has a base response
		// before any data arrives.
		setBaseResponse(BurnResponse.NULLRESPONSE);
		setTitle(getChartTitle());
		setDisplayedDate(DateUtils.getToday());

		moderatePaint = new Paint();
		moderatePaint.setColor(getResources().getColor(R.color.chart_moderate));

		vigorousPaint = new Paint();
		vigorousPaint.setColor(getResources().getColor(R.color.chart_vigorous));

		sedentaryPaint = new Paint();
		sedentaryPaint.setColor(getResources().getColor(R.color.chart_sedentary));

		offBodyPaint = new Paint();
		offBodyPaint.setColor(getResources().getColor(R.color.chart_notworn));

		// set up legend entries
		addLegendItem(LEGEND_ENERGY,    getChartLegendEnergy());
		// Energy and METs rows get no colour; the four intensity rows use the same colours as the
		// bar paints above.
		addLegendItem(LEGEND_METS,      R.string.chart_legend_burn_mets);
		addLegendItem(LEGEND_VIGOROUS,  R.string.chart_legend_burn_vigorous,    R.color.chart_vigorous);
		addLegendItem(LEGEND_MODERATE,  R.string.chart_legend_burn_moderate,    R.color.chart_moderate);
		addLegendItem(LEGEND_SEDENTARY, R.string.chart_legend_burn_sedentary,   R.color.chart_sedentary);
		addLegendItem(LEGEND_NOT_WORN,	R.string.chart_legend_burn_notworn,     R.color.chart_notworn);

		setChartIcon(R.drawable.ic_flame, 55);
	}

	private int getChartLegendEnergy() {
	    return energyInJoules ? R.string.chart_legend_burn_calories_joules : R.string.chart_legend_burn_calories;
	}

	private int getChartTitle() {
	    return energyInJoules ? R.string.chart_title_burn_joules : R.string.chart_title_burn;
	}

	// Implementations of BaseChart abstract methods

	@Override
	protected void populateChart(BurnResponse response) {
		yTicks = null;
		GraphView graph = getGraphView();
		graph.setRedrawOnDirty(false); // make sure to not redraw; we'll do it explicitly at the end
		graph.setVerticalGridLinePaint(null);
		graph.setRenderer(new BasicRenderer() {
			@Override
			public List<Number> getYAxisTickMarkValues(float minYValue, float maxYValue) {
				if (yTicks == null) {
					// memoize the computed tick marks
					int yValueSteps = (int) Math.ceil(maxYValue / 2.f);
					yTicks = new ArrayList<Number>(yValueSteps);
					for (int i = 1; i <= yValueSteps; i++) {
						yTicks.add(2*i);
					}
				}
				return yTicks;
			}

			@Override
			public Number getRenderValue(Object value) {
				return ((BurnMinute)value).getEnergy();
			}

			@Override
			public Paint getValuePaint(Object value) {
				Paint paint = null;
				BurnMinute burnMinute = (BurnMinute)value;
				// Armband and manual minutes are coloured by intensity and estimated minutes by
				// the not-worn colour; any other source, or an intensity outside the three cases,
				// yields a null paint.
				if (burnMinute.getSource() == BurnMinute.Source.ARMBAND || burnMinute.getSource() == BurnMinute.Source.MANUAL) {
					switch (burnMinute.getIntenisity()) {
						case MODERATE:
							paint = moderatePaint;
							break;
						case VIGOROUS:
							paint = vigorousPaint;
							break;
						case SEDENTARY:
							paint = sedentaryPaint;
							break;
						default:
							break;
					}
				} else if (burnMinute.getSource() == BurnMinute.Source.ESTIMATE) {
					paint = offBodyPaint;
				}
				return paint;
			}

			@Override
			public List<Number> getXAxisTickMarkValues(int minXValue, int maxXValue) {
				ArrayList<Number> tics = new ArrayList<Number>();
				// One tick every 60 values from minXValue; taking values as minutes of the day, 0
				// to 1439 gives 24 hourly ticks.
				for (float i = minXValue; i <= maxXValue; i+=60) {
					tics.add(i);
				}
				return tics;
			}

			@Override
			public String getXAxisTickMarkLabel(Number tickValue) {
				String s = null;
				int number = tickValue.intValue();
				// Only every second hourly tick is labelled and the rest return null. For 840,
				// 840/60 + 11 = 25, 25 % 12 + 1 = 2, and 840/720 truncates to 1, giving "2pm"; for
				// 0 the hour is 11 % 12 + 1 = 12 with am, giving "12am".
				if (number % (60*2) == 0) {
					int hour = ((int) (number / 60.0f + 11) % 12) + 1;
					int ampm = ((int) (number / (60.0f * 12)) % 2); // 0=am,1=pm
					s = Integer.toString(hour) + ((ampm == 0) ? "am" : "pm");
				}

				return s;
			}

		});
		// Values and the listener are set while redraw is off; redraw-on-dirty is switched back on
		// only after both.
		graph.setValues(response.getBurnData().getBurnMinutes());
		graph.addGraphSelectListener(this);

		graph.setRedrawOnDirty(true);
	}


	@Override
    protected boolean hasData(BurnResponse burnResponse) {
        // A response without burn data, or with a total energy of zero or less, counts as having
        // no data.
        return (burnResponse.getBurnData() != null && burnResponse.getBurnData().getTotalEnergy() > 0);
    }

    @Override
	protected void populateLegend(BurnResponse response) {
		setDisplayedDate(response.getBurnData().getDate());

		BurnData burnData = response.getBurnData();
		setLegendValue(LEGEND_ENERGY, Integer.toString(burnData.getTotalEnergy()));
		setLegendValue(LEGEND_METS, DisplayUtils.formatDecimal(burnData.getAverageMets()));
		setLegendValue(LEGEND_VIGOROUS, DisplayUtils.minutesToHoursAndMinutes(burnData.getTotalVigorous()));
		setLegendValue(LEGEND_MODERATE, DisplayUtils.minutesToHoursAndMinutes(burnData.getTotalModerate()));
		setLegendValue(LEGEND_SEDENTARY, DisplayUtils.minutesToHoursAndMinutes(burnData.getTotalSedentary()));
		setLegendValue(LEGEND_NOT_WORN, DisplayUtils.minutesToHoursAndMinutes(burnData.getTotalNotWorn()));
	}

	/**
	 * Formats a minute-of-day index with the same 12-hour arithmetic as the axis labels; 605 gives
	 * 10.08 + 11 truncated to 21, 21 % 12 + 1 = 10, minute 5, am, so "10:05am".
	 */
	private String tickToHourMinuteString(int tick) {
		int hour = 0;
		int minute = 0;

		hour = ((int) (tick / 60.0f + 11) % 12) + 1;
		minute = tick % 60;
		int ampm = ((int) (tick / (60.0f * 12)) % 2); // 0=am,1=pm

		String szHour = Integer.toString(hour);
		String szMinute = String.format("%02d", minute);

		return szHour + ":" + szMinute + ((ampm == 0) ? "am" : "pm");
	}

	// GraphSelectListener interface support

	@Override
	public void onRangeSelect(GraphView graph, int startIndex, Object startValue, int endIndex, Object endValue) {
		// Range indices are formatted directly as minutes of the day, so the labels match clock
		// time only when the minute list starts at midnight with one entry per minute.
		setStartRange(tickToHourMinuteString(startIndex));
		setEndRange(tickToHourMinuteString(endIndex));
		super.showRangeFields();

		// gather range data
		List<BurnMinute> minute = getBaseResponse().getBurnData().getBurnMinutes();
		int vigorousMinutes = 0;
		int moderateMinutes = 0;
		int sedentaryMinutes = 0;
		int notWornMinutes = 0;
		float totalMets = 0;
		float totalEnergy = 0;
		int totalSelectedMinutes = 0;
		// Both ends of the range are included and index the base response's minute list, so
		// endIndex must be below its size.
		for (int i = startIndex; i <= endIndex; i++) {
			BurnMinute currentMinute = minute.get(i);
			// NOT_TRACKED minutes are left out of the count that divides the METs total, though
			// their METs and energy are still summed below.
			if (currentMinute.getSource() != BurnMinute.Source.NOT_TRACKED) {
				totalSelectedMinutes++;
			}
			// Only armband minutes go into the intensity totals; minutes reported off-arm count as
			// not worn.
			if (currentMinute.getSource() == BurnMinute.Source.ARMBAND) {
				switch (currentMinute.getIntenisity()) {
					case MODERATE:
						moderateMinutes++;
						break;
					case VIGOROUS:
						vigorousMinutes++;
						break;
					case SEDENTARY:
						sedentaryMinutes++;
						break;
					default:
						break;
				}
			} else if (currentMinute.isOffArm()) {
				//NotWorn
				notWornMinutes++;
			}
			totalMets += currentMinute.getMets();
			totalEnergy += currentMinute.getEnergy();
		}

		// Energy is summed as a float and rounded, so 12.4 + 30.3 = 42.7 is shown as "43".
		setLegendValue(LEGEND_ENERGY, Long.toString(Math.round(totalEnergy)));
		// With no tracked minutes the METs row keeps its previous text instead of dividing by
		// zero.
		if (totalSelectedMinutes > 0) {
			setLegendValue(LEGEND_METS, DisplayUtils.formatDecimal(totalMets / (float)totalSelectedMinutes));
		}
		setLegendValue(LEGEND_VIGOROUS, DisplayUtils.minutesToHoursAndMinutes(vigorousMinutes));
		setLegendValue(LEGEND_MODERATE, DisplayUtils.minutesToHoursAndMinutes(moderateMinutes));
		setLegendValue(LEGEND_SEDENTARY, DisplayUtils.minutesToHoursAndMinutes(sedentaryMinutes));
		setLegendValue(LEGEND_NOT_WORN, DisplayUtils.minutesToHoursAndMinutes(notWornMinutes));
	}

	@Override
	public void onClearSelection(GraphView graph) {
		super.hideRangeFields();
		// Puts back the whole-day legend values from the base response once the range fields are
		// hidden.
		populateLegend(getBaseResponse());
	}

	@Override
	protected void clearLegend() {
		setLegendValue(LEGEND_ENERGY, Integer.toString(0));
		setLegendValue(LEGEND_METS, DisplayUtils.formatDecimal(0.0f));
		setLegendValue(LEGEND_VIGOROUS, DisplayUtils.minutesToHoursAndMinutes(0));
		setLegendValue(LEGEND_MODERATE, DisplayUtils.minutesToHoursAndMinutes(0));
		setLegendValue(LEGEND_SEDENTARY, DisplayUtils.minutesToHoursAndMinutes(0));
		setLegendValue(LEGEND_NOT_WORN, DisplayUtils.minutesToHoursAndMinutes(0));
	}

	@Override
	protected void clearChart() {
		// Legend and chart are both filled from the placeholder response, so the displayed date
		// also comes from it.
		populateLegend(BurnResponse.NULLRESPONSE);
		populateChart(BurnResponse.NULLRESPONSE);
	}

	@Override
	protected String getDateOfData(BurnResponse baseResponse) {
		return baseResponse.getBurnData().getDate();
	}
}
