package com.fennotor.android.display.nutrition;

/**
 * The meals of a day, in the order they are eaten, with the codes the server uses.
 */
public enum MealCode {
    /**
     * The left and right buttons treat this list as a ring, and each wrap moves the date by a day.
     */
    BREAKFAST("B"),
    AM_SNACK("S1"),
    LUNCH("L"),
    PM_SNACK("S2"),
    DINNER("D"),
    LATE_SNACK("S3");

    private final String code;

    private MealCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static MealCode fromCode(String code) {
        for (MealCode mealCode : values()) {
            // The call is on the constant's code, so a null argument fails to match and falls
            // through to null.
            if (mealCode.code.equals(code)) {
                return mealCode;
            }
        }
        return null;
    }
}
