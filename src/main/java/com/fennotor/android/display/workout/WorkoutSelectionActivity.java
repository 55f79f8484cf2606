/*
 * Builds a portrait screen of workout choices: a quick-start row in one list, every other
 * descriptor from WorkoutManager in a second list with divider rows between them, and a history
 * entry. On each start it binds to the workout service and polls on a background thread until the
 * binder arrives. If that takes longer than half a second, a connecting dialog appears. Once the
 * binder arrives, a workout that is already running sends the user straight to WorkoutActivity.
 * Tapping a row checks the armband data manager in a fixed order and either launches the workout
 * or shows one explanatory dialog, all built through showDialog and onCreateDialog.
 */
package com.fennotor.android.display.workout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.LinearLayout;

import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.DashboardSeparatorRowView;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.IWorkoutService;
import com.fennotor.android.display.R;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.utils.Logger;

import java.util.Collection;

public class WorkoutSelectionActivity extends FennoTorActivity implements View.OnClickListener
{
    private static final Logger logger = Logger.getInstance(WorkoutSelectionActivity.class);
    
    /**
     * Set only by the connection callback; the polling thread waits for this to become non-null
     * before notifying the UI.
     */
    private IWorkoutService workoutService = null;
    /**
     * Kept so the binding can be released on the next start or on destroy.
     */
    private WorkoutServiceConnection workoutServiceConnection = null;
    /**
     * Created with the activity, so runnables posted to it from the polling thread run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private Context context = this;
    
    /**
     * Dialog ids for showDialog, distinct from DIALOG_WORKOUT_SERVICE (0) so each maps to its own
     * case in onCreateDialog.
     */
    private static final int NO_ARMBAND_CONNECTED = 62721;
    private static final int WORKOUT_NO_ARMBAND_DETECTED = 62722;
    private static final int WORKOUT_UPLOAD_IN_PROGRESS = 62723;
    private static final int BLUETOOTH_NOT_ENABLED = 62724;
    private static final int ARMBAND_NOT_CONFIGURED_DIALOG = 62725;
    
    private final int DIALOG_WORKOUT_SERVICE = 0;
    /**
     * Holds the dialog most recently built by onCreateDialog; serviceDiscovered uses it to dismiss
     * the connecting dialog.
     */
    private Dialog dialog;
    
    /**
     * Posted 500 ms after start, so the progress dialog appears only when the service is slow to
     * connect.
     */
    private Runnable showServiceDialog = new Runnable()
    {
        public void run()
        {
            showDialog(DIALOG_WORKOUT_SERVICE);
        }
    };
    
