/*
 * Drives a home-screen workout widget from broadcasts sent by the workout service and by the
 * armband data manager. onReceive sends each action to a private renderer: start and stop switch
 * which panels show, data broadcasts fill in the value, the remaining amount, the goal header and
 * the progress bar, and state changes refresh the status bar. Each renderer looks up this
 * provider's widget ids, builds a RemoteViews, calls updateStatusBarState last, then pushes one
 * view set to all ids. Shared state is the static goalMet flag plus WorkoutService's static
 * isWorkoutRunning, s_workoutViewDesc and s_duration. A WIDGET reference on the data manager is
 * held from onEnabled until onDisabled.
 */
package com.fennotor.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandGuiStatus;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DataListenerType;
import com.fennotor.android.display.R;
import com.fennotor.android.display.WorkoutService;
import com.fennotor.android.display.workout.WorkoutData;
import com.fennotor.android.display.workout.WorkoutViewDescriptor;
import com.fennotor.android.util.DisplayUtils;
import com.fennotor.android.utils.Logger;

import java.util.Date;

public class WorkoutWidgetProvider extends ArmbandWidgetProvider 
{	
	private static final Logger logger = Logger.getInstance(WorkoutWidgetProvider.class);
	/**
	 * Static, so a flag set by one goal-met broadcast is still seen by later data broadcasts,
	 * which may reach a different provider instance; only workoutStarted clears it.
	 */
	private static boolean goalMet = false;
    /**
     * Reassigned from the application-wide singleton before each use, so it never needs to outlive
     * a single call.
     */
    private ArmbandDataManager armbandDataManager = null;
       

	/**
	 * The renderers below build the same ComponentName inline to look up every placed instance of
	 * this widget.
	 */
	ComponentName getComponentName(Context context)
	{
		return new ComponentName( context, WorkoutWidgetProvider.class );
	}
       
    @Override
    public void onEnabled(Context context)
    {
    	super.onEnabled(context);
		// Android calls onEnabled when the first instance of this widget is added and onDisabled
		// when the last is removed, so this acquire and the release below stay paired one to one.
		ArmbandDataManager.getAppSingleton(context.getApplicationContext()).acquireReference(DataListenerType.WIDGET);
    }

    @Override
    public void onDisabled(Context context)
    {
    	super.onDisabled(context);
		ArmbandDataManager.getAppSingleton(context.getApplicationContext()).releaseReference(DataListenerType.WIDGET);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
    	super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Only authenticated users get the workout panels; otherwise the widget is left as the
		// base class drew it.
		if(isAuthenticated(context))
			initializeWorkout(context);
	}

	@Override
	protected void onAuthenticationUpdate(Context context, boolean authenticationStatus) {
		// A change to unauthenticated does nothing here; a change to authenticated asks for fresh
		// data.
		if(authenticationStatus) { requestData(context); }
	}
    
