package com.fennotor.android.display;

import android.os.Handler;

import com.fennotor.android.display.api.BaseResponse;
import com.fennotor.android.display.api.BurnResponse;
import com.fennotor.android.display.data.DataCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * BurnChart-specific {@link DataCallback} that also updates the synced state of other charts.
 */
public class BurnChartDataCallback extends BaseChartDataCallback implements DataCallback<BurnResponse> {

    private final List<BaseChart<?>> otherCharts = new ArrayList<BaseChart<?>>();

    /**
     * The collection is copied, so later changes to the caller's collection do not affect this
     * callback.
     */
    public BurnChartDataCallback(Handler handler, Collection<BaseChart<?>> otherCharts, BaseChart<? extends BaseResponse> thisChart){
        super(handler, thisChart);
        this.otherCharts.addAll(otherCharts);
    }

    /**
     * Marks the other charts as synced when the burn data has any energy, then passes the response on.
     */
    @Override
    public void onCommandSuccess(final String tag, BurnResponse burnResponse){
        // Any nonzero total energy marks the other charts as synced. This happens before the base
        // callback handles the response.
        boolean synced = (burnResponse.getBurnData().getTotalEnergy() != 0);
        for (BaseChart<?> otherChart : otherCharts) {
            otherChart.setSynced(synced);
        }

        super.onCommandSuccess(tag, burnResponse);
    }
}
