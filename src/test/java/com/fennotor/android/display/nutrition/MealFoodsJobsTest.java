/*
 * Robolectric tests of the Nutrition screens, signed in against the test server with per-user
 * preferences and food logged there. They cover the day's meal list and remaining-goal summary,
 * switching users, the daily estimate, logging a found food, editing and removing a meal's foods,
 * and creating, editing and deleting custom foods. Each test seeds days through server.logFood
 * with a date, meal code, food and quantity. It drives the screens through their views, dialogs
 * and the follow helper, and it checks results both on screen and through serverMeal, which asks
 * the server for a meal over the app's HTTP manager. Screens load asynchronously, so the tests
 * wait through await and by idling the main looper.
 */
package com.fennotor.android.display.nutrition;

import static com.fennotor.android.display.AppTestSupport.await;
import static com.fennotor.android.display.AppTestSupport.follow;
import static com.fennotor.android.display.AppTestSupport.server;
import static com.fennotor.android.display.AppTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennotor.android.display.AppTestSupport;
import com.fennotor.android.display.DateUtils;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.display.StartActivity;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.api.MealResponse;
import com.fennotor.android.display.api.Measure;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.http.MealCommand;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Nutrition tab's jobs, signed in against the stand-in server: a day's meals, the daily
 * estimate, logging a food (LogFoodActivity), a meal's foods (MealFoodsActivity) and custom foods,
 * each screen started as the app starts it. The food table's apple has 0.52 kcal a gram, 182 g an
 * item and 125 g a cup; brown rice 1.12 kcal a gram and 195 g a cup; banana 0.89 and 118 g an item.
 */