    @Override
	protected void onDashboardViewsUpdate(Context context, DashboardDataSet data, RemoteViews rvs) {
		super.onDashboardViewsUpdate(context, data, rvs);
		// Runs after the base class so the workout layout is rebuilt on top of the freshly updated
		// dashboard views.
		initializeWorkout(context);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The base class handles its own actions first; an action matching none of the strings
		// below changes nothing further.
		super.onReceive(context, intent);

		if("WOSERVICE_DATA_ACTION".equals(intent.getAction()))
		{
			// The extra is cast to WorkoutData, so a sender must store that type under this key.
			WorkoutData data = (WorkoutData)intent.getSerializableExtra("WOSERVICE_DATA_EXTRA");
			displayUpdate(context, data);
		}
		else if ("WOSERVICE_GOAL_MET_ACTION".equals(intent.getAction()))
		{
			// Nothing is redrawn here; the flag only changes the label on the next data broadcast.
			goalMet = true;
		}	
		else if ("WOSERVICE_START_ACTION".equals(intent.getAction()))
		{
			logger.w("Workout start Broadcast");
			workoutStarted(context);
		}
		else if ("WOSERVICE_STOP_ACTION".equals(intent.getAction()))
		{
			logger.w("Workout end Broadcast");
			workoutStopped(context);
		}
        else if ( "ARMBAND_STATE_CHANGED_ACTION".equals(intent.getAction())){
        	logger.i("GOT STATE CHANGED!!!!!!!!!!!!!!!!!!!!!");

            ArmbandStatus state = (ArmbandStatus)intent.getSerializableExtra("ARMBAND_NEW_STATE_EXTRA");
        	onStatusUpdate(context, state);
        }
	}
	private void workoutStopped(Context context) {
		logger.i("Received a workout stopped update");
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// An empty id array, when no widget is placed, makes updateAppWidget below a no-op.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WorkoutWidgetProvider.class));
		if(appWidgetIds != null)
		{
			RemoteViews rvs = getRemoteViews(context);
			
			rvs.setViewVisibility(R.id.LinearLayout03, View.GONE);
			rvs.setViewVisibility(R.id.LinearLayout08, View.VISIBLE);
			rvs.setViewVisibility(R.id.LinearLayout09, View.GONE);
			rvs.setViewVisibility(R.id.LinearLayout04, View.GONE);
			rvs.setViewVisibility(R.id.workout_activity_icon_imageView, View.GONE);
						
			// updateStatusBarState below may rewrite this same view, since for a Bluetooth armband
			// it sets updateTextView from WorkoutService.isWorkoutRunning.
			rvs.setTextViewText(R.id.updateTextView,  context.getResources().getString(R.string.widget_workout_status_not_running) );

			armbandDataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
			ArmbandStatus armbandState = armbandDataManager.getArmbandState();
			
			updateStatusBarState(armbandState, rvs, context);
			appWidgetManager.updateAppWidget(appWidgetIds, rvs);
		}		
	}
	