    private  Runnable serviceDiscovered = new Runnable()
    {
        @Override
        public void run()
        {
            // Cancelling the pending callback first means a connection faster than 500 ms never
            // shows the dialog; one already on screen is dismissed next.
            handler.removeCallbacks(showServiceDialog);
            if(dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            
            try
            {
                // Only a workout already in progress redirects; otherwise the user stays here to
                // pick one.
                if (workoutService.isStarted())
                {
                	Intent intent = new Intent();
                	intent.setClass(context, WorkoutActivity.class);
                	startActivity(intent);
                }
            }
            catch(Exception e)
            {
                logger.w("Error checking if service was started: " + e);
            }
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.workout_selection);
        
        // The quick-start workout gets its own row in the first list; the loop below skips it in
        // the second.
        QuickStartWorkoutDescriptor quickStartWorkoutDescriptor = new QuickStartWorkoutDescriptor();
        
        LinearLayout quickList = (LinearLayout) findViewById(R.id.workoutSelectionListOne);
        quickList.setBackgroundResource(R.drawable.rounded);
        WorkoutSelectionRowView quickRowView = new WorkoutSelectionRowView(this, quickStartWorkoutDescriptor);
        quickRowView.setOnClickListener(this);
        quickList.addView(quickRowView);
        
        // If loading fails, energy falls back to the non-joule unit because the flag keeps its
        // false default.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        PreferencesDAO preferencesDAO = new PreferencesDAO(prefs);
        boolean isEnergyInJoules = false;
        try
        {
            isEnergyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
        }
        catch(DataLoadException e)
        {
            logger.e(e, "Error loading user preferences");
        }
        
        WorkoutManager workoutManager = WorkoutManager.getSingleton(context);
        // The descriptors are built for the chosen energy unit before they are read below.
        workoutManager.initDescriptors(isEnergyInJoules);
        
        LinearLayout list = (LinearLayout) findViewById(R.id.workoutSelectionListTwo);
        list.setBackgroundResource(R.drawable.rounded);
        
        // Tracks whether a row has been added, so separators go only between rows: three eligible
        // descriptors give row, separator, row, separator, row.
        boolean first = true;
        Collection<WorkoutViewDescriptor> workoutDescriptors = workoutManager.getValueIterator();
        for (WorkoutViewDescriptor descriptor : workoutDescriptors)
        {
        	if (WorkoutData.WorkoutValues.QuickStart != descriptor.getWorkoutValue())
        	{
        		if (!first)
	        	{
					DashboardSeparatorRowView separator = new DashboardSeparatorRowView(this);
					list.addView(separator);
        		}
				WorkoutSelectionRowView rowView = new WorkoutSelectionRowView(this, descriptor);
				rowView.setOnClickListener(this);
				list.addView(rowView);
				first = false;
        	}
        }
        
        LinearLayout workoutHistory = (LinearLayout) findViewById(R.id.workoutHistory);
        // The history entry has its own listener, so it never reaches this activity's row click
        // handler.
        workoutHistory.setOnClickListener(new View.OnClickListener()
        {
        	
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
            	intent.setClass(WorkoutSelectionActivity.this, WorkoutHistoryActivity.class);
				startActivity(intent);
			}
		});
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// Any earlier connection is released before a new one is created on every start, so stop
    	// and start cycles leave only one connection bound.
    	if( workoutServiceConnection != null )
    	{
    	    getApplicationContext().unbindService(workoutServiceConnection);
    	}
    	workoutServiceConnection = new WorkoutServiceConnection();
        Intent workoutIntent = new Intent();
        workoutIntent.setClassName("com.fennotor.android.display", "com.fennotor.android.display.WorkoutService");
        // A failed bind is only logged; polling and the delayed dialog still start below.
        if (!getApplicationContext().bindService(workoutIntent, workoutServiceConnection, Context.BIND_AUTO_CREATE))
        {
            logger.w("------- Start activity: WorkoutService not bound!");
        }
        serviceTimer();
        handler.postDelayed(showServiceDialog, 500);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    // Polls until the service binder arrives, then notifies the UI thread.
    private void serviceTimer()
    {
        // Checks every 100 ms; an interrupt is printed and the loop keeps waiting.
        Thread t = new Thread("serviceLocator")
        {
            public void run()
            {
                while(workoutService==null)
                {
                    try
                    {
                        sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Posting through the handler moves the dialog dismissal and activity start onto
                // the UI thread.
                handler.post(serviceDiscovered);
            }
        };
        t.start();
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each case builds the dialog, stores it in the shared field and falls through to the
        // return; an id with no case returns whatever the field already held, or null if nothing
        // was built yet.
        switch (id)
        {
            case DIALOG_WORKOUT_SERVICE:
            {
                // ProgressDialog.show displays the dialog at once as well as returning it.
                dialog = ProgressDialog.show(this, "", "Connecting to Service...");
                break;
            }
            case NO_ARMBAND_CONNECTED:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.workouts_no_armband_connected_title);
                // Not cancelable, so only the OK button closes it, not the back key.
                builder.setMessage(R.string.workouts_no_armband_connected_text)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface d, final int which)
                            {
                                d.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            }
            case WORKOUT_NO_ARMBAND_DETECTED:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.unable_to_start_workouts_text)
                       .setTitle(R.string.unable_to_start_workouts_title)
                       .setCancelable(false)
                       .setNegativeButton(R.string.armband_offbody_ok_button_text, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               dialog.dismiss();
                           }
                       });
                dialog = builder.create();
                break;
            }
            case WORKOUT_UPLOAD_IN_PROGRESS:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.workouts_not_allowed_upload_text)
                       .setTitle(R.string.unable_to_start_workouts_title)
                       .setCancelable(false)
                       .setNegativeButton(R.string.armband_offbody_ok_button_text, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               dialog.dismiss();
                           }
                       });
                dialog = builder.create();
                break;
            }
            case ARMBAND_NOT_CONFIGURED_DIALOG:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Unlike the other alerts this one stays cancelable, so the back key also closes
                // it.
                builder.setTitle(R.string.armband_not_configured_title)
                        .setMessage(R.string.armband_not_configured)
                        .setNegativeButton(R.string.armband_not_configured_later, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.armband_not_configured_upload_now, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Upload now announces the upload through a broadcast, then asks
                                // the application singleton to start it.
                                final Intent uploadInitiatedIntent = new Intent( "com.fennotor.android.display.ArmbandInterActivity.UPLOAD_INITIATED" );
                                sendBroadcast(uploadInitiatedIntent);

                                DisplayApplication.getSingleton().triggerUpload();

                            }
                        });
                dialog = builder.create();
                break;
            }
            case BLUETOOTH_NOT_ENABLED:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.workouts_not_allowed_bluetooth_disabled)
                       .setTitle(R.string.unable_to_start_bluetooth_disabled_title)
                       .setCancelable(false)
                       .setNegativeButton(R.string.armband_offbody_ok_button_text, new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int which)
                           {
                               dialog.dismiss();
                           }
                       });
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// Releases the binding made in onStart so the service connection does not outlive the
    	// activity.
    	if( workoutServiceConnection != null )
    	{
    	    getApplicationContext().unbindService(workoutServiceConnection);
    	}
    }
    
    @Override
    public void onClick(View view)
    {
        // The cast relies on this listener being attached only to WorkoutSelectionRowView rows.
        WorkoutSelectionRowView rowView = (WorkoutSelectionRowView) view;
        ArmbandDataManager dataManager = getArmbandDataManager();
        // Checks run in order and the first match wins: an upload blocks even an available
        // armband, and an armband that is not set up shows its dialog even when Bluetooth is also
        // off.
        if(dataManager.isUploading())
        {
            showDialog(WORKOUT_UPLOAD_IN_PROGRESS);
        }
        else if(dataManager.isArmbandAvailable())
        {
            Intent intent = new Intent(this, WorkoutActivity.class);
            // The chosen workout's value travels to WorkoutActivity under the "workoutType" extra.
            intent.putExtra("workoutType", rowView.getWorkoutViewDescriptor().getWorkoutValue());
            startActivity(intent);
        }
        else if(dataManager.getArmbandState() == ArmbandStatus.OffBody)
        {
            showDialog(NO_ARMBAND_CONNECTED);
        }
        else if (dataManager.getArmbandState() == ArmbandStatus.NotSetUp)
        {
            showDialog( ARMBAND_NOT_CONFIGURED_DIALOG);
        }
        else if (!dataManager.isBluetoothEnabled())
        {
            showDialog(BLUETOOTH_NOT_ENABLED);
        }
        else if(dataManager.getNumberOfPairedArmbands() < 1)
        {
            showDialog(WORKOUT_NO_ARMBAND_DETECTED);
        }
        else
        {
            showDialog(NO_ARMBAND_CONNECTED);
        }
        logger.i("Item clicked!");
    }
    
    /**
     * Bridges the binding callbacks to the activity's workoutService field.
     */
    class WorkoutServiceConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Converts the raw binder into the service interface; this assignment is what ends the
            // polling loop.
            workoutService = IWorkoutService.Stub.asInterface(service);
            logger.i("Connected to workout service");
        }
        
        public void onServiceDisconnected(ComponentName name)
        {
            try
            {
                // When the connection drops and no workout is running, the service is told to
                // stop; a running workout is left alone.
                if(!workoutService.isStarted())
                {
                    workoutService.stop();
                    workoutService.stopService();
                }
            }
            catch (RemoteException e)
            {
                logger.w("error in workout service connection: " + e);
            }
        }
    }
}
