/*
 * Callback for meta-meal results, delivering either the list with its type string or an error
 * message.
 */
package com.fennotor.android.display.nutrition;

import com.fennotor.android.display.api.MetaMeal;

import java.util.List;

public interface MetaMealListListener {
    void onMetaMealsAvailable(List<MetaMeal> metaMeals, String metaMealType);
    void onError(String msg);
}