	private void workoutStarted(Context context) {
		logger.i("Received a workout started update");
		// Cleared so a new workout starts with the REMAINING label, whatever the previous one
		// reached.
		goalMet = false;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WorkoutWidgetProvider.class));
		if(appWidgetIds != null)
		{
			RemoteViews rvs = getRemoteViews(context);
			
			rvs.setViewVisibility(R.id.LinearLayout03, View.VISIBLE);
			rvs.setViewVisibility(R.id.workout_activity_icon_imageView, View.VISIBLE);
			rvs.setViewVisibility(R.id.LinearLayout08, View.GONE);
			rvs.setViewVisibility(R.id.LinearLayout09, View.GONE);
			rvs.setViewVisibility(R.id.LinearLayout04, View.VISIBLE);			

			armbandDataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
			ArmbandStatus armbandState = armbandDataManager.getArmbandState();
			updateStatusBarState(armbandState, rvs, context);
			appWidgetManager.updateAppWidget(appWidgetIds, rvs);
		}		
	}
    @Override
	protected void onStatusUpdate(Context context, ArmbandStatus state) {
		logger.i("Received a status update");
        
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,  WorkoutWidgetProvider.class));
        // Skipped while unauthenticated, so the status bar is not drawn over the base class's
        // logged-out views.
        if(appWidgetIds != null && isAuthenticated(context)) {
        	final RemoteViews rvs = getRemoteViews(context);
        	updateStatusBarState(state, rvs, context);
        	appWidgetManager.updateAppWidget(appWidgetIds, rvs);
        }
	}

	/**
	 * Three armband kinds are handled: FALSE hides the status bar; TRUE and UNKNOWN both get
	 * status text, icon and colour, but only TRUE touches updateTextView.
	 */
	private void updateStatusBarState(ArmbandStatus state, final RemoteViews rvs, Context context) {

		logger.d("About to update the status bar");
	
		Resources res = context.getResources();
		ArmbandDataManager dataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
		if (dataManager.isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_FALSE) {
			rvs.setViewVisibility(R.id.statusBar, View.GONE);
		}
		else {
			// Built before the Bluetooth check, so TRUE and UNKNOWN share the same status text,
			// icon and colour below.
			final ArmbandGuiStatus status = ArmbandGuiStatus.createArmbandStatus(state);
			
			armbandDataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
			if (armbandDataManager.isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE)
			{
				if (!WorkoutService.isWorkoutRunning)
				{
					rvs.setViewVisibility(R.id.updateTextView, View.VISIBLE);
					rvs.setTextViewText(R.id.updateTextView,  res.getString(R.string.widget_workout_status_not_running) );
				}
				else
				{
					// With no recorded update the text view is left as it was.
					final Date updateDate = armbandDataManager.getLastUpdateDate();
					if(updateDate != null)
					{
						final long now = System.currentTimeMillis();
						final long delta = now - updateDate.getTime();
						// Worked example: a last update 20000 ms ago hides the text; 45000 ms ago
						// shows the recent string; 300000 ms ago puts a relative span with minute
						// resolution, such as five minutes ago, into the last_data_update format.
						if(delta < 30000)
						{
							rvs.setViewVisibility(R.id.updateTextView, View.INVISIBLE);
						}
						else 
						{
			                String dateString;
			                if(delta < 60000) {
			                    dateString = context.getResources().getString(R.string.last_data_update_recent);
			                }
			                else {
			                    dateString = String.format(context.getResources().getString(R.string.last_data_update), 
			                    		DateUtils.getRelativeTimeSpanString(updateDate.getTime(), now, 60000));
			                }
					    	rvs.setViewVisibility(R.id.updateTextView, View.VISIBLE);
			    			rvs.setTextViewText(R.id.updateTextView, dateString);
						}
					}
				}
			}
    		// Reached for TRUE and UNKNOWN alike, whether or not updateTextView was changed above.
    		rvs.setTextViewText(R.id.statusTextView, getArmbandStatusText(context, status) );
	    	rvs.setImageViewResource(R.id.statusImageView, status.getIconId());
			rvs.setTextColor(R.id.statusTextView, res.getColor(status.getTextColorId()));
		}
	}

	/**
	 * Uses a fresh RemoteViews from the workout layout instead of getRemoteViews, so every view is
	 * set from scratch. It shows one of three panels: running (LinearLayout03, the icon and
	 * LinearLayout04), not running (LinearLayout08), or LinearLayout09 when the armband is not
	 * known to be Bluetooth.
	 */
	private void initializeWorkout(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WorkoutWidgetProvider.class));
		if(appWidgetIds != null)
		{
			RemoteViews rvs = new RemoteViews( context.getPackageName(), R.layout.widget_workout );	
			armbandDataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
			if (armbandDataManager.isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE) {
				rvs.setViewVisibility(R.id.statusBar, View.VISIBLE );
				if (!WorkoutService.isWorkoutRunning) {
					rvs.setViewVisibility(R.id.LinearLayout03, View.GONE);
					rvs.setViewVisibility(R.id.workout_activity_icon_imageView, View.GONE);
					rvs.setViewVisibility(R.id.LinearLayout08, View.VISIBLE);
					rvs.setViewVisibility(R.id.LinearLayout09, View.GONE);
					rvs.setViewVisibility(R.id.LinearLayout04, View.GONE);
				} else {
					rvs.setViewVisibility(R.id.LinearLayout03, View.VISIBLE);
					rvs.setViewVisibility(R.id.workout_activity_icon_imageView, View.VISIBLE);
					rvs.setViewVisibility(R.id.LinearLayout08, View.GONE);
					rvs.setViewVisibility(R.id.LinearLayout09, View.GONE);
					rvs.setViewVisibility(R.id.LinearLayout04, View.VISIBLE);
					
					// Read whenever isWorkoutRunning is true, so the service must have set it by
					// then; values show "--" until the first data broadcast arrives.
					WorkoutViewDescriptor wvd = WorkoutService.s_workoutViewDesc;
					
					rvs.setViewVisibility(R.id.LinearLayout04, View.VISIBLE);
					
					// Only the plain title here; displayUpdate later prefixes the goal and appends
					// " Workout".
					int header_id = wvd.getTitleResourceId();
					String txtHeader = context.getResources().getString(header_id);
					rvs.setTextViewText(R.id.workout_widget_header, txtHeader);

					rvs.setImageViewResource(R.id.workout_activity_icon_imageView, wvd.getIconResourceId());				
					rvs.setTextViewText(R.id.workout_widget_value_textView, "--");
					rvs.setTextViewText(R.id.workout_widget_remaining_textView, "--");
				}
			} else {
				rvs.setViewVisibility(R.id.LinearLayout03, View.GONE);
				rvs.setViewVisibility(R.id.workout_activity_icon_imageView, View.GONE);
				rvs.setViewVisibility(R.id.LinearLayout08, View.GONE);
				rvs.setViewVisibility(R.id.LinearLayout09, View.VISIBLE);
				rvs.setViewVisibility(R.id.LinearLayout04, View.GONE);
				// Unless the armband is a Bluetooth one, the not-available panel shows, and its info
				// text is hidden only while that is unknown.
				if (armbandDataManager.isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_UNKNOWN) {
					rvs.setViewVisibility(R.id.workout_widget_notAvailable_info, View.GONE );
				} else {
					rvs.setViewVisibility(R.id.workout_widget_notAvailable_info, View.VISIBLE );
				}
			}
			// Run last so the status bar reflects the current armband state and, for a
			// non-Bluetooth armband, is hidden over the panel chosen above.
			armbandDataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
			updateStatusBarState(armbandDataManager.getArmbandState(), rvs, context);
			appWidgetManager.updateAppWidget(appWidgetIds, rvs);
		}
	}
	
	/**
	 * Renders one data broadcast: the value kind from s_workoutViewDesc picks the units and
	 * formatter for elapsed amount, remaining amount and goal.
	 */
	private void displayUpdate(Context context, WorkoutData data) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WorkoutWidgetProvider.class));
		if(appWidgetIds != null)
		{
			RemoteViews rvs = getRemoteViews(context);

			rvs.setViewVisibility(R.id.LinearLayout03, View.VISIBLE );
			rvs.setViewVisibility(R.id.LinearLayout08, View.GONE );
			rvs.setViewVisibility(R.id.LinearLayout09, View.GONE );
			rvs.setViewVisibility(R.id.workout_activity_icon_imageView, View.VISIBLE);
			
			WorkoutViewDescriptor wvd = WorkoutService.s_workoutViewDesc;
			// Used only as the progress bar position; the text fields are built from the per-kind
			// deltas below.
			double deltaValue = data.getDelta(wvd.getWorkoutValue());
			double goalValue = WorkoutService.s_duration;
			String strValue = "";
			String strDelta = "";
			String strGoal = "";
			// The goal is truncated to an int. Remaining is the absolute gap, so past the goal it
			// shows the overshoot: a Steps goal of 5000 with 5600 done gives "600". Its units
			// follow the kind, seconds for Time and minutes for the activity kinds.
			int iGoal = (int)goalValue;
			boolean isQuickStart = false;

			WorkoutData.WorkoutValues valueName = wvd.getWorkoutValue();
			
			switch (valueName)
			{
				case Time:
					{
						// Example: goal 1800 and 600 seconds done give remaining from 1200 seconds
						// and goal from 1800, both through the hours, minutes and seconds
						// formatter.
						int dTime = (int)data.getDelta(WorkoutData.WorkoutValues.Time);
						strDelta = DisplayUtils.secondsToHoursAndMinutesAndSeconds(dTime);
						strValue = DisplayUtils.secondsToHoursAndMinutesAndSeconds(Math.abs(iGoal - dTime));
						strGoal = DisplayUtils.secondsToHoursAndMinutesAndSeconds((int)goalValue);
					}
					break;
				case Steps:
					{
						int dSteps = (int)data.getDelta(WorkoutData.WorkoutValues.Steps);
						strDelta = Integer.toString(dSteps);
						strValue = Integer.toString(Math.abs(iGoal - dSteps));
						strGoal = Integer.toString((int)goalValue);
					}
					break;
				case EnergyBurn:
					{
						int dBurn = (int)data.getDelta(WorkoutData.WorkoutValues.EnergyBurn);
						strDelta = Integer.toString(dBurn);
						strValue = Integer.toString(Math.abs(iGoal - dBurn));
						strGoal = Integer.toString((int)goalValue);
					}
					break;
				case TotalActivity:
					{
						int iTotalActivity = (int)data.getDelta(WorkoutData.WorkoutValues.TotalActivity);
						strDelta = DisplayUtils.minutesToHoursAndMinutes(iTotalActivity);
						strValue = DisplayUtils.minutesToHoursAndMinutes(Math.abs(iGoal - iTotalActivity));
						strGoal = DisplayUtils.minutesToHoursAndMinutes((int)goalValue);
					}
					break;
				case VigorousActivity:
					{
						int iVigorous = (int)data.getDelta(WorkoutData.WorkoutValues.VigorousActivity);
						strDelta = DisplayUtils.minutesToHoursAndMinutes(iVigorous);
						strValue = DisplayUtils.minutesToHoursAndMinutes(Math.abs(iGoal - iVigorous));
						strGoal = DisplayUtils.minutesToHoursAndMinutes((int)goalValue);
					}
					break;
				case QuickStart:
					{
						// QuickStart has no goal: elapsed time shows, remaining is "--" and
						// strGoal stays empty, so the header begins with a space.
						int theTime = (int)data.getDelta(WorkoutData.WorkoutValues.Time);
						strDelta = DisplayUtils.secondsToHoursAndMinutesAndSeconds(theTime);
						strValue = "--";
						isQuickStart = true;
					}
					break;
			}					
						
			int header_id = wvd.getTitleResourceId();
			String txtHeader = context.getResources().getString(header_id);
			// The header becomes, for instance, "5000 " plus the title plus " Workout"; the added
			// words are literal, not string resources.
			txtHeader = strGoal + " " + txtHeader + " Workout";
			rvs.setTextViewText(R.id.workout_widget_header, txtHeader);

			rvs.setImageViewResource(R.id.workout_activity_icon_imageView, wvd.getIconResourceId());
			rvs.setTextViewText(R.id.workout_widget_value_textView, strDelta);
			
			// OVER depends only on the goal-met broadcast, not on the delta passing the goal, so
			// the overshoot can show under REMAINING until that broadcast arrives.
			if (goalMet)
				rvs.setTextViewText(R.id.workout_widget_remainingLabel, "OVER");
			else 
				rvs.setTextViewText(R.id.workout_widget_remainingLabel, "REMAINING");
			
			rvs.setTextViewText(R.id.workout_widget_remaining_textView, strValue);

			if (isQuickStart)
			{
				rvs.setViewVisibility(R.id.LinearLayout04, View.VISIBLE );
				rvs.setViewVisibility(R.id.divider_layout, View.GONE );
				rvs.setViewVisibility(R.id.LinearLayout07, View.GONE );
				// A maximum of 1 with progress 0 leaves the bar empty while the divider and
				// LinearLayout07 are hidden.
				rvs.setProgressBar(R.id.workout_widget_progressBar, 1, 0, false);
			} else {
				rvs.setViewVisibility(R.id.divider_layout, View.VISIBLE );
				rvs.setViewVisibility(R.id.LinearLayout07, View.VISIBLE );
				rvs.setViewVisibility(R.id.LinearLayout04, View.VISIBLE );
				// Example: s_duration 1800 with a delta of 600 fills a third of the bar; the delta
				// is truncated to an int first.
				rvs.setProgressBar(R.id.workout_widget_progressBar, WorkoutService.s_duration, (int)deltaValue, false);
			}

			armbandDataManager = ArmbandDataManager.getAppSingleton(context.getApplicationContext());
			updateStatusBarState(armbandDataManager.getArmbandState(), rvs, context);
			appWidgetManager.updateAppWidget(appWidgetIds, rvs);			
		}
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.widget_workout;
	}
	
	@Override
	protected boolean updateStatusBar() {
		return false;
	}
}
