/*
 * Shows the summary of one finished workout: a header with icon, name, start date, primary value
 * and target, then a list of rows for the workout's other values. The workout either comes
 * serialized in the intent or, when a workout_id extra is present, is loaded from
 * DashboardDataStore on a background task that converts energy to joules if the user's preference
 * asks for it. Both paths end in displayWorkout, which also records the workout in mWorkoutData. A
 * long press on the primary area opens a rename dialog that writes the new name to the store and
 * reloads the workout by id so the screen redraws. While in the foreground the activity holds an
 * APP reference on the shared ArmbandDataManager.
 */
package com.fennotor.android.display.workout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.DashboardSeparatorRowView;
import com.fennotor.android.display.DataListenerType;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.display.data.DashboardDataStore;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

public class WorkoutSummaryActivity extends FennoTorActivity
{
    private static final Logger logger = Logger.getInstance(WorkoutSummaryActivity.class);
    /**
     * Intent extra key for a serialized WorkoutData; it is read only when no workout_id extra is
     * given.
     */
    public static final String WORKOUT_RESULTS = "workout_results";

    /**
     * The workout currently shown, set at the end of displayWorkout; the rename dialog reads and
     * renames it, so it depends on a display having finished first.
     */
    private WorkoutData mWorkoutData;
    /**
     * Used both by the background loader and by the rename button to persist the new name.
     */
    private DashboardDataStore mDataStore;
    private ArmbandDataManager armbandDataManager;

