/*
 * Screen for creating, editing or deleting a user-defined food, and optionally logging a new or
 * edited food straight into a meal. onCreate reads the action type, food id, date and meal code
 * from the launching intent, starts the custom-food and measure loads in the background, and wires
 * the views. Once both loads have finished and onCreate is done, onDataReady dismisses the loading
 * dialog and either prefills the form or shows a load-failure dialog. Saving validates the form,
 * turns each entered amount into a per-gram value and sends a SaveFoodCommand. The server reply,
 * the optional meal save reported through MealListener, and a 60-second watchdog thread all lead
 * to the saveComplete, saveError, duplicateNameError or runTimeout runnables, which share the
 * stopTimeout, isAddToMeal, isSavingMeal and foodAddedStatus flags.
 */
package com.fennotor.android.display.nutrition;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.display.api.ApiResponseCodes;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.FoodResponse;
import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.api.Measure;
import com.fennotor.android.display.api.MeasureListResponse;
import com.fennotor.android.display.api.MetaMeal;
import com.fennotor.android.display.api.Nutrient;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.display.http.MeasureListCommand;
import com.fennotor.android.display.http.SaveFoodCommand;
import com.fennotor.android.util.UserUtil;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides the user with an interface to allow them to
 * create a custom food.
 */
public class CustomFoodActivity extends FennoTorActivity implements MealListener {
  
  /**
   * Values of the "action_type" intent extra; EDIT and DELETE both make the screen load an
   * existing custom food before it can be used, and ADD is the default when the extra is absent.
   */
  public final static int ADD = 0;
  public final static int EDIT = 1;
  public final static int DELETE = 2;
  
  /**
   * Ids passed to showDialog and onCreateDialog; onCreateDialog keeps whichever dialog it last
   * built in the dialog field.
   */
  private static final int DIALOG_SAVING = 128;
  private static final int DIALOG_DATA_LOAD_FAILED = 129;
  private static final int DIALOG_LOADING = 130;

  private EditText foodName;
  private EditText servingSize;
  private EditText grams;
  private EditText energy;
  private EditText totalFat;
  private EditText saturatedFat;
  private EditText cholesterol;
  private EditText sodium;
  private EditText potassium;
  private EditText carbs;
  private EditText fiber;
  private EditText sugar;
  private EditText protein;
  private EditText calcium;
  private Button addButton;
  private Button deleteButton;
  private CheckBox addToMeal;
  private View gramLayout;
  private View quickSave;
  /**
   * Measure currently chosen in measureSpinner; a weight of -1 marks a measure with no fixed
   * weight, for which the user must type the grams of the whole serving.
   */
  private Measure measure;
  private Spinner mealSpinner;
  private Spinner measureSpinner;
  private MealCode mealCode;
  private List<Measure> measures;
  private PreferencesDAO preferencesDAO;
  private int mode;
  /**
   * Set from the cached preferences in onResume; when true the energy field is entered and shown
   * in joules and converted to kilocalories before saving.
   */
  private boolean energyInJoules;
  private TextView dateView;
  private String date;
  private Context context = this;
  /**
   * Becomes true only in setupForEditDeleteMode; after that, saving reuses the loaded food object
   * instead of a new one with id -1, and the screen closes after the save.
   */
  private boolean isEdit = false;
  private Dialog dialog = null;
  /**
   * Mirrors whether the selected measure has weight -1; validateFields checks the grams field only
   * while this is true.
   */
  private boolean isGramsRequired = false;
  /**
   * isAddToMeal, addMeal, isSavingMeal and foodAddedStatus coordinate the two-step save: the food
   * is saved first and then added to addMeal, and saveComplete closes the screen after an
   * add-to-meal save only when foodAddedStatus is true.
   */
  private boolean isAddToMeal = false;
  private Meal addMeal;
  private HttpManager httpManager;
  /**
   * Milliseconds the watchdog thread in startTimer waits before posting runTimeout; stopTimeout
   * ends that wait early once any save outcome arrives.
   */
  private long timeout = 60000;
  private boolean stopTimeout = false;
  private boolean foodAddedStatus = false;
  private boolean isSavingMeal;
  private String mealName;
  /**
   * Meal codes in spinner position order; onCreate selects the position whose code matches
   * mealCode, so this must list codes in the same order as MealCode.values() gives the adapter.
   */
  private String[] mealOrder = {"B", "S1", "L", "S2", "D", "S3"};
  /**
   * Three readiness gates set from different callbacks; initIfReady runs onDataReady only when all
   * three are true, whichever of them is set last.
   */
  private AtomicBoolean measuresLoaded = new AtomicBoolean(false);
  private AtomicBoolean customFoodsLoaded = new AtomicBoolean(false);
  private AtomicBoolean onCreateFinished = new AtomicBoolean(false);

  private String mMealEnergyLabel;
  private String mFoodEnergyLabel;
  
  /**
   * Id from the intent, used to look up the food to edit or delete; 0 when the extra is absent.
   */
  private long foodId = 0;
  private Food food = null;
  /**
   * Food returned by the server after a save; finishAdd needs it before it can put the food into
   * the meal.
   */
  private Food updatedFood;
  
  /**
   * Action of the broadcast sent after each successful save that returns a food.
   */
  public static final String ACTION_CUSTOM_FOOD_MODIFIED = "com.fennotor.nutrition.ACION_CUSTOM_FOOD_MODIFIED";
  
  private static final Logger logger = Logger.getInstance(CustomFoodActivity.class);
  
  /**
   * Runs on the UI thread when the custom food reload finishes; it passes false, so a food that is
   * still missing is not loaded again and the loading gate is released instead.
   */
  private Runnable handleCustomFoodsLoaded = new Runnable() {
    public void run() {
      loadCustomFood(false);
    }
  };
  
  /**
   * Posted from both measure callbacks so the spinner adapter is replaced on the UI thread, even
   * when the load failed and measures is still null.
   */
  private Runnable updateMeasures = new Runnable() {
    public void run() {
      updateMeasures(measures);
    }
  };
  
  /**
   * Executes when the timeout runs
   */
  private final Runnable runTimeout = new Runnable() {
    public void run() {
      // The watchdog thread posts this both after the timeout and after an early stop, so it
      // closes a showing dialog either way, but it reports a timeout only when no save outcome has
      // set stopTimeout.
      if (dialog != null) {
        if (dialog.isShowing()) {
          dismissDialog(DIALOG_SAVING);
        }
      }
      if (!stopTimeout) {
        onTimeout();
      }    
    }
  };
  
  /**
   * Created with the activity on the UI thread, so runnables posted to it run there.
   */
  private Handler handler = new Handler();
  
  /**
   * totalConsumed and mealTotal are filled by displayUpdatedMealInfo just before savedFoodResponse
   * shows them.
   */
  private int totalConsumed = 0;
  
  private int mealTotal = 0;
  
