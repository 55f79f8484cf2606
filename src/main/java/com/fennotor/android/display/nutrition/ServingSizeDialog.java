/*
 * Shows a dialog where the user picks a quantity, a measure and a meal for the food held by
 * NutritionManager, and reports the choice through a ServingSelectCallback. onCreate builds the
 * views and listeners once, and onStart reloads the food and refills the measure spinner each time
 * the dialog is shown. Edits to the quantity or a new measure both run updateEnergyDisplay, which
 * recomputes the energy total and turns the OK button on or off. OK sends the chosen food and meal
 * code to the listener, while Edit opens CustomFoodActivity for custom foods.
 */
package com.fennotor.android.display.nutrition;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennotor.android.display.R;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.Measure;
import com.fennotor.android.display.api.Nutrient;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ServingSizeDialog extends Dialog
{
	private final static Logger logger = Logger.getInstance(ServingSizeDialog.class);
	private Spinner measureSpinner;
	private Spinner mealSpinner;
	private TextView foodNameTextView;
	private TextView calorieTextView;
	/**
	 * Looked up as a TextView, though it holds the editable quantity text that update and
	 * updateEnergyDisplay parse.
	 */
	private TextView servingEditText;   // quantity
	private ServingSelectCallback selectListener;
	private Food food;
	private MealCode mealCode;
	private String day;
	/**
	 * Read only in onCreate, so setOkButtonText must be called before the dialog is first created.
	 */
	private CharSequence okButtonText;
	private String energyLabel;
	private boolean isCustom = false;
	/**
	 * When true, update changes the held food itself; otherwise it hands a new Food built from it
	 * to the listener.
	 */
	private boolean isMealEdit;

	protected ServingSizeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	protected ServingSizeDialog(Context context, int theme)
	{
		super(context, theme);
	}

	protected ServingSizeDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		logger.d("Dialog- ON CREATE");
		setContentView(R.layout.serving_size);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		foodNameTextView = ((TextView)findViewById(R.id.foodNameTextView));
		
		servingEditText = ((TextView)findViewById(R.id.servingTextView));
		
		// Limits the quantity to four characters, which with the key listener below allows inputs
		// such as "12.5" or "1000".
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(4);
		servingEditText.setFilters(FilterArray);
		
		// Allows unsigned input with a decimal point, so the quantity can never be negative.
		DigitsKeyListener digitsKeyListener = new DigitsKeyListener(false,true);
		servingEditText.setKeyListener(digitsKeyListener);
		setQuantityListener(servingEditText);

		calorieTextView = ((TextView)findViewById(R.id.calorieTextView));
		measureSpinner = (Spinner)findViewById(R.id.measureSpinner);

		mealSpinner = (Spinner)findViewById(R.id.mealTypeSpinner);
		
		MealAdapter adapter = new MealAdapter(getContext(), MealCode.values());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mealSpinner.setAdapter(adapter);
		mealSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				MealAdapter adapter = (MealAdapter)parent.getAdapter();
				MealCode mealCode = adapter.getItem(position);
				setMealCode(mealCode);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});



		// With no meal preset, the spinner starts on its first entry and the meal code defaults to
		// BREAKFAST.
		if (mealCode == null) 
		{
			mealSpinner.setVisibility(View.VISIBLE);
			mealSpinner.setSelection(0);
			mealCode = MealCode.BREAKFAST;
		}

		Button cancelButton = (Button)findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) { cancel(); }
		});

		Button okButton = (Button)findViewById(R.id.okButton);
		if (okButtonText != null) { okButton.setText(okButtonText); }
		
		okButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) { update(); }
		});

		// Find out whether the displays is currently JOULE or CALORIE,
		// so we can show this on the serving size screen.

		boolean energyInJoules = false;

		// If preferences fail to load, energyInJoules stays false and the calorie label is used.
		PreferencesDAO preferencesDAO = new PreferencesDAO(getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE));
		try {
			energyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
		} catch (DataLoadException e) {
			logger.e(e, "Error loading user preferences");
		}

		Resources resources = getContext().getResources();
		energyLabel = energyInJoules ? resources.getString(R.string.energy_label_serving_joules) :
			resources.getString(R.string.energy_label_serving_calories);
	}

	public void setOkButtonText(int titleId)
	{
		okButtonText = getContext().getResources().getString(titleId);
	}

	/**
	 * The OK button is enabled only after updateEnergyDisplay has parsed a quantity above zero.
	 */
	private void update()
	{
		Food food;

		if (isMealEdit) {
			food = this.food;
		} else {
			food = new Food(this.food);
		}

		food.setQuantity(Float.parseFloat(servingEditText.getText().toString()));
		MeasureWrapper wrapper = (MeasureWrapper)measureSpinner.getSelectedItem();
		// Keeps only the selected measure's code; the food looks up its measure again by that
		// code.
		food.setMeasureCode(wrapper.getMeasure().getCode());

		if (selectListener != null)
		{
			selectListener.onServingSelect(food, getMealCode());
		}

		// Dismisses rather than cancels, so the cancel listener does not run after a confirmed
		// choice.
		dismiss();
	}

	/**
	 * Sends the food id, the meal code if one is set, and the day to CustomFoodActivity, then
	 * cancels without calling the serving listener.
	 */
	private void edit()
	{
		Intent intent = new Intent();
		intent.setClass(getContext(), CustomFoodActivity.class);

		intent.putExtra("action_type", 1);
		intent.putExtra("foodId", food.getId());

		if(mealCode != null)
			intent.putExtra("mealCode", mealCode.getCode());

		intent.putExtra("date", getDay());
		getContext().startActivity(intent);

		this.cancel();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		logger.w("Dialog- ON START");
		// The food is fetched again on every start, so a food changed on NutritionManager between
		// showings is picked up.
		food = NutritionManager.getInstance().getFood();
		isCustom = food.isCustom();

		Button editButton = (Button)findViewById(R.id.editButton);
		if(isCustom)
		{
			editButton.setVisibility(View.VISIBLE);

			editButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) { edit(); }
			});
		}
		else
		{
			editButton.setVisibility(View.GONE);
		}

		foodNameTextView.setText(food.getName());

		float dQty = food.getQuantity();
		String strQty = Float.toString(dQty);

		// A quantity with three whole digits loses its fraction to fit the field, e.g. 123.5
		// becomes "123.5", the point is at index 3, and "123" is shown.
		int decPlace = strQty.indexOf(".");
		if(decPlace == 3)
		{
			strQty = strQty.substring(0,3);
		}

		// Setting the text fires the quantity watcher before the measure adapter below is
		// replaced, so that first total may use an old or missing measure.
		servingEditText.setText(strQty);

		// setup measures
		List<Measure> measures = food.getMeasures();
		int index = 0;
		int selectedIndex = 0;

		List<MeasureWrapper> list = new ArrayList<MeasureWrapper>();
		for (Measure measure : measures)
		{
			if (measure.getCode().equalsIgnoreCase(food.getMeasureCode()))
			{
				selectedIndex = index;
			}

			list.add(new MeasureWrapper(measure));
			index++;
		}

		ArrayAdapter<MeasureWrapper> adapter = new ArrayAdapter<MeasureWrapper>(getContext(), android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		measureSpinner.setAdapter(adapter);
		measureSpinner.setSelection(selectedIndex);
		adapter.notifyDataSetChanged();

		// Installed after setSelection, and recomputes the total whenever a measure is selected.
		setMeasureListener(measureSpinner);
	}

	public MealCode getMealCode() { return mealCode; }
	public void setMealCode(MealCode mealCode) { this.mealCode = mealCode; }

	private void setMeasureListener(Spinner spinner)
	{
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				updateEnergyDisplay();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
	}

	private void setQuantityListener(TextView servingSize)
	{
		servingSize.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) { 
				updateEnergyDisplay();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			});
	}

	/**
	 * Multiplies the measure weight by the quantity and the energy nutrient's getApg value, e.g.
	 * weight 30, quantity 2 and getApg 4 give 240, shown rounded with the energy label.
	 */
	private void updateEnergyDisplay()
	{
		double totalEnergy = 0.0;


		try
		{
			MeasureWrapper wrapper = (MeasureWrapper)measureSpinner.getSelectedItem();

			// With no measure selected the total stays 0.0, and the OK button keeps its current
			// state.
			if (null != wrapper)
			{
				Measure measure = wrapper.getMeasure();
				Nutrient energy = food.getNutrient("ENERGY");
				String qtyText = servingEditText.getText().toString();

				double qty = 0;              
				// Empty or unparsable text leaves qty at 0, which disables OK.
				if (qtyText != null && qtyText.length() > 0)
				{
					try
					{
						qty = Double.parseDouble(qtyText);
					}
					catch (Exception e)
					{
						logger.w(e, "Unable to parse: " + qtyText);
					}
				}
				
				Button okButton = (Button)findViewById(R.id.okButton);
				if(qty <= 0)
					okButton.setEnabled(false);
				else
					okButton.setEnabled(true);
            
				totalEnergy = measure.getWeight() * qty * energy.getApg();
			}

			calorieTextView.setText(Math.round(totalEnergy) + " " + energyLabel);
		}
		catch (Exception e) { logger.w(e); }
	}

	public void setServingListener(ServingSelectCallback listener)
	{
		selectListener = listener; 
	}

	/**
	 * The spinner's ArrayAdapter labels each entry with toString, so this wrapper turns the
	 * measure code into its display text.
	 */
	private class MeasureWrapper
	{
		private Measure measure;

		public MeasureWrapper(Measure measure) { this.measure = measure; }

		public Measure getMeasure() { return measure; }

		@Override
		public String toString() { return MeasureLookup.getMeasureDisplay(measure.getCode(), getContext()); }
	}

	/**
	 * Shows the add-food text for the chosen meal in the closed spinner and the meal name in its
	 * drop-down list.
	 */
	private class MealAdapter extends ArrayAdapter<MealCode>
	{
		int resourceId = android.R.layout.simple_spinner_item;
		int dropDownResourceId = resourceId;
		LayoutInflater mInflater;

		public MealAdapter(Context context, MealCode[] objects) 
		{
			super(context, android.R.layout.simple_spinner_item, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Stores the id as well, because getDropDownView inflates the drop-down rows itself.
		 */
		public void setDropDownViewResource(int resource)
		{
			super.setDropDownViewResource(resource);
			dropDownResourceId = resource;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

	        // Reuses the recycled row when one is given, and inflates a new one only when none is.
	        if (convertView == null) 
	        {
	        	view = mInflater.inflate(resourceId, parent, false);
	        }
	        else
	        {
	        	view = convertView;
	        }
			
			MealCode mealCode = getItem(position);
			((TextView)view).setText(MealUtils.getAddFoodText(mealCode));
	        return view;
	    }
	    
		 public View getDropDownView(int position, View convertView, ViewGroup parent) {
			    View view;

		        if (convertView == null) 
		        {
		        	view = mInflater.inflate(dropDownResourceId, parent, false);
		        }
		        else
		        {
		        	view = convertView;
		        }
				
				MealCode mealCode = getItem(position);
				((TextView)view).setText(MealUtils.getMealName(mealCode));
		        return view;
			 
		  }
	}

	public void setDay(String day) { this.day = day; }
	public String getDay() { return day; }

	public void setEditingExistMeal(boolean isMealEdit){
		this.isMealEdit = isMealEdit;
	}
}
