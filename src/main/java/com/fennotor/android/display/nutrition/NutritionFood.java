/*
 * Mutable holder for one food's name, calorie count, unit string and amount, read and written
 * through plain accessors. Fields start as null or zero until set, and no setter checks the values
 * it receives.
 */
package com.fennotor.android.display.nutrition;

public class NutritionFood {
    private String name = null;
    private int cals = 0;
    private String units = null;
    /**
     * The amount is a float so fractional portions such as 0.5 fit.
     */
    private float amount = 0;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCals(int cals) {
        this.cals = cals;
    }

    public int getCals() {
        return this.cals;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getUnits() {
        return this.units;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return this.amount;
    }
}