  /**
   * Shows a long custom toast with the meal the food went into, that meal's energy total and the
   * whole day's total, using the meal energy label chosen by updateEnergyLabels.
   */
  private Runnable savedFoodResponse = new Runnable () {
    @Override
    public void run() {
      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(R.layout.add_food_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
     
      TextView headerTitle = (TextView) layout.findViewById(R.id.toast_header);
      headerTitle.setText("Added to " + mealName);
      
      TextView mealTitle = (TextView) layout.findViewById(R.id.toast_meal_detail);
      mealTitle.setText(mealTotal + " " + mMealEnergyLabel);
      
      TextView dayTitle = (TextView) layout.findViewById(R.id.toast_day_detail);
      dayTitle.setText(totalConsumed + " " + mMealEnergyLabel);
      
      TextView dayLabel = (TextView) layout.findViewById(R.id.toast_day_label);
      dayLabel.setText("Entire Day");
      
      TextView mealLabel = (TextView) layout.findViewById(R.id.toast_meal_label);
      mealLabel.setText(mealName);

      Toast toast = new Toast(getApplicationContext());
      toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
      toast.setDuration(Toast.LENGTH_LONG);
      toast.setView(layout);
      toast.show();
    }
  };
	
	/**
	 * Executes when the save is complete
	 */
	private final Runnable saveComplete = new Runnable() {
		public void run() {
		  logger.i("Save Custom Food Complete");
		  // Setting stopTimeout first stops the watchdog thread's wait and keeps the runTimeout it
		  // then posts from reporting a timeout.
		  stopTimeout = true;
		  removeListeners();
		  if (dialog != null) {
			  if (dialog.isShowing()) {
				  dismissDialog(DIALOG_SAVING);
			  }
		  }
		  
		  // Three outcomes: an add-to-meal save closes with RESULT_OK only when finishAdd put the
		  // food into the meal, and after a duplicate the screen stays open with the form intact;
		  // an edit closes with RESULT_OK; a new food clears the form and returns with the
		  // noMealSelected extra.
		  if (isAddToMeal) {
		    if (foodAddedStatus) {
          // Totals are shown before finishing; the toast is posted to the handler, so it runs
          // after this runnable returns.
          displayUpdatedMealInfo(date, mealCode);
          setResult(RESULT_OK);
          finish();		      
		    }
		  } else if (isEdit) {
        Toast.makeText(context, "Your food has been saved.", Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
      } else {
  		  Toast.makeText(context, "Your food has been saved.", Toast.LENGTH_SHORT).show();
  		  resetValues();

  		  // return control back to invoking activity, with noMealSelected set to true
  		  final Intent data = new Intent();
  		  data.putExtra("noMealSelected", true);
  		  setResult(RESULT_OK, data);
  		  finish();			  
      }
		}
	};	
	
	/**
	 * Executes when the save fails
	 */
	private final Runnable saveError = new Runnable() {
		public void run() {
		  // Ends the watchdog wait and unregisters this activity as a meal listener before telling
		  // the user.
		  stopTimeout = true;
		  removeListeners();
		  if (dialog != null) {
			  if (dialog.isShowing()) {
				  dismissDialog(DIALOG_SAVING);
			  }
		  }

		  // The form is left as entered so the user can correct it and save again.
		  Toast toast = Toast.makeText(context, R.string.error_food_save, Toast.LENGTH_LONG);
		  toast.setGravity(Gravity.CENTER, 0, 0);
		  toast.show();
		}
	};
	
	/**
	 * Executes if a duplicate food name error occurs
	 */
	private final Runnable duplicateNameError = new Runnable() {
		// Runs when the server reports a duplicate food name, and also when a successful reply
		// carries no food.
		public void run() {
			stopTimeout = true;
			removeListeners();
			if (dialog != null) {
				if (dialog.isShowing()) {
					dismissDialog(DIALOG_SAVING);
				}
			}

			Toast toast = Toast.makeText(context, R.string.error_food_save_duplicate_name, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	};	
	
  /**
   * Reads the launch extras and starts both background loads before the views exist. The loading
   * dialog stays up until initIfReady sees all three gates, and onCreateFinished is set only at
   * the end, so onDataReady never runs before the views below have been found.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Breakfast is the default meal until a mealCode extra overrides it.
	setMealCode(MealCode.BREAKFAST);
	
	httpManager = DisplayApplication.getSingleton().getHttpManager();

	Intent i = getIntent();

	if(i != null) {
	  mode = i.getIntExtra("action_type", ADD);
	  foodId = i.getLongExtra("foodId", 0);
	  
	  date = i.getStringExtra("date");
	  // Without a date extra the food is logged to today.
	  if (date == null) {
	    date = DateUtils.getToday();
	  }
	  String code =  i.getStringExtra("mealCode");
	  if (code != null) {
	    setMealCode(MealCode.fromCode(code));
	  }
	}
	
	showDialog(DIALOG_LOADING);
	
	// Only edit and delete need an existing food; for add, the food gate is opened at once.
	if (customFoodExpected()) {
	  loadCustomFood(true);
	} else {
	  customFoodsLoaded.set(true);
	}
	
	loadMeasures();

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    setContentView(R.layout.custom_food_layout);

    preferencesDAO = new PreferencesDAO(getSharedPreferences("prefs", Context.MODE_PRIVATE));
    
  	foodName = (EditText) findViewById(R.id.edit_food_name);
  	servingSize = (EditText) findViewById(R.id.serving_size_value);
  	// Serving size starts at 1 and is limited to four characters; the energy and nutrient fields
  	// are limited to six.
  	servingSize.setText("1");
  	InputFilter[] FilterArray = new InputFilter[1];
  	FilterArray[0] = new InputFilter.LengthFilter(4);
  	servingSize.setFilters(FilterArray);
  	
  	InputFilter[] sixFilterArray = new InputFilter[1];
  	sixFilterArray[0] = new InputFilter.LengthFilter(6);
   	grams = (EditText) findViewById(R.id.serving_size_grams);
  	energy = (EditText) findViewById(R.id.energy_value);
    energy.setFilters(sixFilterArray);
  	totalFat = (EditText) findViewById(R.id.total_fat_value);
    totalFat.setFilters(sixFilterArray);
    // tcl limits the text after the decimal point in the gram and milligram fields; energy and
    // calcium are not given it.
    totalFat.addTextChangedListener(tcl);
  	saturatedFat = (EditText) findViewById(R.id.saturated_fat_value);
    saturatedFat.setFilters(sixFilterArray);
    saturatedFat.addTextChangedListener(tcl);
  	cholesterol = (EditText) findViewById(R.id.cholesterol_value);
    cholesterol.setFilters(sixFilterArray);
    cholesterol.addTextChangedListener(tcl);
  	sodium = (EditText) findViewById(R.id.sodium_value);
    sodium.setFilters(sixFilterArray);
    sodium.addTextChangedListener(tcl);
  	potassium = (EditText) findViewById(R.id.potassium_value);
    potassium.setFilters(sixFilterArray);
    potassium.addTextChangedListener(tcl);
  	carbs = (EditText) findViewById(R.id.carbohydrate_value);
    carbs.setFilters(sixFilterArray);
    carbs.addTextChangedListener(tcl);
  	fiber = (EditText) findViewById(R.id.fiber_value);
    fiber.setFilters(sixFilterArray);
    fiber.addTextChangedListener(tcl);
  	sugar = (EditText) findViewById(R.id.sugar_value);
    sugar.setFilters(sixFilterArray);
    sugar.addTextChangedListener(tcl);
  	protein = (EditText) findViewById(R.id.protein_value);
    protein.setFilters(sixFilterArray);
    protein.addTextChangedListener(tcl);
  	calcium = (EditText) findViewById(R.id.calcium_value);
    calcium.setFilters(sixFilterArray);
  	gramLayout = findViewById(R.id.serving_grams_layout);
  	addToMeal = (CheckBox) findViewById(R.id.add_to_meal_box);
  	addButton = (Button) findViewById(R.id.add_food_button);
   	deleteButton = (Button) findViewById(R.id.delete_food_button);
    dateView = ((TextView) findViewById(R.id.log_foods_date));
    dateView.setText(DateUtils.format(this, date));
    
    updateEnergyLabels();

  	mealSpinner = (Spinner) findViewById(R.id.add_to_meals);
  	MealAdapter adapter = new MealAdapter(context, MealCode.values());
  	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	mealSpinner.setAdapter(adapter);
  	
	// The position is taken from mealOrder, not from the adapter, so the spinner opens on the meal
	// passed in the intent.
	int index = 0;
	for (String strCode : mealOrder) {
		if (strCode.equals(mealCode.getCode())) {
			mealSpinner.setSelection(index);
		}
		index++;
	}
  	
	// Each meal pick updates mealCode, which saveCustomFood uses to fetch the meal the food is
	// added to.
	mealSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
	  public void onItemSelected(AdapterView<?> parent,
        View view, int position, long id) {
		  @SuppressWarnings("unchecked")
	    MealAdapter adapter = (MealAdapter)parent.getAdapter();
        MealCode mealCode = adapter.getItem(position);
        setMealCode(mealCode);
      }
      public void onNothingSelected(AdapterView<?> parent) {
      }	
    });
	
	measureSpinner = (Spinner) findViewById(R.id.cstm_food_measures);
	measureSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent,
		    View view, int position, long id) {
			@SuppressWarnings("unchecked")
		  MeasureAdapter adapter = (MeasureAdapter)parent.getAdapter();
		  Measure measure = (Measure) adapter.getItem(position);
		  // A weight of -1 means the measure has no fixed gram weight, so the grams field is shown
		  // and validateFields requires it.
		  if (measure.getWeight() == -1) {
			    isGramsRequired = true;
		    	gramLayout.setVisibility(LinearLayout.VISIBLE);
		  } else {
			    isGramsRequired = false;
		    	gramLayout.setVisibility(LinearLayout.GONE);
		  }
		  setMeasure(measure);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}	
	});
	quickSave = findViewById(R.id.quick_save);
	quickSave.setOnClickListener(new OnClickListener() {
	  public void onClick(View arg0) {
		// Saving needs a connection; when offline this only shows a toast, and the delete button
		// below does the same.
		if (isConnected()) {
			saveCustomFood();
		} else {
			Toast.makeText(context, "You must have an Internet connection to save foods.", Toast.LENGTH_SHORT).show();
		}
	  }
	});
    addButton.setOnClickListener(new OnClickListener() {
	  public void onClick(View arg0) {
		if (isConnected()) {
			saveCustomFood();
		} else {
			Toast.makeText(context, "You must have an Internet connection to save foods.", Toast.LENGTH_SHORT).show();
		}
	  }
	});
    deleteButton.setOnClickListener(new OnClickListener() {
	  public void onClick(View arg0) {
		if (isConnected()) {
			 new AlertDialog.Builder(context)
				.setMessage("Are you sure you want to delete this food?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The screen finishes right after completeDelete returns, without waiting for
					// any further result.
					completeDelete();
					finish();
				}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// User cancelled the dialog
				  }
				})
				.show();
		} else {
		  Toast.makeText(context, "You must have an Internet connection to save foods.", Toast.LENGTH_SHORT).show();
		}
	  }
	});
		
	onCreateFinished.set(true);
	initIfReady();
  }

  /**
   * Looks the food up in NutritionManager's cache. If it is missing and allowLoad is true, it asks
   * for a reload and retries once from the change listener; otherwise it opens the food gate, and
   * a food that is still missing is dealt with in onDataReady.
   */
  private void loadCustomFood(boolean allowLoad) {
	logger.d("Attempting to load custom food with id " + foodId);
	food = NutritionManager.getInstance().getCustomFood(foodId);
	if (food == null && allowLoad) {
	  logger.d("Food not found, but loading is enabled... trying to load it.");
	  // One-shot listener: it unregisters itself on the first change, then retries on the UI
	  // thread with loading disabled, so at most one reload is started from here.
	  NutritionManager.getInstance().addCustomFoodListener(new CustomFoodChangeListener() {
		  public void onChange() {
		  NutritionManager.getInstance().removeCustomFoodListener(this);
		  runOnUiThread(handleCustomFoodsLoaded);
	  }
	});
      NutritionManager.getInstance().initCustomFoods(true);
	} else {
	  customFoodsLoaded.set(true);
	  initIfReady();
	}
  }
  
  /**
   * Requests the measure list from the server. Both outcomes go through updateMeasures, so the
   * measures gate always opens; a failure leaves measures null, which onDataReady turns into the
   * load-failure dialog.
   */
  private void loadMeasures() {
	  DataCallback<MeasureListResponse> dataHandler = new DataCallback<MeasureListResponse>() {
		  public void onCommandError(String name, DataLoadException error) {
			  logger.w("Failed to load measures.");    					
			  runOnUiThread(updateMeasures);			    		
		  }
		  public void onCommandSuccess(String name, MeasureListResponse data) {
			  // A reply with no data leaves measures null, the same as a failure.
			  measures = data != null ? data.getMeasures() : null;
			  runOnUiThread(updateMeasures);
	      }
	  };
	  MeasureListCommand command = new MeasureListCommand();
	  command.setReceiver(dataHandler);
	  httpManager.submit(command);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The portrait lock set in onCreate and onResume is released while paused.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
    try {
      // Read on every resume, so the labels follow the current preference; if the cache cannot be
      // read, the previous setting is kept, which is calories at first.
      energyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
      logger.d("Is energy in joules: " + energyInJoules);
    } catch (DataLoadException e) {
      logger.e(e, "data load exception");
    }
    updateEnergyLabels();
  }

  /**
   * Attempts to save a custom food, prompting the user if a field is invalid.
   */
  private void saveCustomFood() {
    // Validation runs first and may write "0.0" into blank nutrient fields; only a valid form goes
    // on to build and send the food.
    FieldValidation fv = validateFields();
    if (fv.isValid()) {
      
      // Resets the per-save flags so a retry after an error or timeout starts fresh; the meal
      // listener is registered before the request is sent.
      isSavingMeal = false;
      stopTimeout = false;
      isAddToMeal = addToMeal.isChecked();
      if (isAddToMeal) {
        addMealListener();
        // If this is null, finishAdd does nothing until onMealLoaded supplies the meal.
        addMeal = NutritionManager.getInstance().getMeal(date, mealCode);
      }
      
      // A new food gets id -1; in edit mode the loaded food is changed in place and keeps its id.
      if (!isEdit) {
        food = new Food();
        food.setId(-1L);
      }
      
      if (measure == null) {
        Toast toast = Toast.makeText(context, "Please select a measure.", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      } else {      
        // The serving is stored as a quantity plus one measure whose weight is the grams per
        // single measure unit, so amounts can be rebuilt later as apg times weight times quantity.
        food.setDefaultMeasureCode(measure.getCode()); 
        float qty = Float.parseFloat(servingSize.getText().toString());
        food.setDefaultQuantity(qty);
        food.setQuantity(qty);
        food.setCode("");
        food.setSource("USER");
        food.setMeasureCode(measure.getCode());
        Measure dMeasure = new Measure();
        dMeasure.setCode(measure.getCode());
        dMeasure.setWeight(calculateMeasureWeight());
        food.addMeasure(dMeasure);
        food.setNutrients(buildNutrientList());
        food.setCommon(false);
        food.setCustom(true);
        food.setGeneric(false);
        String strFoodName = foodName.getText().toString();
        food.setName(strFoodName); 
        
        saveFood(food);

        // The watchdog starts after the request is submitted, and the saving dialog covers the
        // form until an outcome runnable or runTimeout dismisses it.
        startTimer();
      
        showDialog(DIALOG_SAVING);
      }
    } else {
      Toast toast = Toast.makeText(context, fv.getMessage(), Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
      
    }
   
  }
  
  /**
   * Picks joule or calorie strings for the two on-screen energy labels and for the food and meal
   * labels used in toasts; a label view that is not found is skipped.
   */
  private void updateEnergyLabels() {
    // Set energy total label
    int energyLabelResourceId = 0;
    if (energyInJoules) {
      energyLabelResourceId = R.string.energy_label_joules;
    } else {
      energyLabelResourceId = R.string.energy_label_calories;
    }
    
    TextView energyLabelTextView = (TextView)findViewById(R.id.energy_label);
    if (energyLabelTextView != null) {
      energyLabelTextView.setText(energyLabelResourceId);
    }
    
    // Set measure label
    int energyMeasureLabelResourceId = 0;
    if (energyInJoules) {
      energyMeasureLabelResourceId = R.string.energy_measure_label_joules;
    } else {
      energyMeasureLabelResourceId = R.string.energy_measure_label_calories;
    }
    
    TextView energyMeasureLabelTextView = (TextView)findViewById(R.id.energy_measure_label);
    if (energyMeasureLabelTextView != null) {
      energyMeasureLabelTextView.setText(energyMeasureLabelResourceId);
    }
    
    Resources resources = getResources();
    mFoodEnergyLabel = energyInJoules ? resources.getString(R.string.energy_label_food_joules) : resources.getString(R.string.energy_label_food_calories);
    mMealEnergyLabel = energyInJoules ? resources.getString(R.string.energy_label_meal_joules) : resources.getString(R.string.energy_label_meal_calories);
  }
  
  /**
   * Replaces the measure spinner adapter only when a list arrived, then opens the measures gate in
   * every case.
   */
  void updateMeasures(List<Measure> measures) {
  	  if (measures != null) {
  		MeasureAdapter adapter = new MeasureAdapter(context, measures.toArray());
	  	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  	measureSpinner.setAdapter(adapter);
  	  }
  	  measuresLoaded.set(true);
  	  initIfReady();
  }
  
  /**
   * Called after each gate is set; whichever of onCreate, the measure load or the custom food load
   * finishes last triggers onDataReady.
   */
  private void initIfReady() {
    if (measuresLoaded.get() && customFoodsLoaded.get() && onCreateFinished.get()) {
      onDataReady();
    }
  }
  
  /**
   * Edit and delete are the only modes that need an existing food.
   */
  private boolean customFoodExpected() {
    return editOrDeleteMode();
  }
  
  /**
   * True only for a loaded food flagged as custom.
   */
  private boolean weHaveCustomFood() {
    if (food != null) {
      if (food.isCustom()) {
        return true;
      }
    }
    return false;
  }
  
  private boolean editOrDeleteMode() {
    if (mode == EDIT || mode == DELETE) {
      return true;
    }
    return false;
  }
  
  /**
   * Falls back to NutritionManager's current food when the custom food lookup found nothing. It
   * then shows the load-failure dialog if no measures arrived, or if an edit or delete has no
   * custom food; otherwise edit and delete modes prefill the form, and add mode keeps the blank
   * form.
   */
  private void onDataReady() {
    dismissDialog(DIALOG_LOADING);
    
    if (customFoodExpected() && food == null) {
      if (NutritionManager.getInstance().getFood() != null) {
        food = NutritionManager.getInstance().getFood();
      }
    }
    
    if (measures != null && !measures.isEmpty()) {
      if (customFoodExpected() && !weHaveCustomFood()) {
        logger.d("Unable to load for edit or delete - showing data load failure dialog.");
        showDialog(DIALOG_DATA_LOAD_FAILED);
      } else if (editOrDeleteMode()) {
        setupForEditDeleteMode();
      }
    } else {
      logger.d("Unable to load measures - showing data load failure dialog.");
      showDialog(DIALOG_DATA_LOAD_FAILED);
    }
  }
  
  /**
   * Turns the add form into an edit form: saves reuse the loaded food, the delete button is shown
   * and the fields are filled from the food.
   */
  private void setupForEditDeleteMode() {
    if (weHaveCustomFood()) {
      isEdit = true;
      deleteButton.setVisibility(View.VISIBLE);
      addButton.setText("Update Food");
      populateFood(food);
    } else {
      Toast.makeText(context, food.getName() + " is not a custom food and cannot be edited.", Toast.LENGTH_LONG).show();
    }
  }
  
  private void completeDelete() {
	NutritionManager.getInstance().deleteFood(food);
	Toast.makeText(context, "Your custom food has been deleted.", Toast.LENGTH_LONG).show();
  }

  /**
   * Fills the form from a saved food by reversing the per-gram storage that createNutrient
   * applies, then selects the food's default measure in the spinner.
   */
  private void populateFood(Food food) {
    if (food == null) {
  	  Toast.makeText(context, "Your custom food could not be loaded", Toast.LENGTH_LONG).show();
    } else { 
      // Float.toString gives text such as "123.0"; when there are three integer digits it is cut
      // to "123" to fit the four-character serving field, while "2.5" or "12.0" are kept as they
      // are.
      float dQty = food.getDefaultQuantity();
      String strQty = Float.toString(dQty);
      int decPlace = strQty.indexOf(".");
      if (decPlace == 3) {
        strQty = strQty.substring(0, 3);
      }

      servingSize.setText(strQty);
      foodName.setText(food.getName());
      String defMeasureCode = food.getDefaultMeasureCode();
      List<Measure> foodMeasures = food.getMeasures();

      float measureWeight = 0.0f;
      if (foodMeasures != null) {
    	// The weight stored for the default measure is the grams per measure unit; if several
    	// measures share that code, the last one wins.
    	for (Measure m : foodMeasures) {
    	  if (defMeasureCode.equalsIgnoreCase(m.getCode())) {
    		measureWeight = m.getWeight();
    	  }
    	}
      }
      
	  double value = 0.0;  	
      List<Nutrient> nuts = food.getNutrients();
      if (nuts != null) {
        for (Nutrient n : nuts) {
        	// Each stored per-gram value is scaled back to the serving the user entered; see
        	// getNutrientDisplay.
        	value = getNutrientDisplay(n, dQty, measureWeight);
          
          if (Nutrient.CALCIUM.equals(n.getCode())) {
            calcium.setText(Double.toString(value));
          } else if (Nutrient.FAT.equals(n.getCode())) {
            totalFat.setText(Double.toString(value));
          } else if (Nutrient.SATURATED_FAT.equals(n.getCode())) {
            saturatedFat.setText(Double.toString(value));
		  } else if (Nutrient.CHOLESTEROL.equals(n.getCode())) {
            cholesterol.setText(Double.toString(value));
          } else if (Nutrient.SODIUM.equals(n.getCode())) {
            sodium.setText(Double.toString(value));
          } else if (Nutrient.POTASSIUM.equals(n.getCode())) {
            potassium.setText(Double.toString(value));
		  } else if (Nutrient.CARBOHYDRATE.equals(n.getCode())) {
			carbs.setText(Double.toString(value));
          } else if (Nutrient.FIBER.equals(n.getCode())) {
            fiber.setText(Double.toString(value));
		  } else if (Nutrient.SUGAR.equals(n.getCode())) {
		    sugar.setText(Double.toString(value));
		  } else if (Nutrient.PROTEIN.equals(n.getCode())) {
            protein.setText(Double.toString(value));
	      } else if (Nutrient.ENERGY.equals(n.getCode())) {
            // Energy already comes back from getNutrientDisplay as a whole number, so it is shown
            // without a decimal part.
            Integer iEnergy = ((int) value);
		    energy.setText(iEnergy.toString());
          }
        }
      }
      int mCount = 0;
      if (measures != null) {
    	// The spinner position is found by matching codes in measures, the same list that backs
    	// the spinner's adapter.
    	for (Measure ms : measures) {
    	  if (ms.getCode().equalsIgnoreCase(defMeasureCode)) { 
    		measureSpinner.setSelection(mCount);
    		
    			// The grams field is filled only for a measure with no fixed weight; the
    			// whole-serving weight, the saved per-measure weight times the serving size, is shown here.
    			if (ms.getWeight() == -1) {
    		    	gramLayout.setVisibility(LinearLayout.VISIBLE);
    		    	// Example: a stored weight of 75 g per unit with serving size 2 shows 150.0 in
    		    	// the grams field.
    		    	grams.setText(Float.toString(measureWeight * dQty));
    			} else {
    		    	gramLayout.setVisibility(LinearLayout.GONE);
    		    	grams.setText("");
    			}

    		  setMeasure(ms);

			break;    		  
    		  
    	  }
    	  mCount++;
    	}
      }
    }
  }
  
  private void addMealListener() {
    NutritionManager.getInstance().addMealListener(this);
  }
  
  public void removeListeners() {
    NutritionManager.getInstance().removeMealListener(this);
  }

  /**
   * Returns grams per single unit of the chosen measure: either the fixed measure weight or, for a
   * -1 measure, the entered grams divided by the serving size, so 150 g over a serving size of 2
   * gives 75. It relies on validateFields having accepted both fields.
   */
  private float calculateMeasureWeight() {
    float f;
    if(measure.getWeight() == -1) {
      float f_grams = Float.parseFloat(grams.getText().toString());
      float f_size = Float.parseFloat(servingSize.getText().toString());
      f = f_grams / f_size;
    } else {
      f = measure.getWeight();
    }
    return f;
  }
  
  /**
   * Returns defaultValue when the text is not a number, blank text included.
   */
  private float safeParse(EditText editText, float defaultValue) {
    try {
      return Float.parseFloat(editText.getText().toString()); 
    } catch ( NumberFormatException e) {      
    }
    return defaultValue;
  }
  
  /**
   * Provide a list of 11 nutrients from the entered values.
   */
  private List<Nutrient> buildNutrientList() {
    // Each entry goes through createNutrient, which divides the entered amount by the serving's
    // total weight; the unit code given here is stored with each value.
    List<Nutrient> nutrients = new ArrayList<Nutrient>();

    String cals = energy.getText().toString();
    if (energyInJoules) {
      // The server keeps energy in kilocalories.
      cals = Double.toString(Double.parseDouble(cals) / UserUtil.JOULES_PER_CALORIE);
    }
    Nutrient nCals = createNutrient(Nutrient.ENERGY, "KILOCALORIE", cals);
    nutrients.add(nCals);

    String totalFat = this.totalFat.getText().toString();
    Nutrient nFat = createNutrient(Nutrient.FAT, "GRAM", totalFat);
    nutrients.add(nFat);

    String satFat = saturatedFat.getText().toString();
    Nutrient nSaturated = createNutrient(Nutrient.SATURATED_FAT, "GRAM", satFat);
    nutrients.add(nSaturated);

    String cholesterol = this.cholesterol.getText().toString();
    Nutrient nCholesterol = createNutrient(Nutrient.CHOLESTEROL, "MG", cholesterol);
    nutrients.add(nCholesterol);

    String sodium = this.sodium.getText().toString();
    Nutrient nSodium = createNutrient(Nutrient.SODIUM, "MG", sodium);
    nutrients.add(nSodium);

    String potassium = this.potassium.getText().toString();
    Nutrient nPotassium = createNutrient(Nutrient.POTASSIUM, "MG", potassium);
    nutrients.add(nPotassium);

    String carbs = this.carbs.getText().toString(); 
    Nutrient nCarbs = createNutrient(Nutrient.CARBOHYDRATE, "GRAM", carbs);
    nutrients.add(nCarbs);

    String fiber = this.fiber.getText().toString(); 
    Nutrient nFiber = createNutrient(Nutrient.FIBER, "GRAM", fiber);
    nutrients.add(nFiber);

    String sugar = this.sugar.getText().toString(); 
    Nutrient nSugars = createNutrient(Nutrient.SUGAR, "GRAM", sugar);
    nutrients.add(nSugars);

    String protein = this.protein.getText().toString();
    Nutrient nProtein = createNutrient(Nutrient.PROTEIN, "GRAM", protein);
    nutrients.add(nProtein);

    String calcium = this.calcium.getText().toString();
    Nutrient nCalcium = createNutrient(Nutrient.CALCIUM, "PCT", calcium);
    nutrients.add(nCalcium);

    return nutrients;
  }
  
  /**
   * Reverses createNutrient: apg times grams per measure times quantity gives the amount in the
   * whole serving. With apg 0.1, weight 50 and quantity 2, fat shows as 10.0; values other than
   * energy are rounded to one decimal place.
   */
  private double getNutrientDisplay(Nutrient nut, float qty, float mWeight) {
	  
	  double value; 
	  if (nut == null) {
		  value = 0.0;
	  } else {
		  String code = nut.getCode();
		  float apg = nut.getApg();

		  float num = apg * mWeight * qty;

		  if (Nutrient.ENERGY.equals(code)) {
			  // Energy is shown in the user's unit, rounded to a whole number without a decimal part.
			  value = Math.round(energyInJoules ? UserUtil.caloriesToJoules(num) : num);
		  } else {
			  value = Math.round(num * (Math.pow(10, 1))) / (Math.pow(10, 1));

			  // Calcium was stored as ten times the entered percent, so dividing by 10 gives the
			  // percent back; 150.0 becomes 15.0.
			  if (Nutrient.CALCIUM.equals(code)) {
				  value = value / 10;
			  }
		  }		  
	  }	  

	return value;
}
  
  /**
   * Stores the amount per gram: the entered value divided by serving size times grams per measure.
   * Fat of 10 with serving size 2 and a 50 g measure gives 10 / 100 = 0.1. The text must parse;
   * validateFields ensures this by filling blank nutrient fields with "0.0".
   */
  private Nutrient createNutrient(String code, String mCode, String nutValue) {
	Nutrient nut = new Nutrient();
  	nut.setCode(code);
  	nut.setmCode(mCode);
  	float dWeight = calculateMeasureWeight();
  	float f_nutValue;
  	if (Nutrient.CALCIUM.equals(nut.getCode())) {
  		f_nutValue = convertPercentToValue(nutValue);
  	} else {
  		f_nutValue = Float.parseFloat(nutValue);
  	}
  	float foodWeight = (Float.parseFloat(servingSize.getText().toString()) * dWeight);
  	float apg = f_nutValue / foodWeight;
  	nut.setApg(apg);
	return nut;  
  }
  
  /**
   * Calcium percent is stored as ten times the percent, rounded to a whole number; 15 becomes 150
   * and 12.34 becomes 123.
   */
  private float convertPercentToValue(String nutValue) {
	return (Math.round(Float.parseFloat(nutValue) * 10));
}

/**
   * Check that all entered fields are valid.
   */
  private FieldValidation validateFields() {
	  
	// Checks the fields in a fixed order and stops at the first failure, so the message names the
	// first bad field. Blank nutrient fields are filled with "0.0" in the form itself along the
	// way. The two cross-field checks at the end both run, and when both fail the carbohydrate
	// message replaces the fat one.
	String strEnergy = "Calories";
	  
	if (energyInJoules) {
		strEnergy = "Joules";
	}
	  
    FieldValidation fv = new FieldValidation();
    fv.setMessage("success");
    fv.setValid(true);
    if (foodName.getText().toString().trim().equals("")) {
      fv.setValid(false);
      fv.setMessage("Please enter a food name.");
    } else if (servingSize.getText().toString().trim().equals("")) {
      fv.setValid(false);
      fv.setMessage("Please enter a serving size.");
    } else {
    	// A serving size that does not parse stays 0 and is reported as out of range; a valid
    	// value lies strictly between 0 and 999.
    	float srvSize = 0;
    	try {
  			srvSize = Float.parseFloat(servingSize.getText().toString());
    	} catch(NumberFormatException e) {
    		
    	}
        if (srvSize <= 0 || srvSize >= 999) {
          fv.setValid(false);
          fv.setMessage("Serving Size must be greater than 0 and less than 999");
        } else {
        	// Checked only for a -1 measure: grams must be above 0 and at most 999, and a failure
        	// returns at once, so no later field is checked.
        	if (isGramsRequired) {
        		float gramValue = safeParse(grams, 0F);
        		if (gramValue <= 0 || gramValue > 999) {
        			fv.setValid(false);
        	        fv.setMessage("Food weight must be greater than 0 and less than 1000 g or mL");
        	        return fv;
        		}
        	}
          if (energy.getText().toString().trim().equals("")) {
            fv.setValid(false);
            fv.setMessage("Please enter a " + strEnergy + " total.");
          } else {
            // Energy may be from 0 to 9999.8 inclusive, in whichever unit the user enters it.
            float energy = Float.parseFloat(this.energy.getText().toString());
            if (energy < 0 || energy > 9999.8F) {
              fv.setValid(false);
              fv.setMessage(strEnergy + " total must be between 0 and 10000");
            } else {
              if (totalFat.getText().toString().trim().equals("")) {
                totalFat.setText("0.0");
            	String tf = totalFat.getText().toString();
                logger.w("Fat: " + tf);
              }
              // Each nutrient from here on is handled the same way: a blank field becomes "0.0",
              // then validateRange decides.
              if (!validateRange(totalFat.getText().toString())) {
                fv.setValid(false);
                fv.setMessage("Value of Total Fat must be 0 or greater and less than 9999.9");
              } else {
                if (saturatedFat.getText().toString().equals("")) {
                  saturatedFat.setText("0.0");
                }
                if (!validateRange(saturatedFat.getText().toString())) {
                  fv.setValid(false);
                  fv.setMessage("Value of Saturated Fat must be 0 or greater and less than 9999.9");
                } else {
                  if (cholesterol.getText().toString().equals("")) {
                    cholesterol.setText("0.0");
                  }
                  if (!validateRange(cholesterol.getText().toString())) {
                    fv.setValid(false);
                    fv.setMessage("Value of Cholesterol must be 0 or greater and less than 9999.9");
                  } else {
                    if (sodium.getText().toString().equals("")) {
                      sodium.setText("0.0");
                    }
                    if (!validateRange(sodium.getText().toString())) {
                      fv.setValid(false);
                      fv.setMessage("Value of Sodium must be 0 or greater and less than 9999.9");
                    } else {
                      if (potassium.getText().toString().equals("")) {
                        potassium.setText("0.0");
                      }
                      if (!validateRange(potassium.getText().toString())) {
                        fv.setValid(false);
                        fv.setMessage("Value of Potassium must be 0 or greater and less than 9999.9");
                      } else {
                        if (carbs.getText().toString().equals("")) {
                            carbs.setText("0.0");
                          }
                        if (!validateRange(carbs.getText().toString())) {
                          fv.setValid(false);
                          fv.setMessage("Value of Carbohydrates must be 0 or greater and less than 9999.9");
                        } else {
                          if (fiber.getText().toString().equals("")) {
                            fiber.setText("0.0");
                          }
                          if (!validateRange(fiber.getText().toString())) {
                            fv.setValid(false);
                            fv.setMessage("Value of Fiber must be 0 or greater and less than 9999.9");
                          } else {
                            if (protein.getText().toString().equals("")) {
                              protein.setText("0.0");
                            }
                            if (!validateRange(protein.getText().toString())) {
                              fv.setValid(false);
                              fv.setMessage("Value of Protein must be 0 or greater and less than 9999.9");
                            } else {
                              if (sugar.getText().toString().equals("")) {
                                sugar.setText("0.0");
                              }
                              if (!validateRange(sugar.getText().toString())) {
                                fv.setValid(false);
                                fv.setMessage("Value of Sugar must be 0 or greater and less than 9999.9");
                              } else {
					              if (calcium.getText().toString().equals("")) {
						            calcium.setText("0.0");
					              }
					              String calValue = calcium.getText().toString();

				              	  // A calcium value that does not parse stays -1 and fails the
				              	  // range check; unlike the other nutrients, calcium allows up to
				              	  // 1000 inclusive.
				              	  float fCalcium = -1;
				              	  try {
				              		  fCalcium = Float.parseFloat(calValue);
				              	  } catch(NumberFormatException e) {
				              		  
				              	  }
					              
					              if (fCalcium < 0 || fCalcium > 1000) {
					                fv.setValid(false);
					                fv.setMessage("Enter a valid calcium % from 0 to 1000");
					              } else {
					            	  
					            	// These checks run only after every single field has passed.
					            	// For example, fat 5 with saturated fat 6 fails, and carbs 10
					            	// with fiber 6 and sugar 5 fails because 11 is more than 10.
					            	Float f_satFat = Float.parseFloat(saturatedFat.getText().toString());
					            	Float f_fat = Float.parseFloat(totalFat.getText().toString());
					            	if (f_satFat > f_fat) {
					                  fv.setValid(false);
					                  fv.setMessage("Saturated fat cannot be greater than total fat.");
					            	}
					            	
					        		Float f_carbs = Float.parseFloat(carbs.getText().toString());
					        		Float f_fiber = Float.parseFloat(fiber.getText().toString());
					        		Float f_sugar = Float.parseFloat(sugar.getText().toString());
						            if ((f_sugar + f_fiber) > f_carbs) {
							            fv.setValid(false);
							            fv.setMessage("Fiber + Sugar cannot be greater than total Carbohydrates.");
						            }
					            	
					              }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
    }
    return fv;
  }
  
  /**
   * Ensures the value is >= 0 and < 9999.9
   */
  private boolean validateRange(String value) {
    // Accepts any value that parses and lies in the range from 0 up to but not including 9999.9;
    // text that fails to parse is rejected instead of throwing.
    Float f_value;
    try {
      f_value = Float.parseFloat(value);
    } catch(Exception e) {
      return false;
    }
    if (f_value < 0 || f_value >= 9999.9F) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * Set both by the measure spinner listener and by populateFood; saveCustomFood will not save
   * while it is null.
   */
  public void setMeasure(Measure measure) {
    this.measure = measure;
  }
  
  public void setMealCode(MealCode mealCode) {
    this.mealCode = mealCode;
  }
  
  /**
   * Clears the form for another entry after a plain save, restoring serving size 1 and focusing
   * the name; any exception while setting the text is logged and dropped.
   */
  private void resetValues() {
    try {
      foodAddedStatus = false;
      foodName.setText("");
      foodName.requestFocus();
    
      servingSize.setText("1");
    	
      grams.setText("");
    	
      energy.setText("");
    	
      totalFat.setText("");
    	
      saturatedFat.setText("");
    	
      cholesterol.setText("");
    	
      sodium.setText("");
    	
      potassium.setText("");
    	
      carbs.setText("");
    	
      fiber.setText("");
    	
      protein.setText("");
    	
      sugar.setText("");
    	
      calcium.setText("");    
    } catch (Exception e) {
  	  logger.w("Error during reset: " + e);
    }
  }
  
  /**
   * Starts a timer task to handle timeouts
   */
  private void startTimer() {
    // The thread polls the clock until timeout milliseconds pass or stopTimeout is set, then posts
    // runTimeout to the UI handler in both cases; runTimeout's own stopTimeout check decides
    // whether a timeout is reported.
    Thread t = new Thread("saveMealThread") {
  	  long counter = System.currentTimeMillis();
  	  public void run() {
  		  while((System.currentTimeMillis() - counter) < timeout && ! stopTimeout) {
  			  
  		  }
  		  handler.post(runTimeout);
		   }
    };
    t.start();
  }
  
  /**
   * Executes when a timeout occurs
   */
  private void onTimeout() {
    // Unregisters this activity as a meal listener, then tells the user; the form stays filled for
    // another attempt.
    NutritionManager.getInstance().removeMealListener(this);
    Toast.makeText(context, "This operation timed out.", Toast.LENGTH_LONG).show();
  }
  
  /**
   * Creates progress and alert dialogs
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Each case stores the dialog it creates in the dialog field, which the outcome runnables
    // check before dismissing the saving dialog; an unknown id returns whichever dialog was built
    // last.
    switch (id) {
    case DIALOG_SAVING:
      dialog = ProgressDialog.show(this, "", "Saving Food...");
      break;
    case DIALOG_DATA_LOAD_FAILED:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // The load-failure alert cannot be cancelled; its OK button closes the screen, because
      // onDataReady shows it only when the measures or the food to edit are missing.
      builder.setTitle(R.string.title_error_loading_data)
             .setMessage(R.string.message_custom_food_error_loading_data)
             .setCancelable(false)
             .setPositiveButton(R.string.ok,
                 new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            finish();
          }
      });
      dialog = builder.create();
      break;
    case DIALOG_LOADING:
      dialog = ProgressDialog.show(this, "", mode == EDIT ? 
          "Loading food data..." : "Loading form...");
      break;
    default:
      break;
    }
    return dialog;
  }
  
  /**
   * Displays a message showing the daily and meal total
   * of the added meal.
   */
  private void displayUpdatedMealInfo(String date, MealCode mealCode) {
    // Adds up the energy of all meals on the date for the day total and takes the matching meal's
    // energy and title, then posts the toast; if no meal list comes back, nothing is shown.
    List<MetaMeal> metaMeals = NutritionManager.getInstance().getMetaMealList(date, isConnected());
    
    if (metaMeals != null) {
  	 totalConsumed = 0;
  	 for (MetaMeal mMeal: metaMeals) {
  	   if (mMeal.getMealCode().equals(mealCode)) {
  		 mealName = getMealTitle(mealCode.getCode());
  		 mealTotal = mMeal.getEnergy();
  	   }
  	   totalConsumed += mMeal.getEnergy();
  	 }
    	handler.post(savedFoodResponse);
	}
  }
  
 /**
  * Synchronized and guarded by isSavingMeal, so whichever of onFoodUpdate and onMealLoaded calls
  * it, the meal is saved at most once per save attempt. It acts only when both the saved food and
  * the target meal are known.
  */
 private synchronized void finishAdd() {
	if (!isSavingMeal) {
		if (updatedFood != null) {
		  if (isAddToMeal) {
			if (addMeal != null) {
				
				// Save the meal
				isSavingMeal = true;
				// Foods are compared by id. A food already in the meal is not added again: the
				// user gets a toast naming the food and the meal, and saveComplete runs with
				// foodAddedStatus false, so the screen stays open.
				boolean duplicateFood = false;
				List<Food> foods = addMeal.getFoods();
				// Make sure food doesn't already exist in the meal
				for (Food f : foods) {
					if (f.getId().equals(updatedFood.getId())) {
						duplicateFood = true;
						break;
					}
				}
				
				if (duplicateFood) {
					handler.post(new DuplicateFoodAlerter(updatedFood.getName(),MealUtils.getMealName(addMeal.getMealCode())));
					foodAddedStatus = false;
					runOnUiThread(saveComplete);
					return;
				}
				
				// After saveMeal, the next onMealLoaded sees isSavingMeal and runs saveComplete.
				foodAddedStatus = true;
				addMeal.setSource(MealSource.USER_ENTRY.getCode());
				addMeal.addFood(updatedFood);
				NutritionManager.getInstance().saveMeal(addMeal);
			}
		  }
		}
	}
 }
  
  /* MealListener implementation */
 
  public void onFoodUpdate(Food food) {
	// Receives the food the server saved. For an add-to-meal save whose meal is not saved yet,
	// finishAdd tries to add the food; in every other case the save is treated as finished.
	updatedFood = food;
	
	
	if (isAddToMeal && !isSavingMeal) {
		logger.w("Food Available calling saveComplete");
	  finishAdd();
	} else {
	  logger.w("Food calling saveComplete");
	  runOnUiThread(saveComplete);
	}
  }
  
  public void onFoodError(boolean isDuplicateName) {
	// A duplicate name gets its own message; any other failure shows the generic save error.
	if (isDuplicateName) {
	  runOnUiThread(duplicateNameError);
	} else {
	  runOnUiThread(saveError);
	}
  }
  
  @Override
  public void onMealLoaded(Meal meal, boolean isUpdate) {
    // Ignored unless the save adds to a meal. Before the meal save, this supplies the meal that
    // finishAdd needs; after it, the callback is taken as confirmation that the meal was saved.
    if (isAddToMeal) {
      if (isSavingMeal) {
        logger.w("Meal Updated calling saveComplete");
        runOnUiThread(saveComplete);
      } else {
        addMeal = meal;
        finishAdd();
      }
    } 
  }

  /**
   * These errors get no handling of their own, so such a save can end through the watchdog timeout
   * instead.
   */
  @Override
  public void onMealLoadError(String date, MealCode mealCode) {
  }
 
  @Override
  public void onMealSaveError(Meal meal, Meal previous) {
  }
    
  /**
   * This listens for the result of a save food request.
   */
  private class SavedFoodReceiver implements DataCallback<FoodResponse> {
    /**
     * A failure counts as a duplicate name only when the server's response code equals
     * DUPLICATE_FOOD_NAME.
     */
    public void onCommandError(String name, DataLoadException error) {
  	  logger.w("Food Saved Command Error");
  	  boolean isDuplicateName = error.getResponseCode() == ApiResponseCodes.DUPLICATE_FOOD_NAME.getCode();
  	  onFoodError(isDuplicateName);
    }
    public void onCommandSuccess(String name, FoodResponse commandResponse) {
      // A success reply without a food is reported like a duplicate-name error.
      Food food =  commandResponse.getFood();
      if(food != null) {
        // The custom food list is reloaded and ACTION_CUSTOM_FOOD_MODIFIED is broadcast only after
        // onFoodUpdate has handed the food on.
        onFoodUpdate(food);
        // Reload the custom foods
        NutritionManager.getInstance().initCustomFoods(true);
        // Notify activities that a custom food has been created
        Intent intent = new Intent(ACTION_CUSTOM_FOOD_MODIFIED);
        sendBroadcast(intent);
	  } else {
	    onFoodError(true);
	  }
    }  
  }
  
  /*
  * This commands saves a food on the server
  */
  private void saveFood(Food food) {
	 // Sends the food to the server; the result reaches SavedFoodReceiver, whose callbacks pass
	 // the outcome to the UI thread.
	 SaveFoodCommand command = new SaveFoodCommand(food);
	 command.setReceiver(new SavedFoodReceiver());
	 httpManager.submit(command);
	 
  }
  
	  /**
	   * Returns the name of the meal based on the specified meal code
	   */
	private String getMealTitle(String mealCode) {
	    // Maps short meal codes to titles for the added-to-meal toast; an unknown code gives an
	    // empty string.
	    if ("B".equals(mealCode)) {
	      return "Breakfast";
	    } else if ("L".equals(mealCode)) {
	      return "Lunch";
	    } else if ("S1".equals(mealCode)) {
	      return "AM Snack";
	    } else if ("S2".equals(mealCode)) {
	      return "PM Snack";
	    } else if ("S3".equals(mealCode)) {
	      return "Late Snack";
	    } else if ("D".equals(mealCode)) {
	      return "Dinner";
	    } else if ("S".equals(mealCode)) {
	      return "Snack";
	    } else {
	      return "";
	    }
	  }  
  
	/**
	 * Builds its message when constructed inside finishAdd and shows it only when run on the
	 * handler. If the meal name resource cannot be read or the food name is empty, a generic
	 * duplicate-food message replaces the formatted one.
	 */
	private final class DuplicateFoodAlerter implements Runnable {
		
		private String message;
		
	    DuplicateFoodAlerter(String foodName, int mealNameResourceId) {
	    	formatMessage(foodName, mealNameResourceId);
	    }

	    @SuppressLint("StringFormatMatches")
		private void formatMessage(String foodName, int mealNameResourceId) {
	    	String mealName = null;
	    	try {
	    		mealName = getResources().getString(mealNameResourceId);
	    	} catch (Exception e) {
	    		
	    	}
	    	if (mealName == null || foodName == null || foodName.length() <= 0) {
	    		message = getResources().getString(R.string.error_meal_save_duplicate_food_generic);
	    	} else {
	    		message = String.format(getResources().getString(R.string.error_meal_save_duplicate_food), foodName, mealName);
	    	}
	    }
	    
		public void run() {
		  Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		  toast.setGravity(Gravity.CENTER, 0, 0);
		  toast.show();
		}
	}
	
	/*
	 * Trims the text after the decimal point to a single digit
	 */
	
	TextWatcher tcl = new TextWatcher() {

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    @Override
		    public void afterTextChanged(Editable s) {
		        // Keeps only the last character after the decimal point: "12.345" loses "34" and
		        // becomes "12.5". When typing one digit at a time, a second decimal digit replaces
		        // the first, so typing 3 after "1.2" gives "1.3". The re-entrant call on the
		        // shortened text finds nothing left to remove.
		        try{
		            String val = s.toString();
		            int strLength = val.length();
		            int decimalPlace = val.indexOf(".");
		            if(decimalPlace!=-1){
		                int stRemove = decimalPlace + 1;
		                int enRemove = strLength - 1;
		                s.delete(stRemove, enRemove);
		            }
		        }catch(Exception e){logger.w(e, "TextFormatting exception: " + e.getMessage());}
		    }
	};
/*
 * 
 * Simple adapter items for measures and create
 * meal dropdown.
 * 
 */
	private class MealAdapter extends ArrayAdapter<MealCode> {
		/**
		 * Builds its own rows so each shows the meal name from MealUtils; the row layout's root
		 * must be a TextView, because the row view is cast to one directly.
		 */
		int resourceId = android.R.layout.simple_spinner_item;
		int dropDownResourceId = resourceId;
		LayoutInflater mInflater;
		
		public MealAdapter(Context context, MealCode[] objects) {
			super(context, android.R.layout.simple_spinner_item, objects);
			 mInflater = (LayoutInflater) context
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void setDropDownViewResource(int resource) {
		    // ArrayAdapter does not expose its drop-down resource, so the override records it for
		    // getDropDownView.
		    super.setDropDownViewResource(resource);
		    this.dropDownResourceId = resource;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

		    // A recycled convertView is reused when offered; otherwise a new row is inflated.
		    if (convertView == null) {
		        view = mInflater.inflate(resourceId, parent, false);
		    } else {
		        view = convertView;
		    }
		    
		    MealCode mealCode = getItem(position);
		    
		    TextView text = (TextView) view;
		    
		    text.setText(MealUtils.getMealName(mealCode));

		    return view;
		    
		}
		
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
		    View view;

		    if (convertView == null) {
		        view = mInflater.inflate(dropDownResourceId, parent, false);
		    } else {
		        view = convertView;
		    }
		    
		    MealCode mealCode = getItem(position);
		    
		    TextView text = (TextView) view;
		    
		    text.setText(MealUtils.getMealName(mealCode));
		    

		    return view;
		}
	}
	
	/**
	 * Handles rows the same way as MealAdapter, but holds items as Object and casts them back to
	 * Measure; each row shows the text MeasureLookup gives for the measure code.
	 */
	private class MeasureAdapter extends ArrayAdapter<Object> {
		int resourceId = android.R.layout.simple_spinner_item;
		int dropDownResourceId = resourceId;
		LayoutInflater mInflater;
		
		public MeasureAdapter(Context context, Object[] objects) {
			super(context, android.R.layout.simple_spinner_item, objects);
			 mInflater = (LayoutInflater) context
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public void setDropDownViewResource(int resource) {
		    super.setDropDownViewResource(resource);
		    this.dropDownResourceId = resource;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

		    if (convertView == null) {
		        view = mInflater.inflate(resourceId, parent, false);
		    } else {
		        view = convertView;
		    }
		    
		    Measure measure = (Measure) getItem(position);
		    
		    TextView text = (TextView) view;
		    
		    text.setText(MeasureLookup.getMeasureDisplay(measure.getCode(), context));

		    return view;
		    
		}
		
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
		    View view;

		    if (convertView == null) {
		        view = mInflater.inflate(dropDownResourceId, parent, false);
		    } else {
		        view = convertView;
		    }

		    Measure measure = (Measure) getItem(position);
		    
		    TextView text = (TextView) view;
		    
		    text.setText(MeasureLookup.getMeasureDisplay(measure.getCode(), context));
		    

		    return view;
		}
	}
	
	/**
	 * Result of validateFields: a pass flag plus the message toasted on failure; a passing result
	 * carries "success", which is never shown.
	 */
	private class FieldValidation {
		private String message;
		private boolean valid;
		
		public void setMessage(String message) {
			this.message = message; 
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setValid(boolean valid) {
			this.valid = valid; 
		}
		
		public boolean isValid() {
			return valid;
		}
	}
}
