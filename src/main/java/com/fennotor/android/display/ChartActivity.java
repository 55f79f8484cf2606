/*
 * Shows one day's burn, consumption, step and sleep charts and lets the user page between days by
 * swiping. Each date change goes through setSelectedDate. It puts every active chart into a
 * loading state at once, then schedules HTTP commands after a 500 ms debounce. Their callbacks
 * hand results back to the charts through the shared Handler. Paging is bounded by the
 * registration date and today, a successful upload broadcast reloads the current day, and rotating
 * to portrait returns the date to StartActivity and finishes.
 */
package com.fennotor.android.display;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.fennotor.android.display.api.ConsumptionResponse;
import com.fennotor.android.display.api.ConsumptionType;
import com.fennotor.android.display.api.SleepResponse;
import com.fennotor.android.display.api.StepResponse;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.http.BurnDataCommand;
import com.fennotor.android.display.http.ConsumptionDataCommand;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.SleepDataCommand;
import com.fennotor.android.display.http.StepDataCommand;
import com.fennotor.android.display.views.HorizontalSwipeListener;
import com.fennotor.android.display.views.gesture.ViewNavigator;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChartActivity extends Activity implements HorizontalSwipeListener, SelectListener
{
	private static final Logger logger = Logger.getInstance(ChartActivity.class);

    /**
     * Earliest date the user may page back to; onCreate makes sure it is non-null by falling back
     * to today.
     */
    private String mFirstDate;
    /**
     * Date currently shown; it is passed to every request and saved across recreation under
     * DISPLAY_DATE.
     */
    private String displayedDate;
    private ViewNavigator viewNavigator;

	private ConsumptionChart consumptionChart;

	/**
	 * Holds only the charts that reported themselves enabled; disabled ones are removed from the
	 * navigator in onCreate and are never masked.
	 */
	private List<BaseChart<?>> activeCharts = new ArrayList<BaseChart<?>>();

	private HttpManager httpManager;
	private BurnChartDataCallback burnChartDataCallback;
	private ChartDataCallback<ConsumptionResponse> consumptionChartDataCallback;
	private ChartDataCallback<StepResponse> stepChartDataCallback;
	private ChartDataCallback<SleepResponse> sleepResponseChartDataCallback;
	/**
	 * Created with the activity, so it posts to the looper of the thread that constructed it; the
	 * data callbacks and the debounced request task share it.
	 */
	private Handler handler = new Handler();
	/**
	 * The pending debounced request, kept so that the next date change can cancel it.
	 */
	private Runnable createDataRequestsTask;

	private SoundManager soundManager;
	
	private View rootView;

	/**
	 * Reloads by passing the current date through setSelectedDate again, which re-masks the charts
	 * and restarts the debounce.
	 */
	private void refreshData(String date)
	{
		setSelectedDate(date);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.chart_flipper);
		rootView = findViewById(R.id.chartRootView);

		httpManager = DisplayApplication.getSingleton().getHttpManager();

		// Default only; both branches below replace it, so a missing extra leaves the date null
		// and the swipe handlers then do nothing.
		displayedDate = DateUtils.getToday();
		if (savedInstanceState == null)
		{
			displayedDate = this.getIntent().getExtras().getString("DISPLAY_DATE");
		}
		else
		{
			displayedDate = (String) savedInstanceState.getSerializable("DISPLAY_DATE");
		}

		soundManager = SoundManager.getInstance();
		
		BurnChart burnChart = (BurnChart) findViewById(R.id.burnChart);
		consumptionChart = (ConsumptionChart) findViewById(R.id.consumptionChart);
		StepChart stepChart = (StepChart) findViewById(R.id.stepChart);
		SleepChart sleepChart = (SleepChart) findViewById(R.id.sleepChart);

		// Must be assigned before getActiveCharts runs, because that method removes disabled
		// charts from this navigator.
		viewNavigator = (ViewNavigator) findViewById(R.id.chartRootView);
		viewNavigator.setHorizontalSwipeListener(this);
		
		activeCharts.addAll(getActiveCharts(burnChart, consumptionChart, stepChart, sleepChart));
		
		SharedPreferences settings = this.getSharedPreferences("prefs", 0);
		UserDAO userDAO = new UserDAO(settings);
		try 
		{
			this.mFirstDate = userDAO.loadFromCache().getRegistrationDate();
		}
		catch (DataLoadException e)
		{
			// A cache failure falls back to today, which blocks any swipe to an earlier day.
			mFirstDate = DateUtils.getToday();
		}

		// The registration date may be absent; swipeRight compares against this value, so it must
		// not stay null.
		if (this.mFirstDate == null)
		{
			mFirstDate = DateUtils.getToday();
		}
			
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); //allowing for screen orientation to be rotated
		
		// Callbacks are built once and reused by every request; the burn callback also receives
		// the active chart list.
		this.burnChartDataCallback = new BurnChartDataCallback(handler, this.activeCharts, burnChart);
		this.consumptionChartDataCallback = new ChartDataCallback<ConsumptionResponse>(handler, consumptionChart);
		this.stepChartDataCallback = new ChartDataCallback<StepResponse>(handler, stepChart);
		this.sleepResponseChartDataCallback = new ChartDataCallback<SleepResponse>(handler, sleepChart);
	}
	
	/**
	 * Splits the given charts by isEnabled: enabled ones are returned in argument order, and the
	 * rest are detached from the navigator so they cannot be swiped to.
	 */
	private List<BaseChart<?>> getActiveCharts(BaseChart<?>... charts)
	{
		List<BaseChart<?>> activeCharts = new ArrayList<BaseChart<?>>();
		for(BaseChart<?> chart : charts)
		{
			if(chart.isEnabled())
			{
				activeCharts.add(chart);
			}
			else
			{
				logger.d("Chart " + chart.getTitle() + " is not enabled and is being removed from the view.");
				this.viewNavigator.removeView(chart);
			}
		}
		
		return activeCharts;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Undoes the hiding done in onConfigurationChanged.
		rootView.setVisibility(View.VISIBLE);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BLUETOOTH_SERVICE_UPLOAD_SUCCESS");
		intentFilter.addAction("BLUETOOTH_SERVICE_UPLOAD_FAIL");

		// Paired with the unregister in onPause, so upload broadcasts only trigger a refresh while
		// the activity is in the foreground.
		registerReceiver(broadcastReceiver, intentFilter);

		// Every resume masks the charts and requests the displayed day again.
		setSelectedDate(displayedDate);
		ArmbandDataManager armbandDataManager = ArmbandDataManager.getAppSingleton(this);
		if(armbandDataManager != null)
		{
			// Holds an APP reference on the armband manager while visible; onPause releases the
			// same type.
			armbandDataManager.acquireReference(DataListenerType.APP);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(broadcastReceiver);
		ArmbandDataManager armbandDataManager = ArmbandDataManager.getAppSingleton(this);
		if(armbandDataManager != null)
		{
			armbandDataManager.releaseReference(DataListenerType.APP);
		}
	}
	
	/**
	 * When the screen is rotated to portrait, hands the displayed date back to
	 * StartActivity and finishes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		logger.i("ChartActivity: start - You rotated the screen!");
		if(this.rootView != null)
		{
			// Hidden before the configuration is applied; onResume makes it visible again.
			this.rootView.setVisibility(View.INVISIBLE);
		}
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			Intent intent = new Intent().setClass(this, StartActivity.class);
			if(this.displayedDate != null)
			{
				intent.putExtra("DISPLAY_DATE", this.displayedDate);
			}
			setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putSerializable("DISPLAY_DATE", this.displayedDate);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	/**
	 * Since back is swallowed, rotating to portrait is the only path in this class that calls
	 * finish.
	 */
	@Override
	public void onBackPressed()
	{
		// Do not allow the user to return from this screen by pressing the back button
	}

	/**
	 * Performs any data calls needed to populate the charts.
	 */
	private void createDataRequests(String displayedDate)
	{	
		// Burn, step and sleep requests are sent whether or not their charts are active;
		// consumption is only requested when its chart survived getActiveCharts. Each command
		// reports to its prebuilt callback.
		BurnDataCommand burnCommand = new BurnDataCommand(displayedDate);
		burnCommand.setReceiver(this.burnChartDataCallback);
		this.httpManager.submit(burnCommand);
		
		if(activeCharts.contains(consumptionChart))
		{
			ConsumptionDataCommand consumptionCommand = new ConsumptionDataCommand(displayedDate);
			consumptionCommand.setReceiver(this.consumptionChartDataCallback);
			this.httpManager.submit(consumptionCommand);
		}
		
		StepDataCommand stepCommand = new StepDataCommand(displayedDate);
		stepCommand.setReceiver(this.stepChartDataCallback);
		this.httpManager.submit(stepCommand);

		SleepDataCommand sleepCommand = new SleepDataCommand(displayedDate);
		sleepCommand.setReceiver(this.sleepResponseChartDataCallback);
		this.httpManager.submit(sleepCommand);
	}
	
	protected void setSelectedDate(final String selectedDate)
	{
		logger.d("Setting selected date to " + selectedDate);

		// Order matters: the date is stored first so swipes and saved state see it, the charts are
		// masked at once, and the network request follows after the debounce.
		this.displayedDate = selectedDate;

		maskCharts(selectedDate);
		
		sendDataRequest(selectedDate);
	}

	protected void sendDataRequest(final String selectedDate)
	{
		/*
		 * Add a short delay before sending data request so that the data request won't
		 * be sent if day changes repeatedly in quick succession.
		 */
		if(this.createDataRequestsTask != null)
		{
			this.handler.removeCallbacks(createDataRequestsTask);
		}
		this.createDataRequestsTask = new Runnable()
		{
			@Override
			public void run()
			{
				createDataRequests(selectedDate);
			}
		};
		// Example: three swipes within 500 ms cancel the first two tasks, so only the third date
		// is requested.
		this.handler.postDelayed(this.createDataRequestsTask, 500);
	}

	private void maskCharts(String selectedDate)
	{
		// Set the charts to show loading status
		for(BaseChart<?> chart : this.activeCharts)
		{
			// Each active chart is switched to the new date in a loading state and redrawn before
			// any data arrives.
			chart.setDisplayedDate(selectedDate);
			chart.setLoading(true);
			chart.refresh();
		}
	}
    
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Use a 32-bit RGBA window format.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	 /**
     * Gets the last date that can be paged to (today)
     */
    protected String getLastValidDate() 
    {
		return DateUtils.getToday();
	}

    /**
     * Gets the first date when we have data from the user
     */
	protected String getFirstValidDate() 
	{
		// Never null after onCreate, which matters because swipeRight compares against it.
		return mFirstDate;
	}
	
	@Override
	public void onSwipeComplete(int indexToSnapTo) {} //unused

	@Override
	public void swipeLeft()
	{
		// The tick plays even when the move is refused.
		if(this.soundManager != null) this.soundManager.playSound(SoundManager.EFFECT_TICK);
		if (this.displayedDate != null)
		{
			String nextDay = DateUtils.getCanonical(displayedDate, 1);
			// The bound is a text comparison, so it relies on DateUtils producing dates whose
			// string order matches calendar order; when today is displayed, the next day sorts
			// after today and a toast is shown instead.
			if (nextDay.compareToIgnoreCase(getLastValidDate()) <= 0)
			{
				setSelectedDate(nextDay);
			}
			else
			{
				Toast.makeText(getBaseContext(), R.string.no_data_available_next_day, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void swipeRight() 
	{
		if(this.soundManager != null) this.soundManager.playSound(SoundManager.EFFECT_TICK);
		if (this.displayedDate != null)
		{
			String previousDay = DateUtils.getCanonical(displayedDate, -1);
			// Mirrors swipeLeft against the first valid date; if no registration date was loaded
			// that is today, so stepping back from today is refused.
			if (previousDay.compareToIgnoreCase(getFirstValidDate()) >= 0)
			{
				setSelectedDate(previousDay);
			}
			else
			{
				Toast.makeText(getBaseContext(), R.string.no_data_available_previous_day, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onSelectStart()
	{
		// Gestures are off while a selection is in progress, so dragging inside a chart does not
		// page the date; onSelectEnd turns them back on.
		this.viewNavigator.disableGestures();
	}

	@Override
	public void onSelectEnd()
	{
		this.viewNavigator.enableGestures();
	}
	
	 private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
        	 // The fail action is registered in onResume, but only success reloads the current
        	 // date.
        	 if("BLUETOOTH_SERVICE_UPLOAD_SUCCESS".equals(intent.getAction()))
              {
              	logger.i("Refreshing data!");
              	refreshData(displayedDate);
              }
         }
     };

	public void consumptionChart_onButtonClick(View view) 
	{
		int id = view.getId();
		ConsumptionType e;
		
		// Maps the pressed button to a meal type; any other id falls back to the whole day, the
		// same as the all button.
		switch(id)
		{
			case R.id.allButton:
				e = ConsumptionType.DAY;
				break;
			case R.id.breakfastButton:
				e = ConsumptionType.BREAKFAST;
				break;
			case R.id.amSnackButton:
				e = ConsumptionType.AM_SNACK;
				break;
			case R.id.lunchButton:
				e = ConsumptionType.LUNCH;
				break;
			case R.id.pmSnackButton:
				e = ConsumptionType.PM_SNACK;
				break;
			case R.id.dinnerButton:
				e = ConsumptionType.DINNER;
				break;
			case R.id.lateSnackButton:
				e = ConsumptionType.LATE_SNACK;
				break;

			default:
				e = ConsumptionType.DAY;
				break;
		}

		// The chart's view is switched, rebuilt and then invalidated so it redraws with the chosen
		// meal.
		consumptionChart.setCurrentView(e);
		consumptionChart.refreshView();
		consumptionChart.invalidate();
	}
}
