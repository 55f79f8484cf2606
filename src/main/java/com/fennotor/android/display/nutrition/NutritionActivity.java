/*
 * Shows one calendar day of food energy, either as a list of logged meals with consumed and
 * remaining totals, or as an editable daily estimate with suggested values, depending on the
 * cached consumption-method preference. The calendar base class drives navigation: it asks
 * getDataRequestRunnable for a loader per date, and hideContentView, showContentView and
 * onDateSelected are called around each load. Meal lists arrive through the NutritionManager
 * listener callbacks, while estimates are fetched and saved as HTTP commands whose receivers post
 * results back through the handler. The isDailyEstimate flag is set in initEstimateView and must
 * be set before the mode-dependent parts of onCreate and onResume run.
 */
package com.fennotor.android.display.nutrition;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotor.android.display.CalendarSwipeActivity;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.display.SoundManager;
import com.fennotor.android.display.api.DayEstimate;
import com.fennotor.android.display.api.DayEstimateResponse;
import com.fennotor.android.display.api.MealDayResponse;
import com.fennotor.android.display.api.MetaMeal;
import com.fennotor.android.display.data.CurrentGoalsDAO;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.data.model.Goals;
import com.fennotor.android.display.data.model.PreferenceType;
import com.fennotor.android.display.data.model.User;
import com.fennotor.android.display.http.DayEstimateCommand;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.MealDayCommand;
import com.fennotor.android.display.views.BeautifulButtonView;
import com.fennotor.android.display.views.ToastView;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.Logger;

import java.util.Collections;
import java.util.List;

public class NutritionActivity extends CalendarSwipeActivity implements MetaMealListListener {
  /**
   * Shared logger for every instance of this activity.
   */
  private static final Logger logger = Logger.getInstance(NutritionActivity.class);

  /**
   * Number of days past today the calendar may reach; passed to DateUtils.getCanonical in onResume
   * to set mLastDate.
   */
  private static final int FUTURE_DATE_LIMIT = 30;
  /**
   * Milliseconds after a swipe during which row and meal clicks are ignored, so the finger lift
   * that ends a swipe does not also open a meal or pick an estimate.
   */
  private static final long SWIPE_DELAY = 200;

