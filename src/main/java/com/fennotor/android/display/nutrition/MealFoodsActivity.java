package com.fennotor.android.display.nutrition;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.R;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.api.MetaMeal;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.utils.Logger;

/**
 * Shows the foods of one meal (extras "date" and "mealCode") with their servings and energy.
 * Tapping a food changes its serving in the ServingSizeDialog, its context menu also removes it,
 * and the next and previous buttons move through the meals, across midnight into the next or
 * previous day (shown in the title).
 */
public class MealFoodsActivity extends FennoTorActivity implements MealListener, ServingSelectCallback {
  private static final Logger logger = Logger.getInstance(MealFoodsActivity.class);

  private static final int DIALOG_SERVING = 1;
  private static final int MENU_UPDATE_SERVING = 1;
  private static final int MENU_REMOVE_FOOD = 2;

  private String date;
  private MealCode mealCode;
  /** The meal shown; null until it has loaded. */
  private Meal meal;
  /** A copy of the meal whose food is being changed in the serving dialog. */
  private Meal editMeal;

  private ImageView mealIcon;
  private TextView mealName;
  private TextView mealEnergy;
  private View emptyView;
  private FoodAdapter adapter;
  private String mealEnergyLabel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.nutrition_meal_foods);
    // After a rotation the dialog may still be open on this same Meal, so onServingSelect keeps
    // saving the object that holds the dialog's change.
    editMeal = (Meal) getLastNonConfigurationInstance();

    // Without a "date" extra the screen opens on today. Without a known "mealCode" it opens on
    // breakfast.
    date = getIntent().getStringExtra("date");
    if (date == null) {
      date = DateUtils.getToday();
    }
    mealCode = MealCode.fromCode(getIntent().getStringExtra("mealCode"));
    if (mealCode == null) {
      mealCode = MealCode.BREAKFAST;
    }

    boolean energyInJoules = isEnergyInJoules(this);
    mealEnergyLabel = getString(energyInJoules ? R.string.energy_label_meal_joules : R.string.energy_label_meal_calories);

    mealIcon = (ImageView) findViewById(R.id.meal_icon);
    mealName = (TextView) findViewById(R.id.meal_name);
    mealEnergy = (TextView) findViewById(R.id.meal_energy);
    emptyView = findViewById(R.id.empty);
    findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Going back from BREAKFAST wraps to LATE_SNACK, so the date steps back a day. For
        // example, breakfast of the 2nd goes to the late snack of the 1st.
        mealCode = MealUtils.getPreviousMeal(mealCode);
        if (mealCode == MealCode.LATE_SNACK) {
          date = DateUtils.getCanonical(date, -1);
        }
        showMeal();
      }
    });
    findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Going forward from LATE_SNACK wraps to BREAKFAST, so the date steps on a day.
        mealCode = MealUtils.getNextMeal(mealCode);
        if (mealCode == MealCode.BREAKFAST) {
          date = DateUtils.getCanonical(date, 1);
        }
        showMeal();
      }
    });

    ListView list = (ListView) findViewById(R.id.food_list);
    adapter = new FoodAdapter(this, energyInJoules);
    list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        editServing(position);
      }
    });
    registerForContextMenu(list);

    // The listener is registered before showMeal asks for the meal, so the answer to that request
    // is not missed.
    NutritionManager.getInstance().addMealListener(this);
    showMeal();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // NutritionManager is a single instance, so the listener is removed here. Otherwise it would
    // keep calling this destroyed activity.
    NutritionManager.getInstance().removeMealListener(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    return editMeal;
  }

  /**
   * Shows the header of the current meal and asks for its foods, which come through
   * onMealLoaded. The cached copy getMeal returns is not shown: a change made to it would be
   * undone by the reload that arrives after the change.
   */
  private void showMeal() {
    mealIcon.setImageResource(MealUtils.getIcon(mealCode));
    mealName.setText(MealUtils.getMealName(mealCode));
    setTitle(DateUtils.format(this, date));

    // Until the new meal arrives, taps and context items are ignored, and the old meal's foods are
    // not shown under the new header.
    meal = null;
    adapter.clear();
    mealEnergy.setText("");
    emptyView.setVisibility(View.GONE);

    NutritionManager.getInstance().getMeal(date, mealCode);
  }

  private void display(Meal meal) {
    this.meal = meal;
    // Notifying is switched off during the adds so the list redraws once, at notifyDataSetChanged.
    adapter.setNotifyOnChange(false);
    adapter.clear();
    for (Food food : meal.getFoods()) {
      adapter.add(food);
    }
    adapter.notifyDataSetChanged();
    mealEnergy.setText(meal.getEnergy() + " " + mealEnergyLabel);
    emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
  }

  private boolean isShown(String date, MealCode mealCode) {
    // date is never null here, because onCreate falls back to today.
    return this.date.equals(date) && this.mealCode == mealCode;
  }

  /**
   * The dialog changes the food of a copy of the meal in place; onServingSelect saves that copy.
   */
  private void editServing(int position) {
    if (meal == null) {
      return;
    }
    // The dialog changes new Meal(meal), not the shown meal. The list therefore keeps its foods
    // until the reload arrives.
    editMeal = new Meal(meal);
    // The position indexes getFoods directly, since display adds the foods to the adapter in that
    // order.
    NutritionManager.getInstance().setFood(editMeal.getFoods().get(position));
    showDialog(DIALOG_SERVING);
  }

  private void removeFood(int position) {
    if (meal == null) {
      return;
    }
    // The food is removed from new Meal(meal), not from the shown meal.
    Meal changed = new Meal(meal);
    changed.getFoods().remove(position);
    saveMeal(changed);
  }

  private void saveMeal(Meal changed) {
    // With no connection nothing is saved, and the change in editMeal or changed is dropped.
    if (!isConnected()) {
      Toast.makeText(this, "An Internet connection is required to update a meal", Toast.LENGTH_LONG).show();
      return;
    }
    NutritionManager.getInstance().saveMeal(changed);
    // The toast is shown as soon as the save is requested. A failure comes later through
    // onMealSaveError.
    showMealToast(this, R.layout.update_meal_toast, getString(R.string.label_meal_updated), changed, date);
  }

  @Override
  public void onServingSelect(Food food, MealCode mealCode) {
    // food and mealCode are not used: the dialog has already changed the food inside editMeal.
    saveMeal(editMeal);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if (id != DIALOG_SERVING) {
      return super.onCreateDialog(id);
    }
    ServingSizeDialog dialog = new ServingSizeDialog(this);
    dialog.setEditingExistMeal(true);
    // Set before the dialog is created, so its meal spinner stays hidden.
    dialog.setMealCode(mealCode);
    dialog.setServingListener(this);
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The dialog is built once and then reused. The meal and day are set again before each
    // showing, because the user may have moved to another meal since.
    if (id == DIALOG_SERVING) {
      ((ServingSizeDialog) dialog).setMealCode(mealCode);
      ((ServingSizeDialog) dialog).setDay(date);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.add(0, MENU_UPDATE_SERVING, 0, R.string.menu_context_update_serving_size);
    menu.add(0, MENU_REMOVE_FOOD, 0, R.string.menu_context_remove_food);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
    switch (item.getItemId()) {
      case MENU_UPDATE_SERVING:
        editServing(position);
        return true;
      case MENU_REMOVE_FOOD:
        removeFood(position);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /*
   * MealListener callbacks; they come on the command threads, so the screen is changed on the UI
   * thread, for the meal shown at that time.
   */

  @Override
  public void onMealLoaded(final Meal meal, boolean isUpdate) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The meal's day is worked out from its time. Answers for a meal the user has already
        // moved away from are dropped.
        if (isShown(DateUtils.getMealDate(meal.getTime()), meal.getMealCode())) {
          display(meal);
        }
      }
    });
  }

  @Override
  public void onMealLoadError(final String date, final MealCode mealCode) {
    logger.w("Error loading meal " + mealCode + " of " + date);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The error is shown only if the failed meal is still on screen.
        if (isShown(date, mealCode)) {
          Toast.makeText(MealFoodsActivity.this, R.string.error_meal_load, Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  /**
   * NutritionManager puts the previous meal back in its cache and tells onMealLoaded, so only the
   * message is shown here.
   */
  @Override
  public void onMealSaveError(Meal meal, Meal previous) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(MealFoodsActivity.this, R.string.error_meal_save, Toast.LENGTH_LONG).show();
      }
    });
  }

  static boolean isEnergyInJoules(Context context) {
    PreferencesDAO preferencesDAO = new PreferencesDAO(context.getSharedPreferences("prefs", Context.MODE_PRIVATE));
    try {
      return preferencesDAO.loadFromCache().getEnergyInJoules();
    } catch (DataLoadException e) {
      logger.e(e, "Error loading user preferences");
      // If the preferences cannot be read, energy is shown in calories.
      return false;
    }
  }

  /**
   * Shows the meal's total in a toast built from layout (add_food_toast or update_meal_toast),
   * with the day's total where the layout has it; that takes the other meals from the cached
   * meta meals.
   */
  static void showMealToast(FennoTorActivity activity, int layout, String header, Meal meal, String date) {
    String energyLabel = activity.getString(isEnergyInJoules(activity) ? R.string.energy_label_meal_joules : R.string.energy_label_meal_calories);
    String mealName = activity.getString(MealUtils.getMealName(meal.getMealCode()));

    View layoutView = activity.getLayoutInflater().inflate(layout, null);
    ((TextView) layoutView.findViewById(R.id.toast_header)).setText(header);
    ((TextView) layoutView.findViewById(R.id.toast_meal_label)).setText(mealName);
    ((TextView) layoutView.findViewById(R.id.toast_meal_detail)).setText(meal.getEnergy() + " " + energyLabel);
    TextView dayDetail = (TextView) layoutView.findViewById(R.id.toast_day_detail);
    // Only layouts that have toast_day_detail show the day's total.
    if (dayDetail != null) {
      int dayTotal = meal.getEnergy();
      for (MetaMeal metaMeal : NutritionManager.getInstance().getMetaMealList(date, activity.isConnected())) {
        // The cached entry for this meal is skipped so the meal's new energy counts only once. For
        // example, a saved breakfast of 300 with cached breakfast 250 and lunch 500 gives a day
        // total of 800.
        if (metaMeal.getMealCode() != meal.getMealCode()) {
          dayTotal += metaMeal.getEnergy();
        }
      }
      ((TextView) layoutView.findViewById(R.id.toast_day_label)).setText("Entire Day");
      dayDetail.setText(dayTotal + " " + energyLabel);
    }

    // The application context keeps the toast from depending on the activity, which may finish
    // while the toast is still showing.
    Toast toast = new Toast(activity.getApplicationContext());
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(layoutView);
    toast.show();
  }

  /**
   * Rows of nutrition_food_list_item: the food's name, its serving and the energy of that
   * serving. Also used by LogFoodActivity's lists.
   */
  static class FoodAdapter extends ArrayAdapter<Food> {
    private final String energyLabel;

    FoodAdapter(Activity activity, boolean energyInJoules) {
      super(activity, R.layout.nutrition_food_list_item);
      energyLabel = activity.getString(energyInJoules ? R.string.energy_label_food_joules : R.string.energy_label_food_calories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = convertView;
      // Only a row that is not being reused is inflated. Reused rows have every field set again
      // below.
      if (row == null) {
        row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.nutrition_food_list_item, parent, false);
      }
      Food food = getItem(position);
      float quantity = food.getQuantity();
      // Whole quantities are shown without a decimal part: 2.0 gives "2", while 1.5 stays "1.5".
      String amount = quantity == (int) quantity ? Integer.toString((int) quantity) : Float.toString(quantity);
      ((TextView) row.findViewById(R.id.nutrition_food_item_name_textView)).setText(food.getName());
      ((TextView) row.findViewById(R.id.nutrition_food_serving)).setText(
          amount + " " + MeasureLookup.getMeasureDisplay(food.getMeasureCode(), getContext()));
      ((TextView) row.findViewById(R.id.nutrition_food_energy_textView)).setText(
          Math.round(food.getEnergy()) + " " + energyLabel);
      return row;
    }
  }
}
