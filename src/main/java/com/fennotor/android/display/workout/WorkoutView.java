/*
 * Builds and drives a workout screen. The constructor inflates a layout, wires the start, stop and
 * music buttons to the hosting WorkoutActivity, tints the header with the workout type's
 * descriptor, and fills a portrait row list and a landscape column list, with one entry per other
 * workout value. Today's armband dashboard values, or zeros, seed the starting numbers. Once a
 * workout starts, a Handler-posted runnable writes the current second each tick and calls
 * displayUpdate, which adopts a fresh WorkoutData but keeps the start time, target and type, then
 * shows the primary value against the target plus each row's value. Stopping optionally converts
 * energy, saves through DashboardDataStore, and turns the start button into a link to the summary
 * screen.
 */
package com.fennotor.android.display.workout;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.fennotor.android.display.AnalyticsUtil;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.DashboardData;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DashboardDataType;
import com.fennotor.android.display.R;
import com.fennotor.android.display.data.DashboardDataStore;
import com.fennotor.android.display.views.OverlayView;
import com.fennotor.android.display.views.WorkoutDrawer;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.util.DisplayUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class WorkoutView extends LinearLayout {

	/**
	 * Intent extra key that carries the stopped workout's id to WorkoutSummaryActivity.
	 */
	public static final String EXTRA_WORKOUT_ID = "workout_id";

	/**
	 * Stays null unless the constructing context is a WorkoutActivity, yet the button handlers,
	 * start/stop and the overlay methods all call through getWorkoutActivity().
	 */
	private WorkoutActivity workoutActivity = null;
	/**
	 * regularView holds single-text values (seconds or plain counts), while minHoursView splits
	 * minute-based activity values into hours and minutes; displayUpdate shows one and hides the
	 * other.
	 */
	private RelativeLayout regularView=null;
	private RelativeLayout minHoursView=null;
	private TextView valueTextView =null;
	private TextView hoursValue = null;
	private TextView hoursLabel = null;
	private TextView minuteValue = null;
	private TextView minuteLabel = null;
	private Button startButton = null;
	private Button stopButton = null;
	private ImageButton musicButton = null;
	private ProgressBar progressBar = null;
	
	private ImageButton musicPlayButton = null;
	private ImageButton musicNextButton = null;
	private ImageButton musicPreviousButton = null;
	private ImageButton musicPauseButton = null;
	
	private ImageButton disabledPlayButton = null;
	private ImageButton disabledNextButton = null;
	private ImageButton disabledPrevButton = null;
	
	private WorkoutDrawer drawer = null;
	private TextView playlistTextView = null;
	private TextView songTitleTextView = null;
	private TextView remainingTextView = null;
	/**
	 * Tracks the overlay state: hidePressArmband sets it true, showPressArmband sets it false, and
	 * setBluetooth changes it without touching the overlay.
	 */
	private boolean isBluetooth = false;
	private final WorkoutManager workoutManager;
	private View quickStartLandscapeDiv;
	private OverlayView armbandNotLiveOverlay;
	
    boolean targetMet = false;
    /**
     * Once stopWorkout sets this, the start button no longer starts a workout but opens the
     * summary.
     */
    boolean workoutDone = false;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, so
     * updateTimeTask runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Replaced by each displayUpdate call; the start time, target and type are carried over from
     * the old object first.
     */
    private WorkoutData workoutData = new WorkoutData();
	/**
	 * Both maps are filled together in the constructor, so any value with a portrait row also has
	 * a landscape column; displayUpdate relies on this when it updates both without a second null
	 * check.
	 */
	private LinkedHashMap<WorkoutValues, WorkoutRowView>	workoutRows = new LinkedHashMap<WorkoutValues, WorkoutRowView>();
	private LinkedHashMap<WorkoutValues, WorkoutColumnRow> workoutCols = new LinkedHashMap<WorkoutValues, WorkoutColumnRow>();
	
	/**
	 * True from startWorkout or restartWorkout until stopWorkout; it gates the per-second refresh,
	 * the drawer-close button swap and the reposting in onAttachedToWindow.
	 */
	private boolean started = false;
	private boolean musicPlaying = false;
	/**
	 * Set only by playlistUpdated; until then the play button opens playlist selection instead of
	 * playing.
	 */
	private boolean playListSelected = false;

	/**
	 * Only the (Context, WorkoutValues) constructor inflates the layout and fills the view fields;
	 * this one leaves them all null.
	 */
	public WorkoutView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		workoutManager = WorkoutManager.getSingleton(context);
	}

	public WorkoutView( Context context, WorkoutValues workoutType ) {
		super(context);
		workoutManager = WorkoutManager.getSingleton(context);

		// Construction itself calls getWorkoutActivity().isWorkoutStarted() further down, so this
		// constructor needs a WorkoutActivity context.
		if (context instanceof WorkoutActivity)
			workoutActivity = (WorkoutActivity) context;
		// The type is set before anything else, because setTargetValue (quick start) and the
		// closing displayUpdate both look up the descriptor from it.
		workoutData.setWorkoutType(workoutType);
		// With attachToRoot true, inflate returns this view, so v.findViewById and
		// this.findViewById search the same tree.
		View v = LayoutInflater.from(context).inflate(getLayoutId(), this, true);
		quickStartLandscapeDiv = this.findViewById(R.id.quickStartDiv);
		disabledPlayButton = (ImageButton) findViewById(R.id.workout_music_play_disabled);
		disabledNextButton = (ImageButton) findViewById(R.id.workout_music_next_disabled);
		disabledPrevButton = (ImageButton) findViewById(R.id.workout_music_previous_disabled);
		
		// Despite its id, this button opens PlaylistActivity; the choice returns through the
		// activity under PLAYLIST_RESULT, and stopWorkout removes this listener.
		musicButton = (ImageButton) findViewById(R.id.workout_activity_back_button);
		musicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), PlaylistActivity.class);
				getWorkoutActivity().startActivityForResult(intent, WorkoutActivity.PLAYLIST_RESULT);
			}
		});
		startButton = (Button)v.findViewById(R.id.workout_activity_startButton);
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				// After a stop the button reads OK; pressing it passes this workout's id to the
				// summary screen and finishes the workout activity.
				if (workoutDone) {
					Intent intent = new Intent(getWorkoutActivity(), WorkoutSummaryActivity.class);
					intent.putExtra(EXTRA_WORKOUT_ID, workoutData.getId());
					getWorkoutActivity().startActivity(intent);
					getWorkoutActivity().finish();
				}
				else
					startWorkout();
			}
		});
		stopButton = (Button)v.findViewById(R.id.workout_activity_stopButton);
		stopButton.setVisibility(View.GONE);
		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopWorkout();
			}
		});
		
		musicPlayButton = (ImageButton)v.findViewById(R.id.workout_music_play);
		musicPlayButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a selected playlist, pressing play opens playlist selection instead of
				// controlling playback.
				if (playListSelected) {
					if (musicPlaying) {
						getWorkoutActivity().pauseMusic();
					} else {
						getWorkoutActivity().startMusic();
					}
					musicPauseButton.setVisibility(View.VISIBLE);
					musicPlayButton.setVisibility(View.GONE);
					musicPlaying=true;
				} else {
					getWorkoutActivity().showSelectPlaylist();
				}
			}
		});
		musicPauseButton = (ImageButton)v.findViewById(R.id.workout_music_pause);
		musicPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWorkoutActivity().pauseMusic();
				musicPauseButton.setVisibility(View.GONE);
				musicPlayButton.setVisibility(View.VISIBLE);
			}
		});
		musicNextButton = (ImageButton)v.findViewById(R.id.workout_music_next);
		musicNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWorkoutActivity().nextSong();
			}
		});
		musicPreviousButton = (ImageButton)v.findViewById(R.id.workout_music_previous);
		musicPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getWorkoutActivity().previousSong();
			}
		});

		// The descriptor for this workout type supplies the accent color, name and large icon
		// applied to the header views below.
		WorkoutViewDescriptor workoutViewDescriptor = workoutManager.getWorkoutDescriptor(workoutType);
		int color = getResources().getColor(workoutViewDescriptor.getColorResourceId());

		regularView = (RelativeLayout) this.findViewById(R.id.workout_text_regular);
		
		valueTextView = (TextView)this.findViewById(R.id.workout_activity_value_textView);
		valueTextView.setTextColor(color);
		minHoursView = (RelativeLayout) this.findViewById(R.id.workout_min_hours_view);
		hoursValue = (TextView) this.findViewById(R.id.workout_activity_hours_value);
		hoursValue.setTextColor(color);
		hoursLabel = (TextView) this.findViewById(R.id.workout_activity_hours_label);
		hoursLabel.setTextColor(color);
		minuteValue = (TextView) this.findViewById(R.id.workout_activity_minutes_value);
		minuteValue.setTextColor(color);
		minuteLabel = (TextView) this.findViewById(R.id.workout_activity_minutes_label);
		minuteLabel.setTextColor(color);
		remainingTextView = (TextView) this.findViewById(R.id.workout_activity_remainingValue);
		remainingTextView.setTextColor(color);
		progressBar = (ProgressBar)this.findViewById(R.id.workout_activity_progressBar);
		TextView descTextView = (TextView)this.findViewById(R.id.workout_activity_desc_textView);
		descTextView.setText(workoutViewDescriptor.getNameResourceId());
		descTextView.setTextColor(color);
		ImageView imageView = (ImageView)this.findViewById(R.id.workout_activity_icon_imageView);
		imageView.setImageResource(workoutViewDescriptor.getLargeIconResourceId());
		// SRC_ATOP paints the color only over the icon's opaque pixels, keeping its shape and
		// transparency.
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		ImageView hourImageView = (ImageView)this.findViewById(R.id.workout_activity_hour_icon_imageView);
		hourImageView.setImageResource(workoutViewDescriptor.getLargeIconResourceId());
		hourImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		
		TextView goalView = (TextView)this.findViewById(R.id.workout_activity_targetValue);
		goalView.setTextColor(color);

		drawer = (WorkoutDrawer) this.findViewById(R.id.workout_drawer);
		// A workout already running in the activity starts the drawer closed with Stop showing;
		// otherwise the drawer opens for setup.
		if(getWorkoutActivity().isWorkoutStarted())
		{
			drawer.close();
			startButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.VISIBLE);
		}
		else
			drawer.open();
		// The listener is registered after the initial open or close, so that call does not run
		// it; the button visibility for the running case is set directly above.
		drawer.setOnDrawerCloseListener(onDrawerCloseListener);
		
		playlistTextView = (TextView) this.findViewById(R.id.playlist_textView);
		songTitleTextView = (TextView) this.findViewById(R.id.song_title_textView);
		
		LinearLayout workoutRowList = (LinearLayout)this.findViewById(R.id.workout_activity_listView);
		LinearLayout workoutRowListLandscape = (LinearLayout)this.findViewById(R.id.workout_activity_listView_land);
		
		// Quick start has no goal: the remaining and goal texts are hidden, and the target is set
		// to -1, which setTargetValue also uses as the progress bar maximum.
		if (WorkoutValues.QuickStart == workoutViewDescriptor.getWorkoutValue())
		{
			remainingTextView.setVisibility(View.GONE);
			goalView.setVisibility(View.GONE);
			
			setTargetValue(-1);
		}
        WorkoutValues valueName;
        WorkoutRowView rowView;
        WorkoutColumnRow wcr;
        View sepView;
		// Descriptors are compared by identity, so the entry skipped is the very instance
		// getWorkoutDescriptor returned for this type; each added value gets a portrait row with a
		// one-pixel horizontal separator and a landscape column with a one-pixel vertical
		// separator.
		for (WorkoutViewDescriptor desc : workoutManager.getValueIterator()) {
			valueName = desc.getWorkoutValue();
			
			if (workoutViewDescriptor != desc) {
			
				// quick start shows every value except the running time, which is already the primary display
				if (WorkoutValues.QuickStart == workoutViewDescriptor.getWorkoutValue()) {
					if (WorkoutValues.Time != valueName) {
					
						rowView = new WorkoutRowView(getContext(), desc, workoutData, valueName);
						rowView.setDescriptionResource(desc.getNameResourceId());
						workoutRows.put(valueName, rowView);
						workoutRowList.addView(rowView);
			            sepView = new View(getContext());
			            // A one-pixel-tall separator spanning the portrait list's width.
			            sepView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1));
			            sepView.setBackgroundResource(R.color.workout_table_separator);
			            workoutRowList.addView(sepView);
			            
			            wcr = new WorkoutColumnRow(getContext(), desc, workoutData, valueName);
			            wcr.setDescriptionResource(desc.getShortDescriptionResourceId());
						workoutCols.put(valueName, wcr);
						workoutRowListLandscape.addView(wcr);
			            sepView = new View(getContext());
			            sepView.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT));
			            sepView.setBackgroundResource(R.color.workout_table_separator);
			            workoutRowListLandscape.addView(sepView);
					}		
                    // continue keeps quick start out of the general branch below, so no value is
                    // added twice.
                    continue;
					
				}
					
				// Outside quick start every other value gets a row, except the QuickStart entry
				// itself.
				if (WorkoutValues.QuickStart != valueName) {
					rowView = new WorkoutRowView(getContext(), desc, workoutData, valueName);
					rowView.setDescriptionResource(desc.getNameResourceId());
					workoutRows.put(valueName, rowView);
					workoutRowList.addView(rowView);
		            sepView = new View(getContext());
		            sepView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1));
		            sepView.setBackgroundResource(R.color.workout_table_separator);
		            workoutRowList.addView(sepView);

		            wcr = new WorkoutColumnRow(getContext(), desc, workoutData, valueName);
		            wcr.setDescriptionResource(desc.getShortDescriptionResourceId());
					workoutCols.put(valueName, wcr);
					workoutRowListLandscape.addView(wcr);
		            sepView = new View(getContext());
		            sepView.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT));
		            sepView.setBackgroundResource(R.color.workout_table_separator);
		            workoutRowListLandscape.addView(sepView);
				}
			}
		}
		armbandNotLiveOverlay = (OverlayView) this.findViewById(R.id.armbandNotLiveOverlay);

		// Today's armband totals become the current values, and setStartFromCurrent runs only
		// after every type has been read, so it sees all of them.
		DashboardDataSet dashSet = ArmbandDataManager.getAppSingleton(getContext()).getTodaysArmbandData();

		if (dashSet != null)
		{
			Collection<DashboardData> data = dashSet.getDataValues();

			// Same lock as displayUpdate and startWorkout, so these writes do not interleave with
			// a refresh on another thread.
			synchronized(this) {
				double vig = 0;
				double moderate = 0;
				double totalActivity = 0;
				for (Iterator<DashboardData> it = data.iterator(); it.hasNext();)
				{
					DashboardData d =  it.next();
					if (d.getType().equals(DashboardDataType.BURN))
					{ workoutData.setCurrentValue(WorkoutData.WorkoutValues.EnergyBurn, d.getActual()); }
					else if (d.getType().equals(DashboardDataType.MODERATE))
					{
						moderate = d.getActual();
						workoutData.setCurrentValue(WorkoutData.WorkoutValues.ModerateActivity, moderate);
						
					}
					else if (d.getType().equals(DashboardDataType.STEPS))
					{ workoutData.setCurrentValue(WorkoutData.WorkoutValues.Steps, d.getActual()); }
					else if (d.getType().equals(DashboardDataType.VIGOROUS))
					{
						vig = d.getActual();
						workoutData.setCurrentValue(WorkoutData.WorkoutValues.VigorousActivity, vig);
					}
				}
				// Total activity is the sum of the two minute values, e.g. 12 vigorous + 30
				// moderate = 42; a type missing from the data set adds 0.
				totalActivity = vig + moderate;
				workoutData.setCurrentValue(WorkoutValues.TotalActivity, totalActivity);
				// Time starts at 0 here; startWorkout later replaces it with the current epoch
				// second and captures the start again.
				workoutData.setCurrentValue(WorkoutData.WorkoutValues.Time, 0);
				workoutData.setStartFromCurrent();
			}
		}
		else
		{ 
			// Without dashboard data, all six values are zeroed and setStartFromCurrent is not
			// called on this path.
			synchronized (this) {
				workoutData.setCurrentValue(WorkoutValues.EnergyBurn, 0);
				workoutData.setCurrentValue(WorkoutData.WorkoutValues.Steps, 0);
				workoutData.setCurrentValue(WorkoutValues.Time, 0);
				workoutData.setCurrentValue(WorkoutValues.ModerateActivity, 0);
				workoutData.setCurrentValue(WorkoutValues.VigorousActivity, 0);
				workoutData.setCurrentValue(WorkoutValues.TotalActivity, 0);
			}
		}
		// Passing the view's own object means the save-and-restore in displayUpdate copies start
		// time, target and type back onto the same instance.
		displayUpdate(workoutData);
	}

	public WorkoutActivity getWorkoutActivity() {
		return workoutActivity;
	}

	/**
	 * called periodically to update the display with new data from the service.
	 *
	 * @param serviceWorkoutValues
	 */
	public void displayUpdate(WorkoutData serviceWorkoutValues) {

		// Each call makes the argument the view's workoutData, so the time task and stopWorkout
		// then read and save the service's object.
		synchronized (this) {
			
			// when data is retrieved from the service the target, running time and type are not set, so we need to set them again.
			
			WorkoutValues workoutType = workoutData.getWorkoutType();
			double target = workoutData.getTarget();
			long startTime = workoutData.getStartTime(); // we always want to use the start time from the activity not the restored service data.
			
			workoutData = serviceWorkoutValues;
			
			workoutData.setStartTime(startTime);
			workoutData.setTarget(target);
			workoutData.setWorkoutType(workoutType);

			
		
			WorkoutViewDescriptor workoutViewDescriptor = workoutManager.getWorkoutDescriptor(workoutType);
			WorkoutValues primaryWorkoutValue = workoutViewDescriptor.getPrimaryValue();
					
			
			// Target and primary delta are truncated to int, e.g. 599.9 becomes 599, while the
			// rows below round instead.
			int targetValue = (int)workoutData.getTarget();
			
			int valueDelta = (int)workoutData.getDelta(primaryWorkoutValue);
			String valueStr = null;
			String remaining = null;
			
			switch (primaryWorkoutValue) {
				case Time: {
					this.regularView.setVisibility(View.VISIBLE);
					this.minHoursView.setVisibility(View.GONE);
					
					// Time is counted in seconds, so the value and the distance to the target are
					// both formatted as hours, minutes and seconds.
					valueStr = DisplayUtils.secondsToHoursAndMinutesAndSeconds(valueDelta);
					remaining = DisplayUtils.secondsToHoursAndMinutesAndSeconds(Math.abs(targetValue - valueDelta));
					break;
				}
				case ModerateActivity: {
					this.regularView.setVisibility(View.GONE);
					this.minHoursView.setVisibility(View.VISIBLE);
					// The three activity cases count minutes: the value goes to the split
					// hours/minutes view, and valueStr stays null because regularView is hidden.
					setMinHours(valueDelta);
					remaining = DisplayUtils.minutesToHoursAndMinutes(Math.abs(targetValue - valueDelta));
					break;
				}
				case VigorousActivity: {
					this.regularView.setVisibility(View.GONE);
					this.minHoursView.setVisibility(View.VISIBLE);
					setMinHours(valueDelta);
					remaining = DisplayUtils.minutesToHoursAndMinutes(Math.abs(targetValue - valueDelta));
					break;
				}
				case TotalActivity: {
					this.regularView.setVisibility(View.GONE);
					this.minHoursView.setVisibility(View.VISIBLE);
					setMinHours(valueDelta);
					remaining = DisplayUtils.minutesToHoursAndMinutes(Math.abs(targetValue - valueDelta));
					break;
				}
				default: {
					this.regularView.setVisibility(View.VISIBLE);
					this.minHoursView.setVisibility(View.GONE);
					// Any other primary value is shown as a plain integer count, e.g. steps.
					valueStr = Long.toString(valueDelta);
					remaining = Long.toString(Math.abs(targetValue - valueDelta));
				}
			}
			
			// For the minute-based cases this sets null text on a view that is hidden at that
			// moment.
			this.valueTextView.setText(valueStr);
			// Example: target 600 s and delta 125 s give remaining 475 and "Remaining"; a delta of
			// 700 gives 100 and "Over"; a delta equal to the target gives 0 and "Over", because
			// the test is strictly greater than zero.
			if (targetValue - valueDelta > 0)
				remaining = remaining + " Remaining";
			else
				remaining = remaining + " Over";
			this.remainingTextView.setText(remaining);
			
			// Progress is the raw primary delta against the maximum set in setTargetValue;
			// ProgressBar clamps it into 0..max.
			this.progressBar.setProgress(valueDelta);

			// Values without a row, namely this view's own descriptor value and, in quick start,
			// Time, are skipped by the null check.
			for (WorkoutValues valueName : WorkoutValues.values()) {
	
				WorkoutRowView rowView = workoutRows.get(valueName);
				WorkoutColumnRow wcr = workoutCols.get(valueName);
				
				if (rowView != null) {
					double currentValue = workoutData.getDelta(valueName);

					// Rounded to the nearest whole unit, e.g. 2.6 minutes shows as 3, unlike the
					// truncated primary value.
					String valueString = convertValueToFormattedString((int)Math.round(currentValue), valueName);

					rowView.setValue(valueString);
					wcr.setValue(valueString);
				}
			}
		}
	}
	
	/**
	 * Expects DisplayUtils.getHoursFromMinutes to return a plain integer string, since it is
	 * parsed here; when the hours part is below 1, the hours number and label are hidden and only
	 * minutes show.
	 */
	private void setMinHours(int minutes)
	{
		String hours = DisplayUtils.getHoursFromMinutes(minutes);
		String mins = DisplayUtils.getMinutesFromMinutes(minutes);
		
		if (Integer.parseInt(hours) < 1)
		{
			hoursValue.setVisibility(View.GONE);
			hoursLabel.setVisibility(View.GONE);
		}
		else
		{
			hoursValue.setVisibility(View.VISIBLE);
			hoursValue.setText(hours);
			hoursLabel.setVisibility(View.VISIBLE);
		}
		
		minuteValue.setVisibility(View.VISIBLE);
		minuteValue.setText(mins);
		minuteLabel.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Uses the same unit grouping as displayUpdate and setTargetValue: Time in seconds, the three
	 * activity values in minutes, everything else as a plain count.
	 */
	private String convertValueToFormattedString(int value, WorkoutValues valueName) {
		String s;
		switch (valueName) {
			case Time: {
				s = DisplayUtils.secondsToHoursAndMinutesAndSeconds(value);
				break;
			}
			case ModerateActivity:
			case VigorousActivity:
			case TotalActivity:
			{
				s = DisplayUtils.minutesToHoursAndMinutes(value);
				break;
			}
			default:
				s = Long.toString(value);
				break;
			}
		return s;
	}

	public double getTargetValue() {
		return workoutData.getTarget();
	}

	/**
	 * Stores the target, sets it as the progress maximum and writes the goal text in the primary
	 * value's unit; the remaining text shows the whole target because the current delta is not
	 * consulted, and the next displayUpdate overwrites it.
	 */
	public void setTargetValue(int targetValue) {
		
		workoutData.setTarget(targetValue);

		if (this.progressBar != null) {
			this.progressBar.setMax(targetValue);
		}
		WorkoutViewDescriptor workoutViewDescriptor = workoutManager.getWorkoutDescriptor(workoutData.getWorkoutType());
		WorkoutValues primaryValueName  = workoutViewDescriptor.getPrimaryValue();
		String targetStr;
		
		switch (primaryValueName) {
		case TotalActivity:
			targetStr = DisplayUtils.minutesToHoursAndMinutes(targetValue);
			break;
		case VigorousActivity:
			targetStr = DisplayUtils.minutesToHoursAndMinutes(targetValue);
			break;
		case ModerateActivity:
			targetStr = DisplayUtils.minutesToHoursAndMinutes(targetValue);
			break;
		case Time:
			targetStr = DisplayUtils.secondsToHoursAndMinutesAndSeconds(targetValue);
			break;
		default:
			targetStr = Long.toString(targetValue);
			break;
		}
		
		// Looked up by id again; the local remainingTextView shadows the field but finds the same
		// view.
		TextView targetTextView = (TextView) this.findViewById(R.id.workout_activity_targetValue);
		targetTextView.setText(targetStr + " Goal");
		TextView remainingTextView = (TextView) this.findViewById(R.id.workout_activity_remainingValue);
		remainingTextView.setText(targetStr + " Remaining");
	}

	private void startWorkout() {

		AnalyticsUtil.postAnalyticsEvent("Started workout", "workout", 
			workoutManager.getWorkoutDescriptor(workoutData.getWorkoutType()).getWorkoutValue().name());
		
		synchronized (this) {
			// Time holds epoch seconds; updateTimeTask writes the current second on each tick from
			// now on, against the start captured on the next line.
			this.workoutData.setCurrentValue(WorkoutData.WorkoutValues.Time, System.currentTimeMillis()/1000);
			this.workoutData.setStartFromCurrent();
		}
		
		drawer.animateClose();

		targetMet = false;
		started = true;
		
		// Removing before posting leaves a single pending copy of the task even if start runs
		// twice, and the zero delay gives an immediate first refresh.
		mHandler.removeCallbacks(updateTimeTask);
		mHandler.postDelayed(updateTimeTask, 0);
		
		// A live connection hides the disconnected overlay; otherwise the overlay is shown until
		// hidePressArmband runs.
		if (isBluetooth()) {
			hidePressArmband();
		} else {
			showPressArmband();
		}
		getWorkoutActivity().startWorkout();
				
		// Music starts automatically only if a playlist was chosen and nothing is already playing.
		if (getWorkoutActivity().getMusicPlaylist() != null && !getWorkoutActivity().isMusicPlaying()) {
			getWorkoutActivity().startMusic();
			musicPauseButton.setVisibility(View.VISIBLE);
			musicPlayButton.setVisibility(View.GONE);
			musicPlaying = true;
		}
	}

	/**
	 * Restores the running UI state only: workoutData is left as is and the time task is not
	 * posted here; onAttachedToWindow reposts it when started is true.
	 */
	public void restartWorkout() {
		
		targetMet = false;
		startButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		started = true;
		if (drawer.isOpened()) {
			drawer.animateClose();
		}
		if (isBluetooth) {
			hidePressArmband();
		} else {
			showPressArmband();
		}
	}

	/**
	 * Order matters: the time task is removed before the save, so no further per-second Time
	 * writes reach workoutData after this point.
	 */
	private void stopWorkout() {
		AnalyticsUtil.postAnalyticsEvent("Finished workout", "workout", 
			workoutManager.getWorkoutDescriptor(workoutData.getWorkoutType()).getWorkoutValue().name());

		started = false;
		startButton.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.GONE);
		// With workoutDone set, the next press of this button takes the summary path in its click
		// handler.
		startButton.setText("OK");
		workoutDone = true;
		mHandler.removeCallbacks(updateTimeTask);
		
		hidePressArmband();
		
		getWorkoutActivity().stopMusic();
		getWorkoutActivity().stopWorkout();
	
		// The disabled music buttons replace the live ones, and clearing the playlist listener
		// below stops new playlist selection after the workout.
		disabledPrevButton.setVisibility(View.VISIBLE);
		disabledPlayButton.setVisibility(View.VISIBLE);
		disabledNextButton.setVisibility(View.VISIBLE);
		
		musicPreviousButton.setVisibility(View.GONE);
		musicPauseButton.setVisibility(View.GONE);
		musicPlayButton.setVisibility(View.GONE);
		musicNextButton.setVisibility(View.GONE);

		musicButton.setOnClickListener(null);
		
		// If the activity reports energy in joules, workoutData is flagged and converted before it
		// is saved.
		if(this.getWorkoutActivity().isEnergyInJoules()) {
			
			workoutData.setEnergyInJoules(true);
			workoutData.convertToCalories();
			
		}
		
		// A new store is created for each save and the workout is written once per stop.
		DashboardDataStore dataStore = new DashboardDataStore(getContext());    		                  
		dataStore.saveWorkout(workoutData);

	}


	/**
	 * Joins the non-null parts with " / ": artist "A" and title "B" show "A / B", only a title
	 * shows "B", and both null clear the text.
	 */
	public void musicUpdated(String artist, String title) {
		StringBuilder displayBuffer = new StringBuilder();
		
		if (artist != null)
			displayBuffer.append(artist);
		if (title != null) {
			if (displayBuffer.length() > 0) {
				displayBuffer.append(" / ");
			}
			displayBuffer.append(title);
		}
		songTitleTextView.setText(displayBuffer.toString());
	}
	
	
	/**
	 * Swaps the disabled buttons for the live controls and shows either pause or play to match
	 * what the activity is currently doing.
	 */
	public void playlistUpdated(String playlist) {
		playlistTextView.setText(playlist);
		
		playListSelected = true;
		
		disabledNextButton.setVisibility(View.GONE);
		disabledPlayButton.setVisibility(View.GONE);
		disabledPrevButton.setVisibility(View.GONE);
		
		musicPreviousButton.setVisibility(View.VISIBLE);
		musicNextButton.setVisibility(View.VISIBLE);
		
		if (getWorkoutActivity().isMusicPlaying()) {
			musicPauseButton.setVisibility(View.VISIBLE);
			musicPlayButton.setVisibility(View.GONE);
		} else {
			musicPauseButton.setVisibility(View.GONE);
			musicPlayButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs after any drawer close, including the animateClose in startWorkout, and shows Stop
	 * while a workout runs or Start otherwise.
	 */
	private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
		public void onDrawerClosed() {
			if (started) {
				startButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.VISIBLE);
			} else {
				startButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
			}
		}
	};
	
	private Runnable updateTimeTask = new Runnable() {
		public void run() {
			synchronized (this) {
				// Time is written on every tick even when not started, but the display refreshes
				// only while started.
				workoutData.setCurrentValue(WorkoutValues.Time, System.currentTimeMillis()/1000);
			}
			if (started) {
				displayUpdate(workoutData);
			}
            // The task reposts itself every second, even while not started. Only removeCallbacks
            // in startWorkout, stopWorkout or onDetachedFromWindow ends the loop.
            mHandler.postDelayed(this, 1000);
        }
    };

	/**
	 * Called from the constructor to choose the layout to inflate.
	 */
	public int getLayoutId() {
		return R.layout.workout_activity;
	}

	public boolean isStarted() {
		return started;
	}
	
	/**
	 * Also marks the armband as not connected, so the orientation methods know to show the overlay
	 * again.
	 */
	public void showPressArmband() {
		isBluetooth = false;
		getWorkoutActivity().showDisconnectedOverlay();
	}

	public void hidePressArmband() {
		
		isBluetooth = true;
		getWorkoutActivity().hideDisconnectedOverlay();
	}
	
	/**
	 * Landscape hides the music controls and the portrait rows and shows the column list; a
	 * running workout without a connection gets the overlay shown again.
	 */
	public void changeToLandscape() {
		RelativeLayout music = (RelativeLayout) this.findViewById(R.id.music_controls);
		music.setVisibility(View.GONE);

		LinearLayout verticalView = (LinearLayout) this.findViewById(R.id.workout_activity_listView);
		verticalView.setVisibility(View.GONE);

		verticalView = (LinearLayout) this.findViewById(R.id.workout_activity_listView_land);
		verticalView.setVisibility(View.VISIBLE);
		
		if (!isBluetooth && this.isStarted())
			showPressArmband();
	}

	/**
	 * Portrait also hides the quick-start landscape block, then restores the music controls and
	 * row list and, if needed, the overlay.
	 */
	public void changeToPortrait() {
		quickStartLandscapeDiv.setVisibility(View.GONE);
		
		LinearLayout landView = (LinearLayout) this.findViewById(R.id.workout_activity_listView_land);
		landView.setVisibility(View.GONE);

		RelativeLayout music = (RelativeLayout) this.findViewById(R.id.music_controls);
		music.setVisibility(View.VISIBLE);

		LinearLayout verticalView = (LinearLayout) this.findViewById(R.id.workout_activity_listView);
		verticalView.setVisibility(View.VISIBLE);

		
		if (!isBluetooth && this.isStarted())
			showPressArmband();
	}

	
	public OverlayView getArmbandNotLiveOverlay(){
		
		return armbandNotLiveOverlay;
	}
	
	public void setBluetooth(boolean isBluetooth){
		
		this.isBluetooth = isBluetooth;
	}
	
	public boolean isBluetooth()
	{
		return isBluetooth;
	}

	/**
	 * A running workout resumes ticking when the view is attached again; removing first avoids two
	 * copies of the task in the queue.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (started) {
			mHandler.removeCallbacks(updateTimeTask);
			mHandler.post(updateTimeTask);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the task here stops it from reposting itself while the view is off-screen.
		mHandler.removeCallbacks(updateTimeTask);
		super.onDetachedFromWindow();
	}

	@Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }
}
