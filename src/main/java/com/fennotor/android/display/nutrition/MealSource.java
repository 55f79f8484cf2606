package com.fennotor.android.display.nutrition;

/**
 * Where a meal came from, sent as the meal's sCode.
 */
public enum MealSource {
    /**
     * The server receives the code string, so renaming the constant does not change what is sent.
     */
    USER_ENTRY("USER_ENTRY");

    private final String code;

    private MealSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
