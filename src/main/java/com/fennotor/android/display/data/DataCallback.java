package com.fennotor.android.display.data;

/**
 * Callback interface to notify clients of asynchronous data requests with either the requested data or an exception
 * detailing what went wrong.
 * 
 * 
 */
public interface DataCallback<T>
{
	/**
	 * Called when the data load succeeds.
	 * 
	 * @param command the command that this response is for
	 * @param data The requested data.
	 */
	public void onCommandSuccess(String command, T data);
	
	/**
	 * Called when an error occurs when the data is loaded.
	 * 
	 * @param command the command that this response is for
	 * @param e the exception that details what went wrong
	 */
	public void onCommandError(String command, DataLoadException e);
}
