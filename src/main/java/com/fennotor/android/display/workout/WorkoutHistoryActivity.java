/*
 * Shows the stored workouts in a list, loading them on a background task each time the activity
 * resumes so the list picks up deletes and preference changes. Tapping a row, or choosing the view
 * item in its context menu, opens the summary screen with the workout id. Delete actions go
 * through confirmation dialogs, change the data store, then reload. The long-pressed row is kept
 * in contextSelectedWorkout between the context menu and the single-delete dialog. After each load
 * the clear button and an empty-list view are switched to match whether any workouts came back.
 */
package com.fennotor.android.display.workout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.R;
import com.fennotor.android.display.data.DashboardDataStore;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
* Lists the saved workouts and lets the user view or delete them.
*/
public class WorkoutHistoryActivity extends FennoTorActivity {
	private static final Logger logger = Logger.getInstance(WorkoutHistoryActivity.class);
	
	private static final int MENU_ITEM_VIEW = 0;
	private static final int MENU_ITEM_DELETE = 1;
        
        /**
         * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to differ
         * from each other.
         */
        private static final int CONFIRM_DELETE_ALL_DIALOG_ID = 1;
        private static final int CONFIRM_DELETE_ONE_DIALOG_ID = 2;
	
	private View btnClear; 
	
	private WorkoutAdapter adapter;
	private ListView workoutList;
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    
            setContentView(R.layout.workout_history);
            btnClear = findViewById(R.id.clearHistoryButton);
            btnClear.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(CONFIRM_DELETE_ALL_DIALOG_ID);
				}
            });
            // Starts disabled until a load reports at least one workout.
            btnClear.setEnabled(false);
            
            workoutList = (ListView)findViewById(R.id.historyList);
            registerForContextMenu(workoutList);
            
            // Begins with an empty backing list; LoadWorkoutsTask fills it after each resume.
            adapter = new WorkoutAdapter(this, new ArrayList<WorkoutData>());
            workoutList.setAdapter(adapter);

            workoutList.setOnItemClickListener(new WorkoutOnClickListener());
    }
    
    protected void onResume() {
        super.onResume();            
        // Reloading on every resume, not only in onCreate, refreshes the list when returning from
        // the summary screen.
        loadHistory();
    }
    
    private void clearHistory()
    {
		// Deletes every workout, then reloads so the list empties and the clear button is disabled
		// again.
		DashboardDataStore db = new DashboardDataStore(this);
		db.deleteWorkouts();
		
		loadHistory();
    }
    
    private void loadHistory()
    {
    	//Call to DB entry on separate thread
        new LoadWorkoutsTask().execute();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Returns true for both of this menu's own items; other ids go to the superclass.
    	boolean result = true;
    	switch(item.getItemId()) {
    		case MENU_ITEM_VIEW:
    			if (contextSelectedWorkout != null) {
    				viewWorkout(contextSelectedWorkout.getId());
    			}
    			// Cleared once used; the delete branch leaves it set because the confirm dialog
    			// reads it.
    			contextSelectedWorkout = null;
    			break;
    		case MENU_ITEM_DELETE:                    
			    showDialog(CONFIRM_DELETE_ONE_DIALOG_ID);
			    break;
    		default:
    			result = super.onContextItemSelected(item);
    	}
    	return result;
    }
    
    /**
     * Workout under the last long-press, set in onCreateContextMenu and read by the view item or
     * the delete dialog's confirm button; null when no row is pending.
     */
    private WorkoutData contextSelectedWorkout;
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	//Store wrapper info about longpress so we can get position (row in ListView)
    	try {
    		// Both casts assume the menu came from the registered ListView; any other source lands
    		// in the catch and the menu gets no header or items.
    		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
    		Adapter adapter = ((AdapterView)v).getAdapter();
    		// position indexes the adapter, so it picks out the row that was long-pressed.
    		contextSelectedWorkout = (WorkoutData)adapter.getItem(acmi.position);
    	} catch (ClassCastException e) {
    		logger.e(e, "ContextMenuInfo did not contain workout data");
    		return;
    	}
    	
    	String workoutName = WorkoutDisplayUtils.getDisplayName(this, contextSelectedWorkout);
    	menu.setHeaderTitle(workoutName);
    	
    	menu.add(0, MENU_ITEM_VIEW, 0, R.string.menu_context_workout_view);
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_context_workout_delete);
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    /**
     * Called the first time each id is shown, and the built dialog is reused afterwards;
     * setCancelable(false) means only the two buttons close either dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
            case CONFIRM_DELETE_ALL_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.workout_history_delete_all).setCancelable(false)
                    .setPositiveButton(R.string.button_clear, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                clearHistory();
                                dialog.dismiss();
                            }
                        })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            case CONFIRM_DELETE_ONE_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.workout_history_delete).setCancelable(false)
                    .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) 
                            {
                            	// Uses the row stored when the context menu was built, then clears
                            	// it whether or not a delete happened.
                            	if (contextSelectedWorkout != null) {
                            		deleteWorkout(contextSelectedWorkout.getId());
                            	}
                            	contextSelectedWorkout = null;
                                dialog.dismiss();
                            }
                        })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Loads on a worker thread and hands the list to onPostExecute on the UI thread, which is the
     * only place the adapter and views are touched.
     */
    private class LoadWorkoutsTask extends AsyncTask<Void, Void, List<WorkoutData>> {
		@Override
		protected List<WorkoutData> doInBackground(Void... params) {
			DashboardDataStore db = new DashboardDataStore(WorkoutHistoryActivity.this);
			List<WorkoutData> workouts = db.loadWorkoutHistory();
			
			//Apply user Joules preference
			Context context = WorkoutHistoryActivity.this;
			// Preferences are reread on every load, so a change of energy unit shows on the next
			// resume.
			PreferencesDAO prefs = new PreferencesDAO(context.getSharedPreferences("prefs", Context.MODE_PRIVATE));
	        boolean energyInJoules = false;
	        try {
				// If preferences cannot be loaded, energyInJoules stays false and the workouts
				// keep their stored unit instead of failing the load.
				energyInJoules = prefs.loadFromCache().getEnergyInJoules();
			} catch (DataLoadException e) {
				logger.e(e, "Error loading user preferences");
			}
			
			// Conversion happens on each workout before the list reaches the adapter, so rows
			// format values already in joules.
			if (energyInJoules) {
				for (WorkoutData workout: workouts) {
					workout.convertToJoules();
				}
			}
			return workouts;
		}
		
		@Override
		protected void onPostExecute(List<WorkoutData> workouts) {
			super.onPostExecute(workouts);
			// Turning off automatic notification stops clear and each add from refreshing the list
			// one by one; the single notifyDataSetChanged at the end refreshes once and switches
			// automatic notification back on.
			adapter.setNotifyOnChange(false);
			adapter.clear();
			for (WorkoutData workout: workouts) {
				adapter.add(workout);
			}
			adapter.notifyDataSetChanged();
			
			View emptyView = WorkoutHistoryActivity.this.findViewById(R.id.emptyList);
			// With no workouts the list is hidden behind the empty view and clearing is disabled;
			// otherwise the reverse.
			if (workouts.size() <= 0) {
                btnClear.setEnabled(false);
                emptyView.setVisibility(View.VISIBLE);
            	workoutList.setVisibility(View.GONE);
			} else {
				btnClear.setEnabled(true);
				emptyView.setVisibility(View.GONE);
            	workoutList.setVisibility(View.VISIBLE);
			}
		}
	}
    
    private class WorkoutOnClickListener implements AdapterView.OnItemClickListener  {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Casting to WorkoutAdapter gives a typed getItem for the tapped position.
			WorkoutAdapter adapter = (WorkoutAdapter)parent.getAdapter();
			final WorkoutData workout = adapter.getItem(position);
			viewWorkout(workout.getId());
		}
    }
    
    private void viewWorkout(long id) {
    	Intent intent = new Intent();
        // The summary screen receives the workout only by its id, under the workout_id extra.
        intent.putExtra("workout_id", id);
        intent.setClass(WorkoutHistoryActivity.this, WorkoutSummaryActivity.class);
        startActivity(intent);
    }
    
    /**
     * Deletes one workout on the calling thread, then starts a reload to refresh the rows and the
     * buttons.
     */
    private void deleteWorkout(long id) {
    	DashboardDataStore db = new DashboardDataStore(WorkoutHistoryActivity.this);
		db.deleteWorkout(id);
		loadHistory();
    }
    
    private class WorkoutAdapter extends ArrayAdapter<WorkoutData>
    {
        /**
         * Layout inflated for new rows; the same id is passed to the superclass.
         */
        private int resourceId = R.layout.workout_history_item;
        public WorkoutAdapter(Context context, List<WorkoutData> workouts) {
                super(context, R.layout.workout_history_item, workouts);
        }
        
        /**
         * Formats start times as abbreviated month, two-digit day, four-digit year, the word at,
         * then 12-hour hours and minutes followed by an AM/PM marker.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy 'at' hh:mmaa");
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Recycled rows are reused as they are; only a null convertView inflates a new
                // one, not attached to parent.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)WorkoutHistoryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(resourceId, null);
                }
                
                WorkoutData workout = this.getItem(position);
                
                //Set workout icons
                WorkoutData.WorkoutValues workoutType = workout.getWorkoutType();
                // Descriptor from the shared WorkoutManager, looked up by the workout's type; it
                // supplies the icon, the primary value and the label.
                WorkoutViewDescriptor wd = WorkoutManager.getSingleton(WorkoutHistoryActivity.this).getWorkoutDescriptor(workoutType);
                ImageView iv = (ImageView)v.findViewById(R.id.workoutImageView);
                if (iv != null) {
                        iv.setImageResource(wd.getIconResourceId());
                }
    
                //Set workout name
                TextView tv = (TextView)v.findViewById(R.id.textViewWorkoutName);
                // Each lookup is null-checked, so a row layout lacking one of these views still
                // fills the rest.
                if (tv != null) {
                	String workoutName = WorkoutDisplayUtils.getDisplayName(WorkoutHistoryActivity.this, workout);
                        tv.setText(workoutName);
                }
                
                //Set workout date
                tv = (TextView)v.findViewById(R.id.textViewWorkoutDate);
                if (tv != null) {
                		Date date = new Date(workout.getStartTime());
                        tv.setText(sdf.format(date));
                }
                
                //Set workout primary value
                tv = (TextView)v.findViewById(R.id.textViewWorkoutValue);
                if (tv != null) {
                        // The descriptor's primary value picks both which delta to read and how to
                        // format it, so number and label describe the same measure.
                        tv.setText(WorkoutDisplayUtils.formatWorkoutValue(workout.getDelta(wd.getPrimaryValue()), wd.getPrimaryValue()));
                }
                
                //Set workout label
                tv = (TextView)v.findViewById(R.id.textViewWorkoutLabel);
                if (tv != null) {
                        tv.setText(wd.getShortDescriptionResourceId());
                }
                
                return v;
        }
}

}
