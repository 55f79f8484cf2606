package com.fennotor.android.display.nutrition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.display.api.Food;
import com.fennotor.android.display.api.Meal;
import com.fennotor.android.display.api.MealResponse;
import com.fennotor.android.display.data.DataCallback;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.http.LoginStatus;
import com.fennotor.android.display.http.MealCommand;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.stub.server.StandInServer;
import com.fennotor.stub.server.Store;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Logging a food (LogFoodActivity) and a meal's foods (MealFoodsActivity), started as
 * NutritionActivity starts them, against the stand-in server. The food table's apple has 0.52
 * kcal a gram, 182 g an item and 125 g a cup.
 */
@RunWith(RobolectricTestRunner.class)
public class MealFoodsJobsTest {
    private static StandInServer server;
    private static Store.User user;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = StandInServer.start();
            user = server.addUser("bob", "secret");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("environmentName", "DEVELOPMENT").commit();
        DisplayApplication.getSingleton().getHttpManager().loadEnvironmentFromSettings(RuntimeEnvironment.getApplication());
        assertEquals(LoginStatus.SUCCESS, OAuthManager.getInstance().login("bob", "secret"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    @Test
    public void aFoundFoodIsLoggedIntoTheChosenMealOnceAndThenListedAsFrequent() throws Exception {
        LogFoodActivity logFood = startLogFood("20120410");
        ((TextView) logFood.findViewById(R.id.foodSearchText)).setText("apple");
        logFood.findViewById(R.id.search).performClick();
        pick(logFood, R.id.searchResultsList, "Apple, raw");

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.servingTextView)).setText("2");
        Spinner measures = (Spinner) dialog.findViewById(R.id.measureSpinner);
        for (int i = 0; i < measures.getCount(); i++) {
            if (measures.getItemAtPosition(i).toString().equals(logFood.getString(R.string.cup_code))) {
                measures.setSelection(i);
            }
        }
        ((Spinner) dialog.findViewById(R.id.mealTypeSpinner)).setSelection(MealCode.LUNCH.ordinal());
        idle();
        assertEquals("130 cal", ((TextView) dialog.findViewById(R.id.calorieTextView)).getText().toString());
        dialog.findViewById(R.id.okButton).performClick();
        await(() -> logFood.isFinishing());
        await(() -> serverMeal("20120410", MealCode.LUNCH).getFoods().size() == 1);
        assertEquals(130, Math.round(serverMeal("20120410", MealCode.LUNCH).getFoods().get(0).getEnergy()));

        LogFoodActivity again = startLogFood("20120410");
        pick(again, R.id.frequent_food_list, "Apple, raw");
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.mealTypeSpinner)).setSelection(MealCode.LUNCH.ordinal());
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        await(() -> "Apple, raw is already in Lunch.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertEquals(1, serverMeal("20120410", MealCode.LUNCH).getFoods().size());
    }

    @Test
    public void aMealsFoodsShowTheirEnergyAndAServingIsChangedAndAFoodRemoved() throws Exception {
        server.logFood(user, "20120411", "L", 1, 2);
        Intent intent = new Intent().putExtra("date", "20120411").putExtra("mealCode", "L");
        MealFoodsActivity activity = Robolectric.buildActivity(MealFoodsActivity.class, intent).setup().get();
        ListView foods = (ListView) activity.findViewById(R.id.food_list);
        TextView energy = (TextView) activity.findViewById(R.id.meal_energy);
        await(() -> foods.getAdapter().getCount() == 1 && foods.getChildCount() == 1);
        assertEquals("189 cal", energy.getText().toString());

        shadowOf(foods).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.mealTypeSpinner).getVisibility());
        ((TextView) dialog.findViewById(R.id.servingTextView)).setText("1");
        dialog.findViewById(R.id.okButton).performClick();
        await(() -> energy.getText().toString().equals("95 cal"));
        await(() -> serverMeal("20120411", MealCode.LUNCH).getFoods().get(0).getQuantity() == 1);

        foods.getChildAt(0).performLongClick();
        idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        shadowOf(items).performItemClick(1);
        await(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        await(() -> serverMeal("20120411", MealCode.LUNCH).getFoods().isEmpty());

        activity.findViewById(R.id.right).performClick();
        assertEquals(activity.getString(R.string.nutrition_pm_snack),
                ((TextView) activity.findViewById(R.id.meal_name)).getText().toString());
    }

    private static LogFoodActivity startLogFood(String date) {
        return Robolectric.buildActivity(LogFoodActivity.class, new Intent().putExtra("date", date)).setup().get();
    }

    /** Taps the row of the named food once the list shows it. */
    private static void pick(Activity activity, int listId, String name) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(listId);
        final int[] position = {-1};
        await(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (((Food) list.getItemAtPosition(i)).getName().equals(name)) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        shadowOf(list).performItemClick(position[0]);
        idle();
    }

    /** The meal as the server has it. */
    private static Meal serverMeal(String date, MealCode mealCode) {
        final Meal[] meal = new Meal[1];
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
        DisplayApplication.getSingleton().getHttpManager().submit(command);
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS) && meal[0] != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return meal[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a condition that the app's threads and the main looper's messages make true. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
