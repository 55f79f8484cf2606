/*
 * Typed adapter that lets a chart receive a command's response through the untyped base callback
 * by casting it to BaseResponse.
 */
package com.fennotor.android.display;

import android.os.Handler;

import com.fennotor.android.display.api.BaseResponse;
import com.fennotor.android.display.data.DataCallback;

public class ChartDataCallback<T> extends BaseChartDataCallback implements DataCallback<T>
{
	public ChartDataCallback(Handler handler, BaseChart<? extends BaseResponse> chart)
	{
		super(handler, (BaseChart) chart);
	}

	@Override
	public void onCommandSuccess(String token, T response)
	{
		super.onCommandSuccess(token, (BaseResponse) response);
	}
}
