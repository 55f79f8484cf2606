package com.fennotor.android.display.nutrition;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.R;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.FoodSearchResponse;
import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.http.FoodSearchCommand;
import com.fennotor.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Logs a food for the day in the extra "date": the user finds it by search, among the frequent
 * foods or among the custom foods, picks it, chooses the serving and meal in the
 * ServingSizeDialog, and it is saved into that meal. The new-food button opens the custom food
 * screen.
 */
public class LogFoodActivity extends FennoTorActivity
    implements ServingSelectCallback, MealListener, CustomFoodChangeListener {
  private static final Logger logger = Logger.getInstance(LogFoodActivity.class);

  /**
   * Both are 1 but never clash: one is a dialog id, the other a request code.
   */
  private static final int DIALOG_SERVING = 1;
  private static final int REQUEST_CUSTOM_FOOD = 1;
  /** How often the frequent foods are looked for while NutritionManager loads them. */
  private static final long FREQUENT_FOODS_CHECK = 500;

  private String date;
  private TextView searchText;
  private MealFoodsActivity.FoodAdapter frequentAdapter;
  private MealFoodsActivity.FoodAdapter customAdapter;
  private MealFoodsActivity.FoodAdapter searchAdapter;
  private View frequentEmpty;
  private View customLoading;
  private View customEmpty;
  private View searchEmpty;
  /**
   * Made while the activity is constructed on the UI thread, so everything posted to it runs
   * there.
   */
  private Handler handler = new Handler();

  /** The food chosen in the dialog, waiting for its meal to load; null when none waits. */
  private Food pendingFood;
  /**
   * pendingFood and pendingMealCode are read and written only under the activity's lock, since the
   * meal callbacks come on other threads.
   */
  private MealCode pendingMealCode;

  private final Runnable showFrequentFoods = new Runnable() {
    @Override
    public void run() {
      // NutritionManager tells no one when the frequent foods arrive, so they are looked for
      // again until they are there.
      Map<String, List<Food>> frequentFoods = NutritionManager.getInstance().getFrequentFoods();
      if (frequentFoods == null) {
        // Hidden while loading, so the empty note does not show before the list is known.
        frequentEmpty.setVisibility(View.GONE);
        // Checked every 500 ms until the foods are there. onPause stops the checks.
        handler.postDelayed(this, FREQUENT_FOODS_CHECK);
        return;
      }
      // A food is frequent for several meals at most once in the list.
      List<Food> foods = new ArrayList<Food>();
      // Ids decide duplicates. Foods with a null id count as one, since a HashSet holds a single
      // null.
      Set<Long> ids = new HashSet<Long>();
      for (List<Food> mealFoods : frequentFoods.values()) {
        for (Food food : mealFoods) {
          if (ids.add(food.getId())) {
            foods.add(food);
          }
        }
      }
      fill(frequentAdapter, foods, null, frequentEmpty);
    }
  };

  private final Runnable showCustomFoods = new Runnable() {
    @Override
    public void run() {
      List<Food> custom = NutritionManager.getInstance().getCustomFoods();
      if (custom == null) {
        // Still loading; onChange comes when they are there.
        customLoading.setVisibility(View.VISIBLE);
        customEmpty.setVisibility(View.GONE);
        return;
      }
      // A new list, so adding the recipes does not change the list NutritionManager returned.
      List<Food> foods = new ArrayList<Food>(custom);
      // Custom foods show even when the recipes have not loaded.
      if (NutritionManager.getInstance().getRecipes() != null) {
        foods.addAll(NutritionManager.getInstance().getRecipes());
      }
      fill(customAdapter, foods, customLoading, customEmpty);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.log_food);

    date = getIntent().getStringExtra("date");
    // Without the extra, the food is logged for today.
    if (date == null) {
      date = DateUtils.getToday();
    }
    ((TextView) findViewById(R.id.log_dateTextView)).setText(DateUtils.format(this, date));

    frequentEmpty = findViewById(R.id.frequent_foods_empty);
    customLoading = findViewById(R.id.custom_foods_loading);
    customEmpty = findViewById(R.id.custom_foods_empty);
    searchEmpty = findViewById(R.id.food_search_empty);

    boolean energyInJoules = MealFoodsActivity.isEnergyInJoules(this);
    frequentAdapter = setUpList(R.id.frequent_food_list, energyInJoules);
    customAdapter = setUpList(R.id.custom_food_list, energyInJoules);
    searchAdapter = setUpList(R.id.searchResultsList, energyInJoules);

    searchText = (TextView) findViewById(R.id.foodSearchText);
    searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          search(v.getText().toString());
          return true;
        }
        return false;
      }
    });
    findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        search(searchText.getText().toString());
      }
    });

    findViewById(R.id.newFoodButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(LogFoodActivity.this, CustomFoodActivity.class);
        intent.putExtra("action_type", CustomFoodActivity.ADD);
        intent.putExtra("date", date);
        startActivityForResult(intent, REQUEST_CUSTOM_FOOD);
      }
    });

    // Removed only in onDestroy, so meal and custom food callbacks keep coming while the activity
    // is paused.
    NutritionManager.getInstance().addMealListener(this);
    NutritionManager.getInstance().addCustomFoodListener(this);
    // The launching intent may itself be a search.
    onSearchIntent(getIntent());
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.post(showFrequentFoods);
    // Both refresh on every resume, so custom foods changed on another screen show here again.
    handler.post(showCustomFoods);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stops the frequent food checks while hidden; onResume starts them again. showCustomFoods
    // never reposts itself, so it needs no removal.
    handler.removeCallbacks(showFrequentFoods);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    NutritionManager.getInstance().removeMealListener(this);
    NutritionManager.getInstance().removeCustomFoodListener(this);
  }

  /**
   * A search from the system search box (xml/searchable) comes as ACTION_SEARCH.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    onSearchIntent(intent);
  }

  private void onSearchIntent(Intent intent) {
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String query = intent.getStringExtra(SearchManager.QUERY);
      searchText.setText(query);
      search(query);
    }
  }

  private MealFoodsActivity.FoodAdapter setUpList(int listId, boolean energyInJoules) {
    ListView list = (ListView) findViewById(listId);
    final MealFoodsActivity.FoodAdapter adapter = new MealFoodsActivity.FoodAdapter(this, energyInJoules);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pick is stored in NutritionManager before the dialog opens. The dialog is given no
        // food here.
        NutritionManager.getInstance().setFood(adapter.getItem(position));
        // After the first time, showDialog reuses the dialog; onCreateDialog runs once for this
        // id.
        showDialog(DIALOG_SERVING);
      }
    });
    return adapter;
  }

  /**
   * Lists copies of the foods, each with its default serving when it has none of its own, so the
   * dialog opens on that serving.
   */
  private void fill(MealFoodsActivity.FoodAdapter adapter, List<Food> foods, View loading, View empty) {
    // Off during the refill, so the list redraws once, at notifyDataSetChanged.
    adapter.setNotifyOnChange(false);
    adapter.clear();
    for (Food food : foods) {
      Food copy = new Food(food);
      // A quantity of 0 or less counts as none. For example, 0 becomes the default quantity.
      if (copy.getQuantity() <= 0) {
        copy.setQuantity(copy.getDefaultQuantity());
      }
      if (copy.getMeasureCode() == null) {
        copy.setMeasureCode(copy.getDefaultMeasureCode());
      }
      adapter.add(copy);
    }
    adapter.notifyDataSetChanged();
    if (loading != null) {
      loading.setVisibility(View.GONE);
    }
    // The empty note shows only after a fill, never while loading.
    empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private void search(String query) {
    // A blank query does nothing, not even hide the keyboard.
    if (query == null || query.trim().length() == 0) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    if (!isConnected()) {
      Toast.makeText(this, "An Internet connection is required to search for foods", Toast.LENGTH_LONG).show();
      return;
    }

    // Old results are cleared at once, so they do not stay under a new query while it runs.
    searchAdapter.clear();
    searchEmpty.setVisibility(View.GONE);

    FoodSearchCommand command = new FoodSearchCommand(query.trim(), 0);
    command.setReceiver(new DataCallback<FoodSearchResponse>() {
      @Override
      public void onCommandSuccess(String command, final FoodSearchResponse response) {
        // Moved to the UI thread, where the adapter and views must be changed.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fill(searchAdapter, response.getFoods(), null, searchEmpty);
          }
        });
      }

      @Override
      public void onCommandError(String command, DataLoadException e) {
        logger.w(e, "Food search failed");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // A failed search shows as an empty result, so the empty note appears.
            fill(searchAdapter, new ArrayList<Food>(), null, searchEmpty);
          }
        });
      }
    });
    DisplayApplication.getSingleton().getHttpManager().submit(command);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id != DIALOG_SERVING) {
      return super.onCreateDialog(id);
    }
    // No meal code is set, so the dialog shows its meal spinner.
    ServingSizeDialog dialog = new ServingSizeDialog(this);
    dialog.setOkButtonText(R.string.button_add_food);
    dialog.setDay(date);
    dialog.setServingListener(this);
    return dialog;
  }

  /**
   * Saves the food into the chosen meal once NutritionManager has loaded that meal from the
   * server (onMealLoaded). The cached copy getMeal returns is not used: the reload it starts would
   * arrive after the save and put the meal back as it was.
   */
  @Override
  public void onServingSelect(Food food, MealCode mealCode) {
    synchronized (this) {
      // A new choice replaces any food still waiting. Only the latest choice is saved.
      pendingFood = food;
      pendingMealCode = mealCode;
    }
    // This only starts the load. The meal is awaited in onMealLoaded.
    NutritionManager.getInstance().getMeal(date, mealCode);
  }

  /**
   * Takes the waiting food for the meal, once, so a meal that arrives again does not add it twice.
   */
  private synchronized Food takePendingFood(Meal meal) {
    Food food = null;
    // Only a meal with the chosen code and this screen's day counts. Loads of other meals or days
    // leave the food waiting.
    if (pendingFood != null && meal.getMealCode() == pendingMealCode
        && date.equals(DateUtils.getMealDate(meal.getTime()))) {
      food = pendingFood;
      pendingFood = null;
    }
    return food;
  }

  private void addToMeal(Meal meal) {
    Food food = takePendingFood(meal);
    if (food == null) {
      return;
    }
    String mealName = getString(MealUtils.getMealName(meal.getMealCode()));
    for (Food f : meal.getFoods()) {
      // A food already in the meal is not added again, and the choice is dropped.
      if (f.getId().equals(food.getId())) {
        Toast.makeText(this, String.format(getString(R.string.error_meal_save_duplicate_food), food.getName(), mealName),
            Toast.LENGTH_LONG).show();
        return;
      }
    }
    // The meal is marked as a user entry before it is saved.
    meal.setSource(MealSource.USER_ENTRY.getCode());
    meal.addFood(food);
    NutritionManager.getInstance().saveMeal(meal);
    MealFoodsActivity.showMealToast(this, R.layout.add_food_toast, "Added to " + mealName, meal, date);
    // Closes once the save has started. It does not wait for the result.
    finish();
  }

  /**
   * A food made and added to a meal on the custom food screen is logged, so this screen closes
   * too; a food only made (noMealSelected) stays to be picked here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_CUSTOM_FOOD && resultCode == RESULT_OK
        && (data == null || !data.getBooleanExtra("noMealSelected", false))) {
      finish();
    }
  }

  /*
   * MealListener and CustomFoodChangeListener callbacks come on the command threads.
   */

  @Override
  public void onMealLoaded(final Meal meal, boolean isUpdate) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        addToMeal(meal);
      }
    });
  }

  @Override
  public void onMealLoadError(String date, MealCode mealCode) {
    final boolean waiting;
    synchronized (this) {
      // The same match as takePendingFood, but by the date and code given, since no meal arrived.
      waiting = pendingFood != null && mealCode == pendingMealCode && this.date.equals(date);
      if (waiting) {
        // Cleared so a later load of that meal does not save the food after the error was shown.
        pendingFood = null;
      }
    }
    if (waiting) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(LogFoodActivity.this, R.string.error_meal_load, Toast.LENGTH_LONG).show();
        }
      });
    }
  }

  @Override
  public void onMealSaveError(Meal meal, Meal previous) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The application context, since this activity may already have finished after starting
        // the save.
        Toast.makeText(getApplicationContext(), R.string.error_meal_save, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public void onChange() {
    // The same refresh onResume runs, moved to the UI thread.
    runOnUiThread(showCustomFoods);
  }
}
