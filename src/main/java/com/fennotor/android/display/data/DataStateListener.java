package com.fennotor.android.display.data;

/**
 * Notified when a load begins for a command key.
 */
public interface DataStateListener
{
	/**
	 * Called when a load starts.
	 * 
	 * @param key the command Key
	 */
	public void loadStart(String key);
}