  /**
   * True while the user is typing an estimate; swipes are ignored while it is set, and setEditing
   * keeps the save button and the cursor in step with it.
   */
  private boolean editing = false;
  /**
   * Hides the keyboard before leaving edit mode, then saves with the success toast shown.
   */
  private View.OnClickListener onSaveEstimateClick = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(dailyEstimate.getWindowToken(), 0);
      logger.d("save clicked");
      setEditing(false);
      saveEstimate();
    }
  };

  private BeautifulButtonView saveButton;
  private HttpManager httpManager;
  private EditText dailyEstimate;
  private PreferencesDAO preferencesDAO;
  private boolean showRemaining = true;
  private TextView dailyAverageTextView;
  private TextView dowAverageTextView;
  private TextView lightDayTextView;
  private TextView highDayTextView;
  /**
   * Estimate text as last recorded or sent: set when the field gains focus, when server values are
   * shown and on each save attempt, and reset to empty when a save fails. The focus listener
   * compares against it to decide whether to save.
   */
  private String currentEstimate;
  /**
   * Registration date of the cached user, or today if there is none; the earliest date the
   * calendar may show.
   */
  private String mFirstDate;
  private String mLastDate;
  private String loadingMessageTemplate;
  private ToastView toastView;
  private MealAdapter nutritionListViewAdapter;
  private TextView labelEstimateAverageDOW;
  /**
   * String resource for the day-of-week average label; it is set only in setEnergyLabels and then
   * reused by MealDayReceiver when a new date's estimate arrives.
   */
  private int mAverageDOWResourceId;
  private SoundManager soundManager;
  
  private View mDailyEstimate, mNutritionDay;
  private TextView nutritionNoDataTextView;
  private TextView dateTextView;
  private View navTodayButton;
  private Animation nudgeLeft;
  private Animation nudgeRight;
  /**
   * Whichever of mDailyEstimate or mNutritionDay is currently shown; swipe animations run on it,
   * and hideContentView compares against it.
   */
  private View activeView;
  /**
   * Daily intake goal after energy-unit conversion; stays 0 when goals cannot be loaded, so the
   * remaining value then equals the negated total.
   */
  private int consumeTarget = 0;
  
  /**
   * Time of the last detected swipe, read by the click guards that use SWIPE_DELAY.
   */
  private long mLastSwipeTime = 0;
  
  /**
   * Set only by initEstimateView from the cached consumption method; false until that runs.
   */
  private boolean isDailyEstimate = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Locked to portrait while visible; onPause releases the lock and onResume sets it again.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    preferencesDAO = new PreferencesDAO(getSharedPreferences("prefs", MODE_PRIVATE));
    
    setContentView(R.layout.nutrition_home);
    nudgeLeft = AnimationUtils.loadAnimation(getBaseContext(), R.anim.nudge_left);
    nudgeRight = AnimationUtils.loadAnimation(getBaseContext(), R.anim.nudge_right);
    soundManager = SoundManager.getInstance();
    
    navTodayButton = findViewById(R.id.navTodayButton);
    navTodayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Zero delay, unlike the 250 ms used when onResume reselects the displayed date.
        setSelectedDate(DateUtils.getToday(), 0L);
      }
    });

    // Find the containing TextView objects
    dateTextView = (TextView)findViewById(R.id.dateTextView);
    mDailyEstimate = findViewById(R.id.nutritionEstimate);
    mNutritionDay = findViewById(R.id.nutritionDay);
    // Find the list view on the page
    ListView nutritionListView = (ListView) mNutritionDay.findViewById(R.id.nutrition_listView);
    nutritionNoDataTextView = (TextView) mNutritionDay.findViewById(R.id.nutrition_no_data_textview);
        
    dateTextView = (TextView)findViewById(R.id.dateTextView);
    mDailyEstimate = findViewById(R.id.nutritionEstimate);
    mNutritionDay = findViewById(R.id.nutritionDay);
    
    // Create the list adapter
    nutritionListViewAdapter = new MealAdapter(this, R.layout.nutrition_period_list_item);
    nutritionListView.setAdapter(nutritionListViewAdapter);
    nutritionListView.setOnItemClickListener(new NutritionActivity.MealOnClickListener());
    
    saveButton = (BeautifulButtonView)findViewById(R.id.saveEstimateButton);
    saveButton.setOnClickListener(onSaveEstimateClick);
    
    initConsumeTarget();
    initViews();
    View logFoodButton = findViewById(R.id.logFoodButton);
    // This branch and the loading-message choice below depend on isDailyEstimate, which initViews
    // has just set from preferences; moving them above initViews would always pick meal-list mode.
    if(isDailyEstimate()){
      logFoodButton.setVisibility(View.GONE);
      saveButton.setVisibility(View.VISIBLE);
    }else{
      logFoodButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          addFood();
        }
      });
      saveButton.setVisibility(View.GONE);
    }
    initConsumeTarget();
    initViews();
    // Get HttpManager
    httpManager = DisplayApplication.getSingleton().getHttpManager();
    if(isDailyEstimate){
      loadingMessageTemplate = getResources().getString(R.string.nutrition_load_estimate_day_message);
    }else{
      loadingMessageTemplate = getResources().getString(R.string.nutrition_load_meal_day_message);
    }
    
    logger.i("++++++end of onCreate+++++");
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Focus goes to a non-editable view so the estimate field starts unfocused; the field's focus
    // listener then records currentEstimate only when the user taps into it.
    dailyAverageTextView.requestFocus();

    logger.d("resume - Allowing navigation");
    setEditing(false);

    // Updating range of dates that we are allowed to navigate
    UserDAO userDAO = new UserDAO(getSharedPreferences("prefs", MODE_PRIVATE));
    User user;
    try {
      // A failed cache load is rethrown unchecked, so the activity cannot resume without a cached
      // user.
      user = userDAO.loadFromCache();
    } catch (DataLoadException e) {
      throw new RuntimeException(e);
    }
    mFirstDate = user.getRegistrationDate();
    if (mFirstDate == null) {
      mFirstDate = DateUtils.getToday();
    }
    mLastDate = DateUtils.getCanonical(FUTURE_DATE_LIMIT);
    
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
    // Registers for meal-list callbacks before asking for the displayed date's list; onDestroy
    // removes the registration.
    NutritionManager.getInstance().setMetaMealListListener(this);
    NutritionManager.getInstance().getMetaMealList(getDisplayedDate(), false);
    setSelectedDate(getDisplayedDate(), 250L);

    //check if daily estimate.
    if(isDailyEstimate()){
      // Labels are refreshed on each resume because the unit preference and the displayed day of
      // week can both have changed since the last visit.
      setEnergyLabels();
    }
    
    // Shows the warning only when the cached consumption method is third-party logging, and hides
    // it otherwise.
    if (this.isThirdPartyLogging()) {
      findViewById(R.id.thirdPartyNutritionWarning).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.thirdPartyNutritionWarning).setVisibility(View.GONE);
    }
    showContentView();
    
    logger.i("++++++end of onResume+++++");

    // Keeps the keyboard hidden when the window gains focus, so the estimate field does not open
    // it on return.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    NutritionManager.getInstance().removeMetaMealListListener(this);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Posts a hide for any loading toast so it does not outlive the visible activity.
    hideMealsLoadingIndicator();
    logger.i("Nutrition activity is being paused...");
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
  }

  protected String getLoadingMealsDialogText(Bundle bundle) {
    // The bundle must hold the date under "DATE"; it is formatted as day of week, month and day
    // and put into the template chosen in onCreate.
    String formattedDate = DateUtils.dowMonthDay(getBaseContext(), bundle.getString("DATE"));
    return String.format(loadingMessageTemplate, formattedDate);
  }
  
  private void initViews() {
    initEstimateView();
    
    // Only hides views; nothing here shows them again. initConsumeTarget sets the flag to true
    // before initViews runs in onCreate.
    if (!isShowRemaining())
    {
      View remaining = findViewById(R.id.remaining);
      if (remaining != null) {
        remaining.setVisibility(View.GONE);
      }
      
      View padding = findViewById(R.id.padding);
      if (padding != null)
      {
        padding.setVisibility(View.GONE);
      }
    }
    
    logger.d("Finished init views");
  }
  
  
  private void initEstimateView() {
    dowAverageTextView = (TextView)findViewById(R.id.dowAverageTextView);
    dailyAverageTextView = (TextView)findViewById(R.id.dailyAverageTextView);
    lightDayTextView = (TextView)findViewById(R.id.lightDayTextView);
    highDayTextView = (TextView)findViewById(R.id.highDayTextView);
    dailyEstimate = (EditText)findViewById(R.id.dailyEstimate);
    // A tap on the field enters edit mode, which enables save and shows the cursor.
    dailyEstimate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        logger.d("estimate clicked");
        setEditing(true);
      }
    });
    dailyEstimate.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false lets the editor continue its default handling of the action after the
        // save.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          saveEstimate();
          logger.d("done pressed");
          setEditing(false);
        }

        return false;
      }
    });
    dailyEstimate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Leaving the field saves only if the text differs from what was recorded on focus,
        // ignoring case, and skips the success toast so a silent change of focus does not show
        // one.
        if (!hasFocus) {
          String newEstimate = dailyEstimate.getText().toString();
          if (!currentEstimate.equalsIgnoreCase(newEstimate)) {
            saveEstimate(false);
          }
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(dailyEstimate.getWindowToken(), 0);
          logger.d("unfocused estimate");
          setEditing(false);
        } else {
          currentEstimate = dailyEstimate.getText().toString();
        }
      }
    });
    dailyEstimate.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The release of key code 66, which the branch logs as enter, saves and closes the
        // keyboard and consumes the event. Any other key event, including the press of that same
        // key, switches to edit mode and is passed on.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == 66) {
          saveEstimate();
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(dailyEstimate.getWindowToken(), 0);
          logger.d("enter pressed");
          setEditing(false);
        } else {
          logger.d("other key pressed");
          setEditing(true);
          return false;
        }
        return true;
      }
    });
    
    labelEstimateAverageDOW = (TextView)findViewById(R.id.labelEstimateAverageDOW);
    
    // Check the user preference to determine if this is a daily estimate
    String consumeMethodCode = PreferenceType.ConsumptionMethod.LOG_MEALS.getCode();

    try {
    	consumeMethodCode = preferencesDAO.loadFromCache().getConsumptionMethod().getCode();
    }
    catch(DataLoadException e) {
    	logger.e("Error loading preferences");
    }
    isDailyEstimate = PreferenceType.ConsumptionMethod.DAILY_ESTIMATE.getCode().equals(consumeMethodCode);

    
    View row = findViewById(R.id.dowAverage);
    row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: a swipe at t=1000 ms makes a tap at 1150 ms do nothing, while a tap at 1201
            // ms copies the day-of-week average into the field and saves it. The three rows below
            // use the same guard.
            if (System.currentTimeMillis() > (mLastSwipeTime + SWIPE_DELAY)) {
            	setEstimate(dowAverageTextView.getText().toString());
            }            
        }
    });

    row = findViewById(R.id.dailyAverage);
    row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() > (mLastSwipeTime + SWIPE_DELAY)) {
            	setEstimate(dailyAverageTextView.getText().toString());
            }            
        }
    });
    
    row = findViewById(R.id.lowEstimate);
    row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() > (mLastSwipeTime + SWIPE_DELAY)) {
            	setEstimate(lightDayTextView.getText().toString());
            }            
        }
    });
    
    row = findViewById(R.id.highEstimate);
    row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() > (mLastSwipeTime + SWIPE_DELAY)) {
            	setEstimate(highDayTextView.getText().toString());
            }            
        }
    });
  }

  /**
   * Every route out of edit mode (save button, done action, key 66, focus loss, picking a
   * suggested row, resume) calls this with false, so the button and cursor stay matched to the
   * flag.
   */
  private void setEditing(boolean editing) {
    logger.d("Editing: " + editing);
    this.editing = editing;
    saveButton.setEnabled(editing);
    dailyEstimate.setCursorVisible(editing);
  }

  private void initConsumeTarget() {
    int consumeTargetValue = 0;
    CurrentGoalsDAO goalsDAO = new CurrentGoalsDAO(getSharedPreferences("prefs", MODE_PRIVATE));
    try {
      Goals goals = goalsDAO.loadFromCache();
      consumeTargetValue = goals.getDailyCalIntake();
    } catch (DataLoadException e) {
      logger.w(e, "Could not load goals from cache.");
    }
    
    // The goal is converted and then rounded to the nearest whole number. Because showRemaining is
    // set to true right after, the remaining views are not hidden in this activity.
    consumeTarget = (int)Math.round(UserUtil.convertEnergy((double)consumeTargetValue));
    setShowRemaining(true);
  }

  @Override
  protected void onDateChange(String date) {
    showDate(date);
  }

  @Override
  protected void onDateSelected() {
    showDate(this.getDisplayedDate());
    // "Today" is disabled when today is already shown, since pressing it would not change the
    // date.
    if (DateUtils.isToday(this.getDisplayedDate()))
    {
      navTodayButton.setEnabled(false);
    }
    else
    {
      navTodayButton.setEnabled(true);
    }
  }

  private void showDate(String date) {
    dateTextView.setText(DateUtils.format(this, date));
  }
  
  /**
   * Access is synchronized on the activity instance, so reads and writes of the flag do not
   * overlap.
   */
  private synchronized boolean isShowRemaining() {
    return showRemaining;
  }
  
  private synchronized void setShowRemaining(boolean showRemaining) {
    this.showRemaining = showRemaining;
  }
  
  private void updateMealList(final List<MetaMeal> metaMeals, String date) {
    logger.d("Updating meta meal list for date: " + date);
    try {
      // Notifications are turned off while the adapter is cleared and refilled, so the list
      // redraws once at the explicit notifyDataSetChanged call instead of once per meal.
      nutritionListViewAdapter.setNotifyOnChange(false);
      nutritionListViewAdapter.clear();
      
      // Update the meals list
      int totalConsumed = 0;
      for (MetaMeal metaMeal : metaMeals) {
        nutritionListViewAdapter.add(metaMeal);
        totalConsumed += metaMeal.getEnergy();
      }

      nutritionListViewAdapter.notifyDataSetChanged();
      
      if (nutritionListViewAdapter.isEmpty()) {
        nutritionNoDataTextView.setVisibility(View.VISIBLE);
      } else {
        nutritionNoDataTextView.setVisibility(View.GONE);
      }
      
      // Update the consumed total in the summary view
      TextView consumed = (TextView)mNutritionDay.findViewById(R.id.consumedValueTextView);
      if (consumed != null) {
        consumed.setText(Integer.toString(totalConsumed));
      }
      
      // Update the remaining number in the summary view
      int remaining = consumeTarget - totalConsumed;
      TextView remainingValueTextView = (TextView)mNutritionDay.findViewById(R.id.remainingValueTextView);
      if (remainingValueTextView != null) {
        remainingValueTextView.setText(Integer.toString(Math.abs(remaining)));
        remainingValueTextView.setVisibility(View.VISIBLE);
      }
      
      TextView remainingLabelTextView = (TextView)mNutritionDay.findViewById(R.id.remainingLabelTextView);
      if (remainingLabelTextView != null) {
        remainingLabelTextView.setVisibility(View.VISIBLE);
        if (remaining >= 0) {
          remainingLabelTextView.setText(R.string.consume_remaining);
        } else {
          remainingLabelTextView.setText(R.string.consume_over);
        }
      }      
    } catch (Exception e) {
      logger.w(e);
    }
    
    hideMealsLoadingIndicator();
  }
  
  @Override
  protected void onLoadError(String date, int msg) {
    super.onLoadError(date, msg);
    hideContentView();
    // After an error the meal-day view is shown even in estimate mode, with an empty list, so the
    // no-data text and zero totals appear.
    activeView = mNutritionDay;
    activeView.setVisibility(View.VISIBLE);
    updateMealList(Collections.<MetaMeal>emptyList(), date);
  }
  
  public boolean isThirdPartyLogging() {
   PreferenceType.ConsumptionMethod consumeMethod; 
   try { 
     consumeMethod = preferencesDAO.loadFromCache().getConsumptionMethod(); 
   } 
   catch (DataLoadException e) { 
     logger.e(e, "Error loading preferences");
     // Falls back to meal logging, which makes the result false when preferences cannot be read.
     consumeMethod = PreferenceType.ConsumptionMethod.LOG_MEALS; 
   } 

    return (com.fennotor.android.display.data.model.PreferenceType.ConsumptionMethod.THIRD_PARTY.equals(consumeMethod)); 
  }

  
  private void addFood() {
    // The log-food screen gets the displayed date under "date"; when there is no connection only a
    // toast appears.
    if(isConnected()) {
      Intent intent = new Intent();
      intent.putExtra("date", getDisplayedDate());
      intent.setClass(this, LogFoodActivity.class);
      startActivity(intent);
    } else {
      Toast.makeText(getBaseContext(), "An Internet connection is required to add a food", Toast.LENGTH_LONG).show();
    }
 }
  
  private class MealOnClickListener implements AdapterView.OnItemClickListener {

	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        // Uses the same SWIPE_DELAY guard as the estimate rows, so lifting a finger after a
	        // swipe does not open a meal.
	        if (System.currentTimeMillis() > (mLastSwipeTime + SWIPE_DELAY)) {
	          MealAdapter adapter = (MealAdapter)parent.getAdapter();
	          MetaMeal metaMeal = adapter.getItem(position);
	          onMealClick(metaMeal);
	        }        
	    }
	  }
  
  private void onMealClick(MetaMeal metaMeal) {
    logger.d("Meal Click");
   
    Intent intent = new Intent();
    // The meal screen gets the meal's own date and meal code under "date" and "mealCode".
    intent.putExtra("date", metaMeal.getDate());
    intent.putExtra("mealCode", metaMeal.getMealCode().getCode());
    intent.setClass(this, MealFoodsActivity.class);
    startActivity(intent);
    }
  

  @Override
  protected void onSwipeDetected() {
    mLastSwipeTime = System.currentTimeMillis();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared and inflated again each time it is prepared, so the removals and
    // visibility change below start from the full menu every time, even after the estimate mode
    // changes.
    menu.clear();

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_menu, menu);
    menu.removeItem(R.id.main_menu_connect_to);
    menu.removeItem(R.id.main_menu_connect);
    menu.removeItem(R.id.main_menu_disconnect);
    
    //check for daily estimate mode
    if (!this.isDailyEstimate()) {
      MenuItem customFood = menu.findItem(R.id.main_cstm_food);
      customFood.setVisible(true);
    }    
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal;

    switch (item.getItemId()) {
      case R.id.main_cstm_food:
        createCustomFood();
        retVal = true;
        break;
      default:
        retVal = super.onOptionsItemSelected(item);
    }

    return retVal;
  }

  /*
   * MetaMealListListener callbacks
   */
  @Override
  public void onError(String date) {
    logger.w("Error occurred loading meta meals for date: " + date);

    // The base class reports the error, and this activity's onLoadError shows an empty meal list.
    postLoadError(date, R.string.error_meta_meal_load);
  }

  @Override
  public void onMetaMealsAvailable(final List<MetaMeal> metaMeals, final String date) {
    logger.d("NutritionManager callback: Meta meals are available...");

    if (logger.isDebugEnabled()) {
      logger.d("NutritionManager callback: Meta meal available for date: " + date);
    }

    // Drops results for a date that is no longer displayed, such as after a quick swipe to another
    // day, so an old list never overwrites the current day.
    if (!date.equals(getDisplayedDate())) {
      logger.w("The meals loaded does not math displayed date - doing nothing.");
    } else {
      handler.post(new Runnable() {

        @Override
        public void run() {
          updateMealList(metaMeals, date);
          // The calendar removal is posted after the list update, so it runs only once the new
          // data is on screen.
          handler.post(removeCalendar);
        }
      });
    }
  }
  
  protected void onLoadingMeals(String date) {
    Bundle bundle = new Bundle();
    bundle.putString("DATE", date);
    final String message = getLoadingMealsDialogText(bundle);
    logger.d("Requesting to show the load meals dialog.");
    // One ToastView is made lazily and reused; if it exists, a hide is posted first, then the
    // show. Both go through the handler, so the hide runs before the new message appears.
    if (toastView == null) {
      toastView = new ToastView(this);
    } else {
      // Close the dialog if there's one already displayed.
      hideMealsLoadingIndicator();
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        toastView.showMessage(message);
      }
    });
  }
  
  protected void hideMealsLoadingIndicator() {
    logger.d("Hiding the 'meals loading' progress dialog.");

    if (toastView != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          toastView.hide();
        }
      });
    }
  }
  
  @Override
  protected Runnable getDataRequestRunnable(String isoDate) {
	  // Chooses between the estimate loader and the meal-list loader once per requested date,
	  // using the mode flag.
	  return isDailyEstimate() ?
				  new EstimateRequest(isoDate) :
				  new DataRequest(isoDate);
  }

  // Display the estimate values from the DayEstimate object
  private void displayEstimateValues(DayEstimate dayEstimate) {

    // Set the values of the individual text fields
    dowAverageTextView.setText(Integer.toString(dayEstimate.getAverageDOW()));
    dailyAverageTextView.setText(Integer.toString(dayEstimate.getAverage()));
    lightDayTextView.setText(Integer.toString(dayEstimate.getSmall()));
    highDayTextView.setText(Integer.toString(dayEstimate.getLarge()));
    // The logged value becomes both the field text and currentEstimate, so focusing and leaving
    // the field without typing does not trigger a save.
    currentEstimate = Integer.toString(dayEstimate.getLogged());
    dailyEstimate.setText(currentEstimate);

  }


 private void setEstimate(String value)
 {	
	 // Set the estimate and save
	 String oldValue = this.dailyEstimate.getText().toString();
	 // The field is overwritten even when no save follows. The save runs only for non-empty text
	 // that differs from the old text, ignoring case.
	 this.dailyEstimate.setText(value);		
	 
	 if (  (value != null) && (value.length() > 0)  &&  (!value.equalsIgnoreCase(oldValue)) )
	 {
         InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(this.dailyEstimate.getWindowToken(), 0);
         this.setEditing(false);
		 saveEstimate();
	 }
 }
  
  // save the daily estimate value
  private void saveEstimate() {
    saveEstimate(true);
  }

  private void saveEstimate(boolean toastSuccess) {
    // try to parse the new value
    try {
      String newValue = this.dailyEstimate.getText().toString();
      int parsedValue = 0;
      // Empty or blank text is saved as 0, and text that is not an integer throws below, so
      // nothing is sent. currentEstimate is updated before the connectivity check, so an offline
      // attempt still counts as the recorded value.
      if (newValue != null && !newValue.trim().equals("")) {
        parsedValue = Integer.parseInt(newValue);
      }
      
      String date = this.getDisplayedDate(); 
      currentEstimate = newValue;
      DayEstimateCommand command = new DayEstimateCommand(date, parsedValue);
      command.setReceiver(new EstimateReceiver(date, toastSuccess));
      if(isConnected()) {
        httpManager.submit(command);
      } else {
        Toast.makeText(getBaseContext(), "An Internet connection is required for this request",
    		  Toast.LENGTH_LONG).show();
      }
    } catch (NumberFormatException e) {
      // the value is invalid - don't save to server
      logger.e(e, "number format exception");
    }
  }


  /**
   * Create a custom food and log it for the displayed date.
   */
  private void createCustomFood() {
    Intent intent = new Intent();
    intent.setClass(this, CustomFoodActivity.class);
    // The custom-food screen gets action type 0 and the displayed date.
    intent.putExtra("action_type", 0);
    intent.putExtra("date",getDisplayedDate());
    startActivity(intent);
  }
  
  /*
   * CalendarSwipeActivity methods
   */
  
  @Override
  protected String getFirstValidDate() {
    return mFirstDate;
  }

  @Override
  protected String getLastValidDate() {
    return mLastDate;
  }
  
  @Override
  protected void hideContentView() {
	  
	View contentview;  
	if (this.isDailyEstimate())
	{
		contentview = mDailyEstimate;
	}
	else
	{
		contentview = mNutritionDay;
	}
	  
	// Both content views are hidden only when the mode's view differs from the active one, so
	// reloading within the same mode leaves the current view visible during the load. The no-data
	// text is hidden on every call.
	if ( contentview != activeView ) 
	{
		activeView = contentview;
		mNutritionDay.setVisibility(View.GONE);
		mDailyEstimate.setVisibility(View.GONE);
	}
	nutritionNoDataTextView.setVisibility(View.GONE); 
  }
  
  @Override
  protected void showContentView() {
	// Picks the view from the current mode each time, which also resets activeView after
	// onLoadError set it to the meal-day view.
	activeView =  isDailyEstimate() ? mDailyEstimate : mNutritionDay;
    activeView.setVisibility(View.VISIBLE);
    logger.i("Is daily estimate returned: " + isDailyEstimate());
  }
  
  private boolean isDailyEstimate()
  {
	  return isDailyEstimate;  
  }
   
  private class MealAdapter extends ArrayAdapter<MetaMeal> {
    int resourceId;

    public MealAdapter(Context context, int resourceId) {
      super(context, resourceId);
      this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

      View nutritionTableView = v;
      // Reuses the recycled row when one is given; otherwise inflates a new row with no parent.
      if (nutritionTableView == null) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        nutritionTableView = vi.inflate(resourceId, null);
      }

      MetaMeal metaMeal = getItem(position);
      if (metaMeal != null) {
        setMealName(nutritionTableView, metaMeal); 

        TextView calValTextView = (TextView) nutritionTableView.findViewById(R.id.nutrition_period_item_calValTextView);
        if (calValTextView != null) {
          calValTextView.setText(Integer.toString(metaMeal.getEnergy()));
        }
      }

      return nutritionTableView;
    }

    private void setMealName(View nutritionTableView, MetaMeal metaMeal) {

      TextView nameTextView = (TextView) nutritionTableView.findViewById(R.id.nutrition_period_item_textView);
      if (nameTextView != null) {
        // MealUtils maps the meal code to both the display name and the icon resource.
        nameTextView.setText(MealUtils.getMealName(metaMeal.getMealCode()));
      }

      ImageView imageView = (ImageView) nutritionTableView.findViewById(R.id.nutrition_period_item_imageView);
      if (imageView != null) {
        imageView.setImageResource(MealUtils.getIcon(metaMeal.getMealCode()));
      }

    }
  }
  
  private void setEnergyLabels() {
    // Stays false, giving calorie labels, when preferences cannot be loaded.
    boolean energyInJoules = false;
	
    try {
      energyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();  
    } catch (DataLoadException e) {
      logger.e(e, "Error loading user preferences");
    }
    
    TextView labelDailyEstimate = (TextView)findViewById(R.id.labelDailyEstimate);
    if (labelDailyEstimate!=null) {
      labelDailyEstimate.setText(energyInJoules ? R.string.label_estimate_joules : R.string.label_estimate_calories);
    }

    TextView labelEstimateAverageDOW = (TextView)findViewById(R.id.labelEstimateAverageDOW);
    if (labelEstimateAverageDOW!=null) {
      mAverageDOWResourceId = energyInJoules ? R.string.label_estimate_average_dow_joules : R.string.label_estimate_average_dow_calories;
      // The day-of-week label is formatted with the displayed date's weekday, and its resource id
      // is stored for later date changes.
      String dow = DateUtils.dayOfWeek(this, getDisplayedDate());
      String label = getResources().getString(mAverageDOWResourceId, dow);
      labelEstimateAverageDOW.setText(label);
    }

    TextView labelEstimateAverage = (TextView)findViewById(R.id.labelEstimateAverage);
    if (labelEstimateAverage!=null) {
      labelEstimateAverage.setText(energyInJoules ? R.string.label_estimate_average_joules : R.string.label_estimate_average_calories);
    }

    TextView labelEstimateLow = (TextView)findViewById(R.id.labelEstimateLow);
    if (labelEstimateLow!=null) {
      labelEstimateLow.setText(energyInJoules ? R.string.label_estimate_light_joules : R.string.label_estimate_light_calories);
    }

    TextView labelEstimateHigh = (TextView)findViewById(R.id.labelEstimateHigh);
    if (labelEstimateHigh!=null) {
      labelEstimateHigh.setText(energyInJoules ? R.string.label_estimate_high_joules : R.string.label_estimate_high_calories);
    }
  }

  /**
   * Handles the reply to a DayEstimateCommand for one date; both paths post to the handler so the
   * views are touched on the UI thread.
   */
  private class EstimateReceiver implements DataCallback<DayEstimateResponse> {

    private String date;
    private boolean mToastSuccess = true;

    public EstimateReceiver(String date, boolean toastSuccess) {
      this.date = date;
      mToastSuccess = toastSuccess;
    }

    @Override
    public void onCommandError(String id, DataLoadException e) {
      logger.w("error saving estimate for date: " + date);

      // Run in the UI thread, like the success path.
      handler.post(new Runnable() {
        public void run() {
          Toast toast = Toast.makeText(NutritionActivity.this, R.string.error_estimate_save, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();

          // Set the current estimate as blank
          currentEstimate = "";
        }
      });
    }

    @Override
    public void onCommandSuccess(String id, DayEstimateResponse dayEstimateResponse) {

      // Run in the UI thread
      handler.post(new Runnable() {
        public void run() { 

          if (mToastSuccess)
          {
            Toast toast = Toast.makeText(NutritionActivity.this, R.string.success_estimate_save,
                Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          }

          // if this is today, send a broadcast to update home page data.
          if (DateUtils.isToday(date)) {
            logger.d("Sending nutrition updated broadcast");
            Intent intent = new Intent();
            intent.setAction("com.fennotor.android.NUTRITION_UPDATE");
            DisplayApplication.getSingleton().sendBroadcast(intent);
          }
        }
     });
    }

    } 
    
  /**
   * Handles the DAY_ESTIMATE reply for one date, the read side of the estimate screen.
   */
  private class MealDayReceiver implements DataCallback<MealDayResponse> {

    private String date;

    public MealDayReceiver(String date) {
      this.date = date;
    }

    @Override
    public void onCommandError(String id, DataLoadException e) {
      logger.w("error loading estimate for date: " + date);
      
      // The base class reports the load error; the loading toast is hidden right after.
      postLoadError(date, R.string.error_estimate_load);
      
      // Hide the progress display
      hideMealsLoadingIndicator();
    }

    @Override
    public void onCommandSuccess(String id, MealDayResponse mealDayResponse) {

      final MealDayResponse _mealDayResponse = mealDayResponse;
       
      handler.post(new Runnable() {
        public void run() {
        
          // update the text item, we need to do it here since the date can change
          String dow = DateUtils.dayOfWeek(NutritionActivity.this, date);
          // The label is rebuilt for the response's date with the resource id that setEnergyLabels
          // stored, because the displayed date can change between request and reply.
          String label = getResources().getString(mAverageDOWResourceId, dow);
          labelEstimateAverageDOW.setText(label);
          
          // Display the estimate data from the response object
          DayEstimate dayEstimate = _mealDayResponse.getDayEstimate();
          displayEstimateValues(dayEstimate);          

          // Remove the calendar
          removeCalendar.run();
        } 
      });
     
      // Hide the progress display
      hideMealsLoadingIndicator();       
    }
  }

  
  /**
   * Loader for estimate mode: builds a DAY_ESTIMATE MealDayCommand whose reply goes to
   * MealDayReceiver.
   */
  private class EstimateRequest implements Runnable {

    private String date;

    EstimateRequest(String date) {
      this.date = date;
    }

    @Override
    public void run() {
            
      MealDayCommand command = new MealDayCommand(date);
      command.setType(MealDayCommand.RequestType.DAY_ESTIMATE);
      command.setReceiver(new MealDayReceiver(date));
      
      // Disable the 'save' button
      saveButton.setEnabled(false);
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(dailyEstimate.getWindowToken(), 0);
      
      // The loading toast is shown only when a request was actually submitted; offline, only the
      // connection toast appears.
      if(isConnected()) {
     	  httpManager.submit(command);
          // Show a dialog, to let the user know we are waiting to get the data for the given date.
          onLoadingMeals(date);          
      } else {
          Toast.makeText(getBaseContext(), "An Internet connection is required for this request", Toast.LENGTH_LONG).show();
      }
    }
  }
  
  /**
   * Loader for meal-list mode: the list arrives later through onMetaMealsAvailable or onError from
   * NutritionManager.
   */
  private class DataRequest implements Runnable {

    private String date;

    DataRequest(String date) {
      this.date = date;
    }

    @Override
    public void run() {

      if(isConnected()) {
        // Show a dialog, to let the user know we are waiting to get the data for the given date.
        onLoadingMeals(date);

        // Load data for the given date
        logger.d("Requesting meal day data for the following date: " + date);
        NutritionManager.getInstance().getMetaMealListAsync(date, isConnected());
      } else {
        Toast.makeText(getBaseContext(), "An internet connection is required to load meals.", Toast.LENGTH_LONG).show();

        // This will effectively create an empty page.
        onMetaMealsAvailable(Collections.<MetaMeal>emptyList(), date);
      }
    }
  }
  
  private void playTickSound() {
    // Fetches the sound manager again if the earlier lookup gave null, and plays nothing when it
    // is still null.
    if (soundManager == null) {
      soundManager = SoundManager.getInstance();
    }    
    if (soundManager != null) {
      soundManager.playSound(SoundManager.EFFECT_TICK);      
    }
  }

  @Override
  public void onSwipeLeft(View view) {
    // While editing the whole swipe is ignored, including the base class navigation, so a swipe
    // cannot change the date under a half-typed estimate.
    if (!editing) {
      playTickSound();
      if(activeView != null)
      {
        activeView.startAnimation(nudgeLeft);
      }
    super.onSwipeLeft(view);
    }
  }
  
  @Override
  public void onSwipeRight(View view) {
    if (!editing) {
      playTickSound();
      if(activeView != null)
      {
        activeView.startAnimation(nudgeRight);
      }
      super.onSwipeRight(view);
    }
  }
  
  @Override
  protected void onSwipeLeftDenied() {
    // Shown when the base class refuses a swipe toward a later date.
    Toast.makeText(getBaseContext(), R.string.nutrition_no_data_available_next_day, Toast.LENGTH_LONG).show();
  }
  
}
