/*
 * Maps each MealCode to its drawable icon, its meal-name string and its add-food prompt resource
 * id, and steps through a fixed daily cycle of meals. Every method is a static switch with a
 * fallback for constants it does not list: 0, addFood_default, or null. Passing a null meal throws
 * NullPointerException, because a Java switch on an enum dereferences its argument.
 */
package com.fennotor.android.display.nutrition;

import com.fennotor.android.display.R;

public class MealUtils {
    /**
     * AM_SNACK and PM_SNACK share one icon, so the icon alone cannot tell the two snacks apart;
     * getMealName does.
     */
    public static int getIcon(MealCode meal) {
        // 0 is returned for any constant not listed below, and 0 is never a valid Android resource
        // id, so callers should check the result before using it.
        int icon = 0;
        switch (meal) {
            case BREAKFAST:
                icon = R.drawable.ic_meals_sunrise;
                break;
            case LUNCH:
                icon = R.drawable.ic_meals_sunfull;
                break;
            case DINNER:
                icon = R.drawable.ic_meals_moonhalf;
                break;
            case AM_SNACK:
                icon = R.drawable.ic_meals_sunhalf;
                break;
            case PM_SNACK:
                icon = R.drawable.ic_meals_sunhalf;
                break;
            case LATE_SNACK:
                icon = R.drawable.ic_meals_moonfull;
                break;
        }

        return icon;
    }

    /**
     * Like getIcon, this falls back to 0 for an unlisted constant rather than a default string.
     */
    public static int getMealName(MealCode meal) {
        int name = 0;
        switch (meal) {
            case BREAKFAST:
                name = R.string.nutrition_breakfast;
                break;
            case LUNCH:
                name = R.string.nutrition_lunch;
                break;
            case DINNER:
                name = R.string.nutrition_dinner;
                break;
            case AM_SNACK:
                name = R.string.nutrition_am_snack;
                break;
            case PM_SNACK:
                name = R.string.nutrition_pm_snack;
                break;
            case LATE_SNACK:
                name = R.string.nutrition_late_snack;
                break;
        }

        return name;
    }

    public static int getAddFoodText(MealCode meal) {
        // Unlike getMealName, this starts from addFood_default, so an unlisted constant still
        // yields a usable string id instead of 0.
        int name = R.string.addFood_default;
        switch (meal) {
            case BREAKFAST:
                name = R.string.add_breakfast;
                break;
            case LUNCH:
                name = R.string.add_lunch;
                break;
            case DINNER:
                name = R.string.add_dinner;
                break;
            case AM_SNACK:
                name = R.string.add_amSnack;
                break;
            case PM_SNACK:
                name = R.string.add_pmSnack;
                break;
            case LATE_SNACK:
                name = R.string.add_lateSnack;
                break;
        }

        return name;
    }

    /**
     * Steps backward through the cycle BREAKFAST, AM_SNACK, LUNCH, PM_SNACK, DINNER, LATE_SNACK,
     * with BREAKFAST wrapping to LATE_SNACK; an unlisted constant gives null.
     */
    public static MealCode getPreviousMeal(MealCode meal) {
        MealCode prevMeal = null;
        switch (meal) {
            case BREAKFAST:
                prevMeal = MealCode.LATE_SNACK;
                break;
            case LUNCH:
                prevMeal = MealCode.AM_SNACK;
                break;
            case DINNER:
                prevMeal = MealCode.PM_SNACK;
                break;
            case AM_SNACK:
                prevMeal = MealCode.BREAKFAST;
                break;
            case PM_SNACK:
                prevMeal = MealCode.LUNCH;
                break;
            case LATE_SNACK:
                prevMeal = MealCode.DINNER;
                break;
        }

        return prevMeal;
    }

    /**
     * Exact inverse of getPreviousMeal for the six listed meals: for example, getNextMeal(DINNER)
     * is LATE_SNACK and getPreviousMeal(LATE_SNACK) is DINNER. LATE_SNACK wraps forward to
     * BREAKFAST.
     */
    public static MealCode getNextMeal(MealCode meal) {
        MealCode nextMeal = null;
        switch (meal) {
            case BREAKFAST:
                nextMeal = MealCode.AM_SNACK;
                break;
            case LUNCH:
                nextMeal = MealCode.PM_SNACK;
                break;
            case DINNER:
                nextMeal = MealCode.LATE_SNACK;
                break;
            case AM_SNACK:
                nextMeal = MealCode.LUNCH;
                break;
            case PM_SNACK:
                nextMeal = MealCode.DINNER;
                break;
            case LATE_SNACK:
                nextMeal = MealCode.BREAKFAST;
                break;
        }

        return nextMeal;
    }
}
