/*
 * A list screen that lets the user pick a target for one workout type and hands it back to the
 * caller. The caller passes a serialized WorkoutViewDescriptor as the "workoutDescriptor" extra.
 * Its preset values fill the list, followed by a -1 entry that the adapter labels as the custom
 * option. Tapping a preset returns it at once. Tapping the custom row opens an hour-and-minute
 * picker for time-based types, or a number-entry dialog otherwise, and the input is range-checked
 * per type before it is returned. The result is an Intent with action
 * ACTION_SELECT_WORKOUT_DURATION carrying "workoutDurationValue", set with RESULT_OK just before
 * the activity finishes.
 */
package com.fennotor.android.display.workout;

import static com.fennotor.android.display.workout.WorkoutData.WorkoutValues.ModerateActivity;
import static com.fennotor.android.display.workout.WorkoutData.WorkoutValues.Time;
import static com.fennotor.android.display.workout.WorkoutData.WorkoutValues.TotalActivity;
import static com.fennotor.android.display.workout.WorkoutData.WorkoutValues.VigorousActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fennotor.android.display.FennotorListActivity;
import com.fennotor.android.display.R;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.views.HourMinutePicker;
import com.fennotor.android.display.workout.WorkoutData.WorkoutValues;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;

public class WorkoutDurationActivity extends FennotorListActivity {

  public static final String ACTION_SELECT_WORKOUT_DURATION = "actionSelectWorkoutDuration";
  public static final int REQUEST_WORKOUT_DURATION = 0;

  private static final int DIALOG_OTHER_VALUE = 0;

  private static final Logger logger = Logger.getInstance(WorkoutDurationActivity.class);

  private WorkoutViewDescriptor desc = null;
  private ArrayList<Integer> valueList = null;
  private PreferencesDAO preferencesDAO;

  /**
   * Lets the anonymous listeners below refer to this activity when they build toasts.
   */
  private Context context = this;

  private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
      int totalMins = 0;
      // Converts the picked time to minutes, so 1 hour 30 minutes gives 90.
      if (hourOfDay > 0) totalMins = hourOfDay * 60;
      totalMins += minute;

