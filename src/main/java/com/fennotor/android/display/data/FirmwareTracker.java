/*
 * Offers a firmware update notice in a dialog and limits how often it appears to once per calendar
 * day. Pressing OK stores today's date, formatted yyyyMMdd, under "firmwareLastNotify" in the
 * "prefs" shared preferences. Callers check isTimeToShowDialog, which compares that stored string
 * with today's, before calling createDialog.
 */
package com.fennotor.android.display.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.fennotor.android.display.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FirmwareTracker implements DialogInterface.OnClickListener{

	private static final String FORMAT = "yyyyMMdd";
	private Activity activity; 
	
	public FirmwareTracker(Activity activity){
		this.activity = activity;
	}
	
	public Dialog createDialog()
	{
		// The back key cannot dismiss this dialog, so OK is the button that records the date.
		return new AlertDialog.Builder(activity)
         .setMessage(R.string.firmware_update_message)
         .setTitle(R.string.firmware_update_title)
         .setCancelable(false)
         .setPositiveButton(R.string.ok, this)
         .create();
	}
	
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public void onClick(DialogInterface dialog, int which)
	{
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
		String date = sdf.format(new Date());
		editor.putString("firmwareLastNotify", date);
		editor.commit();
	}
	
	@SuppressLint("SimpleDateFormat")
	public boolean isTimeToShowDialog(){
		SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
		if(prefs.contains("firmwareLastNotify")){
			SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
			String date = sdf.format(new Date());
			// Matching strings mean the same local calendar day. Any other stored value, or a
			// missing key, returns true.
			if(date.equals(prefs.getString("firmwareLastNotify", ""))){
				return false;
			}
		}
		return true;
	}
}