@RunWith(RobolectricTestRunner.class)
public class MealFoodsJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppTestSupport.stopServer();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.useStandIns();
        // Set before signIn; the daily-estimate test changes this preference and calls signIn
        // again.
        user.preferences.put("CONSUMPTION_METHOD", "LOG_MEALS");
        AppTestSupport.signIn();
    }

    @Test
    public void aDaysSixMealsShowTheirEnergyAndTheRestOfTheGoalAndASwipeChangesTheDay() throws Exception {
        String today = DateUtils.getToday();
        // Today's lunch is two apples, 2 × 182 g × 0.52 = 189.28, shown as 189; tomorrow's dinner
        // is ten servings of food 8, shown as 2184.
        server.logFood(user, today, "L", 1, 2);
        server.logFood(user, DateUtils.getCanonical(today, 1), "D", 8, 10);
        NutritionActivity nutrition = startNutrition();
        ListView meals = (ListView) nutrition.findViewById(R.id.nutrition_listView);
        // The list filling and the total arriving are separate events, so both are awaited
        // together.
        await(() -> meals.getCount() == 6 && text(nutrition, R.id.consumedValueTextView).equals("189"));
        String rows = "";
        for (int i = 0; i < 6; i++) {
            // Rows are built straight from the adapter, so all six are read even if the ListView
            // has not laid them out.
            View row = meals.getAdapter().getView(i, null, meals);
            rows += text(row, R.id.nutrition_period_item_textView) + " " + text(row, R.id.nutrition_period_item_calValTextView) + ", ";
        }
        assertEquals("Breakfast 0, AM snack 0, Lunch 189, PM snack 0, Dinner 0, Late snack 0, ", rows);
        // Both summaries agree with a 2000 goal: 2000 − 189 = 1811 remaining today and 2184 − 2000
        // = 184 over tomorrow.
        assertEquals("Today: Remaining 1811", summary(nutrition));

        // Position 2 is Lunch in the order asserted above; follow gives the screen that the click
        // started.
        shadowOf(meals).performItemClick(2);
        assertEquals("Lunch", text(follow(nutrition), R.id.meal_name));

        swipe(nutrition, -100);
        await(() -> text(nutrition, R.id.consumedValueTextView).equals("2184"));
        assertEquals("Tomorrow: Over 184", summary(nutrition));
    }

    @Test
    public void afterASignOutTheNextUserSeesAndLogsOnlyTheirOwnMeals() throws Exception {
        String today = DateUtils.getToday();
        // Each user logs a different meal on the same day, so 2184 rather than 189 after switching
        // shows the new session is not showing the first user's lunch.
        server.logFood(server.addUser("ann", "pass"), today, "L", 1, 2);
        server.logFood(server.addUser("bob", "hunter2"), today, "D", 8, 10);
        AppTestSupport.signIn("ann", "pass");
        ActivityController<StartActivity> ann = Robolectric.buildActivity(StartActivity.class).setup();
        NutritionActivity annNutrition = (NutritionActivity) AppTestSupport.tab(ann.get(), "nutrition");
        await(() -> text(annNutrition, R.id.consumedValueTextView).equals("189"));

        // Sign-out asks for confirmation; the positive button confirms it, and idling lets the
        // sign-out run.
        shadowOf(ann.get()).clickMenuItem(R.id.main_menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ann.pause().stop().destroy(); // as the system ends the finished screen
        // The screen the finished start activity launched is the login screen, filled in on screen
        // to sign in the second user.
        Activity login = follow(ann.get());
        AppTestSupport.signInOnScreen(login, "bob", "hunter2");
        await(login::isFinishing);
        NutritionActivity nutrition = (NutritionActivity) AppTestSupport.tab(follow(login), "nutrition");
        await(() -> text(nutrition, R.id.consumedValueTextView).equals("2184")); // Bob's dinner alone
        assertEquals("Today: Over 184", summary(nutrition));

        // Logging an apple into Bob's lunch must leave exactly one food there, so none of Ann's
        // lunch carried over.
        LogFoodActivity logFood = startLogFood(today);
        searchAndPick(logFood, "apple", "Apple, raw");
        logIntoLunch();
        await(logFood::isFinishing);
        assertEquals("Apple, raw", serverMeal(today, MealCode.LUNCH).getFoods().get(0).getName()); // Bob's lunch, his only food
        assertEquals(1, serverMeal(today, MealCode.LUNCH).getFoods().size());
    }

    @Test
    public void theDailyEstimateOffersAveragesAndLightAndHeavyDaysAndSavesTheTappedOrTypedValue() throws Exception {
        String today = DateUtils.getToday();
        // Days −14 and −7 fall on today's weekday and feed the weekday average; the 218 high day
        // matches the −7 lunch, a tenth of the 2184 seen for ten servings of the same food.
        server.logFood(user, DateUtils.getCanonical(today, -14), "L", 2, 1);
        server.logFood(user, DateUtils.getCanonical(today, -7), "L", 8, 1);
        server.logFood(user, DateUtils.getCanonical(today, -3), "L", 1, 2);
        user.preferences.put("CONSUMPTION_METHOD", "DAILY_ESTIMATE");
        AppTestSupport.signIn();
        NutritionActivity nutrition = startNutrition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        await(() -> text(nutrition, R.id.highDayTextView).equals("218"));
        assertEquals(DateUtils.dayOfWeek(nutrition, today) + " average (Calories) 161", text(nutrition, R.id.labelEstimateAverageDOW)
                + " " + text(nutrition, R.id.dowAverageTextView));
        assertEquals("170 105", text(nutrition, R.id.dailyAverageTextView) + " " + text(nutrition, R.id.lightDayTextView));

        // Tapping the light-day figure copies 105 into the estimate and saves it at once, which
        // the success toast confirms.
        nutrition.findViewById(R.id.lowEstimate).performClick();
        assertEquals("105", text(nutrition, R.id.dailyEstimate));
        await(() -> nutrition.getString(R.string.success_estimate_save).equals(ShadowToast.getTextOfLatestToast()));

        // A typed 2100 is saved with the button; moving a day ahead shows 0 and coming back shows
        // 2100, so the value was stored for today and is not just left in the field.
        nutrition.findViewById(R.id.dailyEstimate).performClick();
        ((TextView) nutrition.findViewById(R.id.dailyEstimate)).setText("2100");
        nutrition.findViewById(R.id.saveEstimateButton).performClick();
        swipe(nutrition, -100);
        await(() -> text(nutrition, R.id.dailyEstimate).equals("0"));
        swipe(nutrition, 100);
        await(() -> text(nutrition, R.id.dailyEstimate).equals("2100"));
    }

    @Test
    public void aFoundFoodIsLoggedIntoTheChosenMealOnceAndThenListedAsFrequent() throws Exception {
        LogFoodActivity logFood = startLogFood("20120410");
        searchAndPick(logFood, "apple", "Apple, raw");

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.servingTextView)).setText("2");
        Spinner measures = (Spinner) dialog.findViewById(R.id.measureSpinner);
        for (int i = 0; i < measures.getCount(); i++) {
            // Matches the spinner's displayed text against the cup string; with no break the last
            // matching row wins.
            if (measures.getItemAtPosition(i).toString().equals(logFood.getString(R.string.cup_code))) {
                measures.setSelection(i);
            }
        }
        ((Spinner) dialog.findViewById(R.id.mealTypeSpinner)).setSelection(MealCode.LUNCH.ordinal());
        // Idling lets the spinners' selection handlers run before the calorie text is read.
        idle();
        assertEquals("130 cal", ((TextView) dialog.findViewById(R.id.calorieTextView)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        await(() -> logFood.isFinishing());
        await(() -> serverMeal("20120410", MealCode.LUNCH).getFoods().size() == 1);
        assertEquals(130, Math.round(serverMeal("20120410", MealCode.LUNCH).getFoods().get(0).getEnergy()));

        // Finding the food in the frequent list shows the first log put it there; logging it into
        // Lunch again is refused with a toast, the screen stays open and the server still has one
        // food.
        LogFoodActivity again = startLogFood("20120410");
        pick(again, R.id.frequent_food_list, "Apple, raw");
        logIntoLunch();
        await(() -> "Apple, raw is already in Lunch.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertEquals(1, serverMeal("20120410", MealCode.LUNCH).getFoods().size());
    }

    @Test
    public void aMealsFoodsShowTheirEnergyAndAServingIsChangedAndAFoodRemoved() throws Exception {
        server.logFood(user, "20120411", "L", 1, 2);
        // Opened with the date and the one-letter meal code as extras, the same extras the other
        // tests' screens receive.
        Intent intent = new Intent().putExtra("date", "20120411").putExtra("mealCode", "L");
        MealFoodsActivity activity = Robolectric.buildActivity(MealFoodsActivity.class, intent).setup().get();
        ListView foods = (ListView) activity.findViewById(R.id.food_list);
        TextView energy = (TextView) activity.findViewById(R.id.meal_energy);
        // Waits for both the adapter row and a laid-out child, since performItemClick and
        // getChildAt below need a real row.
        await(() -> foods.getAdapter().getCount() == 1 && foods.getChildCount() == 1);
        assertEquals("189 cal", energy.getText().toString());

        shadowOf(foods).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Editing from a meal hides the meal-type spinner, so the food stays in the meal it was
        // opened from.
        assertEquals(View.GONE, dialog.findViewById(R.id.mealTypeSpinner).getVisibility());
        ((TextView) dialog.findViewById(R.id.servingTextView)).setText("1");
        dialog.findViewById(R.id.okButton).performClick();
        // One apple item is 182 × 0.52 = 94.64 kcal, shown as 95 cal; the server's quantity is
        // polled separately because it updates on its own schedule.
        await(() -> energy.getText().toString().equals("95 cal"));
        await(() -> serverMeal("20120411", MealCode.LUNCH).getFoods().get(0).getQuantity() == 1);

        // A long press opens a list dialog whose second item removes the food; the empty view then
        // shows and the server's lunch is empty.
        foods.getChildAt(0).performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        shadowOf(items).performItemClick(1);
        await(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        await(() -> serverMeal("20120411", MealCode.LUNCH).getFoods().isEmpty());

        // The right button steps to the next meal, from Lunch to PM snack.
        activity.findViewById(R.id.right).performClick();
        assertEquals(activity.getString(R.string.nutrition_pm_snack),
                ((TextView) activity.findViewById(R.id.meal_name)).getText().toString());
    }

    @Test
    public void aCustomFoodIsAddedToAMealEditedAndDeletedAndItsNameIsTakenOnce() throws Exception {
        LogFoodActivity logFood = startLogFood("20120412");
        // newCustomFood fills name and energy; the measure, serving, grams, protein and target
        // meal are set below before saving.
        CustomFoodActivity create = newCustomFood(logFood, "Smoothie", "300");
        Spinner measures = (Spinner) create.findViewById(R.id.cstm_food_measures);
        for (int i = 0; i < measures.getCount(); i++) {
            if (((Measure) measures.getItemAtPosition(i)).getCode().equals("CUP")) { // no fixed weight
                measures.setSelection(i);
            }
        }
        ((TextView) create.findViewById(R.id.serving_size_value)).setText("2");
        ((TextView) create.findViewById(R.id.serving_size_grams)).setText("120");
        ((TextView) create.findViewById(R.id.protein_value)).setText("12");
        ((CheckBox) create.findViewById(R.id.add_to_meal_box)).setChecked(true);
        ((Spinner) create.findViewById(R.id.add_to_meals)).setSelection(MealCode.LUNCH.ordinal());
        idle();
        create.findViewById(R.id.add_food_button).performClick();
        // With add-to-meal checked, saving also logs the food into Lunch, which the server's meal
        // then shows.
        await(create::isFinishing);
        Food logged = serverMeal("20120412", MealCode.LUNCH).getFoods().get(0);
        assertEquals("Smoothie 300", logged.getName() + " " + Math.round(logged.getEnergy()));

        logFood = startLogFood("20120412");
        CustomFoodActivity edit = editCustomFood(logFood, "Smoothie");
        await(() -> text(edit, R.id.energy_value).equals("300"));
        assertEquals("2.0 12.0 120.0", text(edit, R.id.serving_size_value) + " " + text(edit, R.id.protein_value)
                + " " + text(edit, R.id.serving_size_grams)); // the whole serving's grams
        ((TextView) edit.findViewById(R.id.energy_value)).setText("400");
        edit.findViewById(R.id.add_food_button).performClick();
        await(edit::isFinishing);

        // Differs from the saved Smoothie only in case, yet the save is refused with the
        // duplicate-name toast and the screen stays open.
        CustomFoodActivity duplicate = newCustomFood(logFood, "smoothie", "100");
        duplicate.findViewById(R.id.add_food_button).performClick();
        await(() -> duplicate.getString(R.string.error_food_save_duplicate_name).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(duplicate.isFinishing());

        ListView custom = (ListView) logFood.findViewById(R.id.custom_food_list);
        // The custom list on the log food screen shows the edited 400 kcal and still holds a
        // single entry.
        await(() -> custom.getCount() == 1 && Math.round(((Food) custom.getItemAtPosition(0)).getEnergy()) == 400);
        CustomFoodActivity delete = editCustomFood(logFood, "Smoothie");
        await(() -> text(delete, R.id.energy_value).equals("400"));
        // The first delete confirmation is cancelled and the second confirmed; only the second
        // empties the custom list.
        delete.findViewById(R.id.delete_food_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(delete.isFinishing()); // Cancel keeps the screen open
        delete.findViewById(R.id.delete_food_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> custom.getCount() == 0);
    }

    @Test
    public void aJoulesUsersCustomFoodIsSavedInKilocaloriesAndShownInJoules() throws Exception {
        // This user's preference makes the screens show energy in joules.
        server.addUser("joan", "pass").preferences.put("ENERGY_IN_JOULES", "true");
        AppTestSupport.signIn("joan", "pass");
        LogFoodActivity logFood = startLogFood("20120412");
        CustomFoodActivity create = newCustomFood(logFood, "Soup", "1046");
        create.findViewById(R.id.add_food_button).performClick();
        await(create::isFinishing);
        ListView custom = (ListView) logFood.findViewById(R.id.custom_food_list);
        // 1046 kJ / 4.184 = 250 kcal: the saved food holds kilocalories, and the edit screen
        // converts them back to 1046.
        await(() -> custom.getCount() == 1 && Math.round(((Food) custom.getItemAtPosition(0)).getEnergy()) == 250);
        CustomFoodActivity edit = editCustomFood(logFood, "Soup");
        await(() -> text(edit, R.id.energy_value).equals("1046"));
    }

    /** The Nutrition tab's activity, as the start screen hosts it. */
    private static NutritionActivity startNutrition() {
        return (NutritionActivity) AppTestSupport.tab(AppTestSupport.launch(), "nutrition");
    }

    /** A finger drawn across the screen, left (dx < 0) for the next day; the day loads after the swipe's delay. */
    private static void swipe(Activity activity, float dx) {
        AppTestSupport.drag(activity.findViewById(R.id.swipeViewGroup), 160, 300, 160 + dx, 300, 150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Reads as "date: label value", for example "Today: Remaining 1811".
     */
    private static String summary(Activity nutrition) {
        return text(nutrition, R.id.dateTextView) + ": " + text(nutrition, R.id.remainingLabelTextView) + " "
                + text(nutrition, R.id.remainingValueTextView);
    }

    /** The custom food screen as the log food screen opens it, once its measures are there. */
    private static CustomFoodActivity newCustomFood(LogFoodActivity logFood, String name, String energy) throws Exception {
        logFood.findViewById(R.id.newFoodButton).performClick();
        CustomFoodActivity food = (CustomFoodActivity) follow(logFood);
        await(() -> ((Spinner) food.findViewById(R.id.cstm_food_measures)).getCount() > 0);
        ((TextView) food.findViewById(R.id.edit_food_name)).setText(name);
        ((TextView) food.findViewById(R.id.energy_value)).setText(energy);
        return food;
    }

    /** Picks the custom food and opens it from the serving dialog's edit button. */
    private static CustomFoodActivity editCustomFood(LogFoodActivity logFood, String name) throws Exception {
        pick(logFood, R.id.custom_food_list, name);
        // The serving dialog the pick opened holds the edit button; follow returns the
        // CustomFoodActivity that button starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.editButton).performClick();
        return (CustomFoodActivity) follow(logFood);
    }

    private static String text(Activity activity, int id) {
        // Searches the activity's whole window, starting at its decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static LogFoodActivity startLogFood(String date) {
        // Built with only the date extra and run through setup, not hosted by the start screen.
        return Robolectric.buildActivity(LogFoodActivity.class, new Intent().putExtra("date", date)).setup().get();
    }

    /** Searches the food table and taps the named food among the results. */
    private static void searchAndPick(LogFoodActivity logFood, String query, String name) throws InterruptedException {
        ((TextView) logFood.findViewById(R.id.foodSearchText)).setText(query);
        logFood.findViewById(R.id.search).performClick();
        pick(logFood, R.id.searchResultsList, name);
    }

    /** Chooses Lunch in the open serving dialog and logs the food. */
    private static void logIntoLunch() {
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.mealTypeSpinner)).setSelection(MealCode.LUNCH.ordinal());
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
    }

    /** Taps the row of the named food once the list shows it. */
    private static void pick(Activity activity, int listId, String name) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(listId);
        // A one-element array because the lambda can only capture effectively final locals; the
        // loop keeps the last row with that name, and the check stays false while the list has
        // none.
        final int[] position = {-1};
        await(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (((Food) list.getItemAtPosition(i)).getName().equals(name)) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        // Idling lets the dialog or screen the click opens come up before the caller looks for it.
        shadowOf(list).performItemClick(position[0]);
        idle();
    }

    /** The meal as the server has it. */
    private static Meal serverMeal(String date, MealCode mealCode) {
        final Meal[] meal = new Meal[1];
        // The latch also counts down on error, so a failed request ends the wait at once and fails
        // the assertion with a null meal instead of running out the ten seconds.
        final CountDownLatch done = new CountDownLatch(1);
        MealCommand command = new MealCommand(date, mealCode);
        command.setReceiver(new DataCallback<MealResponse>() {
            public void onCommandSuccess(String name, MealResponse response) {
                meal[0] = response.getMeal();
                done.countDown();
            }

            public void onCommandError(String name, DataLoadException e) {
                done.countDown();
            }
        });
        // The callback may run off the test thread, which is why the meal is handed back through
        // an array and the latch.
        DisplayApplication.getSingleton().getHttpManager().submit(command);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS) && meal[0] != null);
        } catch (InterruptedException e) {
            // Wrapped so the helper needs no throws clause and an interrupt fails the test.
            throw new AssertionError(e);
        }
        return meal[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
