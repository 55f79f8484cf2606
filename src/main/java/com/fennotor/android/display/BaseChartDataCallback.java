package com.fennotor.android.display;

import android.os.Handler;

import com.fennotor.android.display.api.BaseResponse;
import com.fennotor.android.display.data.DataLoadException;

/**
 * Hands a chart's data command result to its chart on the handler's thread: a response becomes
 * the chart's data, and either way the chart stops loading and refreshes.
 */
public class BaseChartDataCallback
{
	private final Handler handler;
	/**
	 * Raw, so that one callback class serves charts of every response type.
	 */
	private final BaseChart chart;

	public BaseChartDataCallback(Handler handler, BaseChart chart)
	{
		this.handler = handler;
		this.chart = chart;
	}

	@SuppressWarnings("unchecked")
	public void onCommandSuccess(String command, final BaseResponse response)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Set before refresh, so refresh compares this response's date with the displayed
				// one.
				chart.setBaseResponse(response);
				// Loading must be cleared first, or refresh would show only the loading mask.
				chart.setLoading(false);
				chart.refresh();
			}
		});
	}

	public void onCommandError(String command, DataLoadException e)
	{
		// The chart keeps its last response, which refresh then shows as a failed load for the
		// displayed date.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				chart.setLoading(false);
				chart.refresh();
			}
		});
	}
}
