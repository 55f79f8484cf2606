/*
 * Empty Throwable that SupportActivity passes to ACRA to produce user-requested log reports.
 */
package com.fennotor.android.display.account;

public class UserLog extends Throwable
{
}
