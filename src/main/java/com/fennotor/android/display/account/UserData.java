/*
 * Declares an empty class with no fields or methods in this package.
 */
package com.fennotor.android.display.account;

public class UserData {}