    /**
     * Id shared by showDialog, onCreateDialog and onPrepareDialog for the rename prompt.
     */
    private static final int DIALOG_WORKOUT_NAME = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.workout_summary);

        // Shared with the rest of the application; this activity only adds and removes its own
        // reference in onResume and onPause.
        armbandDataManager = ((DisplayApplication) getApplication()).getArmbandDataManager();
        mDataStore = new DashboardDataStore(WorkoutSummaryActivity.this);

        View btnDone = findViewById(R.id.workoutSummaryDone);
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        View summary = findViewById(R.id.workoutSummaryPrimary);
        summary.setOnLongClickListener(new View.OnLongClickListener()
        {

            public boolean onLongClick(View v)
            {
                // Uses the managed-dialog API: onCreateDialog builds the dialog once and
                // onPrepareDialog refreshes it before every showing. Returning true consumes the
                // long press.
                showDialog(DIALOG_WORKOUT_NAME);
                return true;
            }
        });

        Intent intent = getIntent();
        // -1 means no id was passed; stored workouts are loaded off the main thread, while results
        // handed over directly are displayed at once.
        long workoutId = intent.getLongExtra("workout_id", -1);
        if (workoutId != -1)
        {
            LoadWorkoutTask task = new LoadWorkoutTask();
            task.execute(workoutId);
        } else
        {
            WorkoutData workout = (WorkoutData) intent.getSerializableExtra(WORKOUT_RESULTS);
            displayWorkout(workout);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the release in onPause so the reference count stays balanced across every
        // pause and resume.
        armbandDataManager.acquireReference(DataListenerType.APP);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        armbandDataManager.releaseReference(DataListenerType.APP);
    }

    /**
     * Fills the header and rebuilds the value list on the main thread, called from onCreate or
     * from LoadWorkoutTask.onPostExecute, so it can run more than once for one activity.
     */
    private void displayWorkout(WorkoutData workout)
    {
        WorkoutValues workoutType = workout.getWorkoutType();
        WorkoutManager workoutManager = WorkoutManager.getSingleton(this);
        // The descriptor for the workout's type supplies the header icon and decides which value
        // is primary; that value is then left out of the list below.
        WorkoutViewDescriptor workoutDescriptor = workoutManager.getWorkoutDescriptor(workoutType);
        if (WorkoutValues.QuickStart.equals(workoutType))
        {
            View target = findViewById(R.id.workoutTargetLayout);
            if (target != null)
            {
                target.setVisibility(View.GONE);
            }
        }
        // Month abbreviation, two-digit day, year, a literal dash, then 12-hour time with an AM/PM
        // marker, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy '-' hh:mmaa");
        ImageView imageView = (ImageView) findViewById(R.id.workoutImageView);
        if (imageView != null)
        {
            imageView.setImageResource(workoutDescriptor.getIconResourceId());
        }

        TextView nameTextView = (TextView) findViewById(R.id.textViewWorkoutName);
        if (nameTextView != null)
        {
            nameTextView.setText(WorkoutDisplayUtils.getDisplayName(this, workout));
        }

        TextView dateTextView = (TextView) findViewById(R.id.textViewWorkoutDate);
        if (dateTextView != null)
        {
            Date date = new Date(workout.getStartTime());
            dateTextView.setText(sdf.format(date));
        }

        WorkoutValues primaryWorkoutType = workoutDescriptor.getPrimaryValue();
        TextView valueTextView = (TextView) findViewById(R.id.textViewWorkoutValue);
        if (valueTextView != null)
        {
            valueTextView.setText(WorkoutDisplayUtils.formatWorkoutValue(workout.getDelta(primaryWorkoutType), primaryWorkoutType));
            // Only Time workouts whose primary delta reaches 3600.0 get the smaller 38dip text; at
            // 3599.0 the layout's size is kept.
            if (WorkoutValues.Time.equals(workoutType) && workout.getDelta(primaryWorkoutType) >= 3600.0)
            {
                // Adjust the text size if necessary for hours to fit
                valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38);
            }
        }
        TextView targetTextView = (TextView) findViewById(R.id.textViewWorkoutTarget);
        if (targetTextView != null)
        {
            // The target is formatted with the primary value's type, so it shows in the same units
            // as the value above it.
            targetTextView.setText(WorkoutDisplayUtils.formatWorkoutValue(workout.getTarget(), primaryWorkoutType));
        }

        LinearLayout list = (LinearLayout) findViewById(R.id.workoutSummaryList);
        // Cleared first because a reload after renaming calls this method again and would
        // otherwise append a second set of rows.
        list.removeAllViews();

        int row = 1;
        // Each descriptor becomes at most one row; the one matching the primary value is skipped.
        Collection<WorkoutViewDescriptor> workoutDescriptors = workoutManager.getValueIterator();

        for (WorkoutViewDescriptor descriptor : workoutDescriptors)
        {
            WorkoutValues valueName = descriptor.getWorkoutValue();
            if (!valueName.equals(primaryWorkoutType))
            {
                // Each case formats the delta of its own value; a descriptor whose value has no
                // case adds no row but still advances the row counter below.
                switch (valueName)
                {
                    case TotalActivity:
                    {
                        String formattedValue = WorkoutDisplayUtils.formatWorkoutValue(workout.getDelta(WorkoutValues.TotalActivity),
                                WorkoutValues.TotalActivity);
                        WorkoutSummaryRowView vTotal = new WorkoutSummaryRowView(this, descriptor, formattedValue);
                        list.addView(vTotal);
                        break;
                    }
                    case VigorousActivity:
                    {
                        String formattedValue = WorkoutDisplayUtils.formatWorkoutValue(workout.getDelta(WorkoutValues.VigorousActivity),
                                WorkoutValues.VigorousActivity);
                        WorkoutSummaryRowView vVigorous = new WorkoutSummaryRowView(this, descriptor, formattedValue);
                        list.addView(vVigorous);
                        break;
                    }
                    case EnergyBurn:
                    {
                        String formattedValue = WorkoutDisplayUtils.formatWorkoutValue(workout.getDelta(WorkoutValues.EnergyBurn),
                                WorkoutValues.EnergyBurn);
                        WorkoutSummaryRowView vBurn = new WorkoutSummaryRowView(this, descriptor, formattedValue);
                        list.addView(vBurn);
                        break;
                    }
                    case Steps:
                    {
                        String formattedValue = WorkoutDisplayUtils.formatWorkoutValue(workout.getDelta(WorkoutValues.Steps),
                                WorkoutValues.Steps);
                        WorkoutSummaryRowView vSteps = new WorkoutSummaryRowView(this, descriptor, formattedValue);
                        list.addView(vSteps);
                        break;
                    }
                    case Time:
                    {
                        String formattedValue = WorkoutDisplayUtils.formatWorkoutValue(workout.getDelta(WorkoutValues.Time),
                                WorkoutValues.Time);
                        WorkoutSummaryRowView vTime = new WorkoutSummaryRowView(this, descriptor, formattedValue);
                        list.addView(vTime);
                        break;
                    }

                }
                // row is compared before it is incremented, so the first three non-primary
                // descriptors (row 1, 2, 3, each below 4) get a separator after them and the
                // fourth onward does not.
                if (row++ < 4) //Only add separators for the first three rows.
                {
                    DashboardSeparatorRowView separator = new DashboardSeparatorRowView(this);
                    list.addView(separator);
                }
            }
        }
        // Saved only after the views are filled, so mWorkoutData matches what was just displayed.
        mWorkoutData = workout;
    }

    @Override
    public void onBackPressed()
    {
        // Same effect as the Done button.
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id)
        {
            case DIALOG_WORKOUT_NAME:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.prompt_workout_name);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the builder attaches it as the dialog content.
                View layout = inflater.inflate(R.layout.workout_name_dialog, null);
                final EditText input = (EditText) layout.findViewById(R.id.workoutName);
                builder.setView(layout);
                String name = WorkoutDisplayUtils.getDisplayName(this, mWorkoutData);
                input.setText(name);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String valueStr = input.getText().toString();
                        // Empty input leaves the name unchanged and writes nothing; the dialog
                        // still closes.
                        if (valueStr != null && valueStr.length() > 0)
                        {
                            // The name is set on the in-memory object and then persisted under the
                            // same id.
                            mWorkoutData.setName(valueStr);
                            long id = mWorkoutData.getId();
                            mDataStore.updateWorkout(id, valueStr);
                            //Reload the workout so the new name is shown
                            LoadWorkoutTask task = new LoadWorkoutTask();
                            // The reload reads the stored workout again, so what is shown after
                            // renaming comes from the store rather than from mWorkoutData.
                            task.execute(id);
                        }
                    }
                });

                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.cancel();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case DIALOG_WORKOUT_NAME:
                // onCreateDialog filled the field only when the dialog was first built; this
                // refreshes it on each showing so it reflects a name saved by an earlier rename.
                EditText input = (EditText) dialog.findViewById(R.id.workoutName);
                if (input != null)
                {
                    String name = WorkoutDisplayUtils.getDisplayName(this, mWorkoutData);
                    input.setText(name);
                }
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Takes one workout id, loads it on a background thread and hands the result to displayWorkout
     * on the main thread.
     */
    private class LoadWorkoutTask extends AsyncTask<Long, Void, WorkoutData>
    {
        @Override
        protected WorkoutData doInBackground(Long... args)
        {
            long workoutId = args[0];
            WorkoutData workout = null;
            // An id of -1 skips loading and returns null.
            if (workoutId != -1)
            {
                workout = mDataStore.loadWorkout(workoutId);

                PreferencesDAO preferencesDAO = new PreferencesDAO(WorkoutSummaryActivity.this.getSharedPreferences(
                        "prefs", Context.MODE_PRIVATE));
                boolean isEnergyInJoules = false;

                // If the preferences cannot be loaded the error is logged and isEnergyInJoules
                // stays false, so the workout keeps its stored energy units.
                try
                {
                    isEnergyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
                } catch (DataLoadException e)
                {
                    logger.e(e, "Error loading user preferences");
                }

                if (isEnergyInJoules)
                {
                    workout.convertToJoules();
                }
            }

            return workout;
        }

        @Override
        protected void onPostExecute(WorkoutData workout)
        {
            super.onPostExecute(workout);
            displayWorkout(workout);
        }

    }
}
