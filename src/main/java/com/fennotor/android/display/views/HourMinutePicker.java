package com.fennotor.android.display.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.fennotor.android.display.R;
import com.fennotor.android.utils.Logger;

/**
 * The HourMinutePicker is a TimePickerDialog that monitors the textual input fields for the hour
 * and minutes so that the title and the positive button follow the typed values.
 */
public class HourMinutePicker extends TimePickerDialog implements DialogInterface.OnShowListener {
  /**
   * Each picker keeps its last hour and minute so checkDuration can judge the span without reading
   * the widget again.
   */
  private static final Logger logger = Logger.getInstance(HourMinutePicker.class);
  private static final int MINIMUM_DURATION_MINUTES = 1;
  private int hour;
  private int minute;
  private Context context;

  /**
   * Constructs a HourMinutePicker similar to the TimePickerDialog class.
   */
  public HourMinutePicker(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                          boolean is24HourView, int title) {
    super(context, callBack, hourOfDay, minute, is24HourView);
    super.setTitle(title);
    this.context = context;
    this.hour = hourOfDay;
    this.minute = minute;
    setOnShowListener(this);
  }

  /**
   * Monitor the textual input fields of the given time picker.
   */
  private void monitorInputFields(final TimePicker timePicker) {
    logger.d("Monitoring the input fields of the time picker...");
    // Monitor the changes to the minute field.
    int minutePickerId = Resources.getSystem().getIdentifier("minute", "id", "android");
    View minutePicker = timePicker.findViewById(minutePickerId);
    EditText minuteTextInput = findTextField(minutePicker);
    if (minuteTextInput != null) {
      minuteTextInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence seq, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence seq, int start, int before, int count) {
          // An empty field occurs while the user clears it; parsing it would throw, so such
          // changes are skipped. Non-numeric text would still throw.
          if (seq != null && seq.length() > 0) {
            // Pass the typed minute on as a time change.
            onTimeChanged(timePicker, timePicker.getCurrentHour(),
                          Integer.valueOf(seq.toString()));
          }
        }
        @Override
        public void afterTextChanged(Editable text) { }
      });
    } else {
      logger.d("Minute field not found.  Unable to monitor minute inputs.");
    }
    // Monitor the changes to the hour field.
    int hourPickerId = Resources.getSystem().getIdentifier("hour", "id", "android");
    View hourPicker = timePicker.findViewById(hourPickerId);
    EditText hourTextInput = findTextField(hourPicker);
    if (hourTextInput != null) {
      hourTextInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence seq, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence seq, int start, int before, int count) {
          if (seq != null && seq.length() > 0) {
            // Pass the typed hour on as a time change.
            onTimeChanged(timePicker, Integer.valueOf(seq.toString()),
                          timePicker.getCurrentMinute());
          }
        }
        @Override
        public void afterTextChanged(Editable s) { }
      });
    } else {
      logger.d("Hour input not found.  Unable to monitor hour inputs.");
    }
  }

  /**
   * Returns null when neither known child id is present, which the callers treat as "field not
   * found".
   */
  private EditText findTextField(View numberPicker) {
    // The id for the child is either 'numberpicker_input' or 'timepicker_input'.
    View editText = findInternalChildView(numberPicker, "numberpicker_input");
    if (editText != null) {
      editText = (EditText) editText;
    } else {
      editText = (EditText) findInternalChildView(numberPicker, "timepicker_input");
    }
    return (EditText) editText;
  }

  private View findInternalChildView(View view, String id) {
    // Looks up a child view by the name of its internal Android id.
    int resourceId = Resources.getSystem().getIdentifier(id, "id", "android");
    // Returns null if the picker view was not found, since view is then null.
    return view == null ? null : view.findViewById(resourceId);
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    super.onTimeChanged(view, hourOfDay, minute);
    this.hour = hourOfDay;
    this.minute = minute;

    // The plural form follows the number, for example 1 gives the singular and 2 the plural.
    String strHours = context.getResources().getQuantityString(R.plurals.hours, this.hour);
    String strMins = context.getResources().getQuantityString(R.plurals.minutes, this.minute);

    super.setTitle(hourOfDay + " " + strHours + " " + minute + " " + strMins);
    // Runs after every change so the positive button always matches the newly typed duration.
    checkDuration();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Buttons exist only once the dialog has started, so the first check is done here rather than
    // in the constructor.
    checkDuration();
  }

  /**
   * The duration refers to the time span that is being captured.  For every duration that describes
   * a span of time of 1 minute or more, this method will enable the Positive button. The positive
   * button represents pressing the OK or Save button on the screen and will accept the
   * input entered into the time picker. If the time span is less than the MINIMUM span in minutes,
   * then the positive button will be disabled.
   */
  private void checkDuration() {
    // Calculate if the time selected is a positive span of time.
    int duration = (hour * 60) + minute;

    // Enable or disable the positive button if the duration is NOT zero or less.
    Button positive = this.getButton(DialogInterface.BUTTON_POSITIVE);
    // With a minimum of 1, a zero span such as 0 hours 0 minutes disables OK, while 0 hours 1
    // minute enables it.
    if(duration < MINIMUM_DURATION_MINUTES) {
      positive.setEnabled(false);
    } else {
      positive.setEnabled(true);
    }
  }

  /**
   * Locates the TimePicker and the input fields associated with it once the dialog is shown.
   */
  @Override
  public void onShow(DialogInterface dialog) {
    // Runs on show because the picker's internal views exist only after the dialog is laid out.
    int timePickerId = Resources.getSystem().getIdentifier("timePicker", "id", "android");
    logger.d("TimePicker resource id is: " + timePickerId);
    TimePicker picker = (TimePicker) findViewById(timePickerId);
    if (picker != null) {
      logger.d("TimePicker was located.  Attempting to monitor the text inputs.");
      monitorInputFields(picker);
    } else {
      logger.d("TimePicker was not found.  Unable to monitor the text inputs.");
    }
  }
}