      // A 0:00 pick is rejected with a toast and nothing is returned, so the list stays open.
      if (totalMins <= 0) {
        Toast.makeText(context, R.string.workout_length_duration, Toast.LENGTH_LONG).show();
      } else {
        // Time targets are in seconds, matching the seconds formatting WorkoutDisplayUtils uses
        // for Time, so 90 minutes becomes 5400.
        if (Time == desc.getPrimaryValue()) {
          totalMins = totalMins * 60;
        }
        returnValue(totalMins);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    logger.i("onCreate()");
    super.onCreate(savedInstanceState);

    // The extra is required: without it desc is null and the next line throws.
    desc = (WorkoutViewDescriptor)getIntent().getSerializableExtra("workoutDescriptor");
    setTitle(getResources().getString(R.string.workout_units_select_title, desc.getUnits()));

    logger.i("primaryValue = " + desc.getUnits());

    // Read only to learn whether energy is shown in joules, which changes the EnergyBurn limits
    // and the error text.
    preferencesDAO = new PreferencesDAO(getSharedPreferences("prefs", Context.MODE_PRIVATE));
    valueList = new ArrayList<Integer>();
    // Copies the descriptor's presets so the sentinel can be appended without altering the
    // descriptor's own list.
    valueList.addAll(desc.getValues());
    // The value -1 marks the custom-value row, and both the adapter and the click handler test for
    // it, so presets must never contain -1.
    valueList.add(Integer.valueOf(-1));

    setListAdapter(new WorkoutDurationAdapter(this, R.layout.workout_duration_list_item, valueList));
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        int selectedValue = valueList.get(position).intValue();

        if (selectedValue == -1) {
          showDialog(DIALOG_OTHER_VALUE);
        } else {
          returnValue(selectedValue);
        }
      }
    });
  }

  /**
   * Sends the chosen value to the starting activity and closes this one. A Time value from the
   * picker is in seconds; every other value is in the descriptor's units.
   */
  private void returnValue(int value) {
    Intent intent = new Intent(ACTION_SELECT_WORKOUT_DURATION);
    intent.putExtra("workoutDurationValue", value);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_OTHER_VALUE:
        WorkoutValues woType = desc.getPrimaryValue();
        // Time-based primaries use the hour-and-minute picker, whose listener converts and returns
        // the value; every other type gets a free-number dialog.
        if (Time == woType || VigorousActivity == woType || ModerateActivity == woType || TotalActivity == woType) {
          dialog = new HourMinutePicker(this, mTimeSetListener, 0, 0, true, R.string.custom_workout_title);
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View layout = inflater.inflate(R.layout.workout_duration_custom_value_dialog,
                  (ViewGroup)this.findViewById(R.id.duration_custom_layout));
          builder.setView(layout);
          builder.setTitle(getResources().getString(R.string.workout_units_enter_title, desc.getUnits()));

          builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Pressing the button closes the dialog whether or not the number passes, so a
              // rejected value leaves only the toast over the list.
              TextView textView = (TextView)((AlertDialog)dialog).findViewById(R.id.duration_custom_textView);
              String valueStr = textView.getText().toString();

              try {
                int value = Integer.parseInt(valueStr);
                if (validateOtherValue(value)) {
                  returnValue(value);
                } else {
                  Toast toast = Toast.makeText(context, getOtherErrorMessage(), Toast.LENGTH_LONG);
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.show();
                }
              } catch (Exception e) {
                Toast toast = Toast.makeText(context, getOtherErrorMessage(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
              }
            }
          });

          builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });

          builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              // Lets the Enter key submit the number as well; only ACTION_UP is checked, so one
              // key press submits once.
              if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                TextView textView = (TextView)((AlertDialog)dialog).findViewById(R.id.duration_custom_textView);
                String valueStr = textView.getText().toString();

                try {
                  int value = Integer.parseInt(valueStr);
                  if (validateOtherValue(value)) {
                    returnValue(value);
                    dialog.dismiss();
                  } else {
                    Toast toast = Toast.makeText(context, getOtherErrorMessage(), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                  }
                } catch (Exception e) {
                  Toast toast = Toast.makeText(context, getOtherErrorMessage(), Toast.LENGTH_LONG);
                  toast.setGravity(Gravity.CENTER, 0, 0);
                  toast.show();
                }
              }

              // not consumed, so the event is still processed normally
              return false;
            }
          });

          dialog = builder.create();
          // Keeps the soft keyboard open while the dialog shows, so the number can be typed
          // straight away.
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        break;
      default:
        break;
    }
    return dialog;
  }

  /**
   * Both bounds are exclusive. Time, VigorousActivity and TotalActivity accept 1 to 1439, and
   * Steps accepts 1 to 19999. EnergyBurn accepts 1 to 23999 in joules or 1 to 5999 in calories.
   * Any other type is rejected. If the preferences fail to load, the calorie range applies.
   */
  private boolean validateOtherValue(int value) {
    boolean valid = true;

    WorkoutValues primaryValueName = desc.getPrimaryValue();
    switch (primaryValueName) {
      case Time:
        if (value <= 0 || value >= 1440) {
          valid = false;
        }
        break;
      case Steps:
        if (value <= 0 || value >= 20000) {
          valid = false;
        }
        break;
      case VigorousActivity:
        if (value <= 0 || value >= 1440) {
          valid = false;
        }
        break;
      case TotalActivity:
        if (value <= 0 || value >= 1440) {
          valid = false;
        }
        break;
      case EnergyBurn:
        boolean energyInJoules = false;
        try {
          energyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
        } catch (DataLoadException e) {
          logger.e(e, "Error loading preferences");
        }
        if (energyInJoules) {
          if (value <= 0 || value >= 24000) {
            valid = false;
          }
        } else {
          if (value <= 0 || value >= 6000) {
            valid = false;
          }
        }
        break;
      default:
        valid = false;
    }

    return valid;
  }

  /**
   * Renders each list row from the layout id given at construction, reading the descriptor of the
   * enclosing activity.
   */
  private class WorkoutDurationAdapter extends ArrayAdapter<Integer> {

    int resourceId;

    public WorkoutDurationAdapter(Context context, int textViewResourceId, ArrayList<Integer> items) {
      super(context, textViewResourceId, items);
      resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v = convertView;

      if (v == null) {
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = vi.inflate(resourceId, null);
      }
      Integer value = getItem(position);
      if (value != null) {
        TextView tt = (TextView)v.findViewById(R.id.workout_duration_list_textView);
        if (tt != null) {
          if (value.intValue() == -1) {
            tt.setText(R.string.custom_workout_label);
          } else {
            tt.setText(desc.getDisplayForValue(value.intValue()));
          }
        }
      }
      return v;
    }
  }

  /**
   * Picks the message for the same type that validateOtherValue checked. EnergyBurn uses the same
   * joules lookup, so the text names the unit whose range was applied. Types without their own
   * message get the default one.
   */
  private String getOtherErrorMessage() {
    String errorMsg;
    Resources res = getResources();
    WorkoutValues primaryValueName = desc.getPrimaryValue();
    switch (primaryValueName) {
      case Time:
        errorMsg = res.getString(R.string.duration_time_error);
        break;
      case Steps:
        errorMsg = res.getString(R.string.duration_steps_error);
        break;
      case VigorousActivity:
        errorMsg = res.getString(R.string.duration_vigorous_error);
        break;
      case TotalActivity:
        errorMsg = res.getString(R.string.duration_activity_error);
        break;
      case EnergyBurn:
        boolean energyInJoules = false;
        try {
          energyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
        } catch (DataLoadException e) {
          logger.e(e, "Error loading preferences");
        }
        if (energyInJoules) {
          errorMsg = res.getString(R.string.duration_joules_error);
        } else {
          errorMsg = res.getString(R.string.duration_calories_error);
        }
        break;
      default:
        errorMsg = res.getString(R.string.duration_default_error);
    }

    return errorMsg;
  }
}
