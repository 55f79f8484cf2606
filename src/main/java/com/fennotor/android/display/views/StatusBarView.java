/*
 * Shows the armband's connection status, name and battery level in a bar, reading every value from
 * the application's ArmbandDataManager. Construction inflates the status_bar layout and caches its
 * child views. When the context is an Activity, it also paints the current state and battery, and
 * hides the whole bar unless the manager reports a Bluetooth armband. While its window is visible
 * the bar is registered as a listener: state changes repaint the status through updateStatusText,
 * and data updates only refresh the battery image. The "prefs" shared preferences supply a stored
 * timestamp string whenever the GUI status asks for fuzzy time.
 */
package com.fennotor.android.display.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennotor.android.display.ArmbandDataListener;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandGuiStatus;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

public class StatusBarView extends FrameLayout implements ArmbandDataListener {

	private static final Logger logger = Logger.getInstance(StatusBarView.class);

	private ArmbandDataManager dataManager = null;

	private TextView statusView = null;
	private TextView armbandNameView = null;
	private ImageView batteryIndicator = null;
	private View statusDetailView = null;
	private ImageView statusImage = null;
	private Animation blinkAnimation = null;
	private SharedPreferences sharedPrefs;

	public StatusBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The preferences are read only in updateStatusText, for the stored armband timestamp.
		this.sharedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		init();
	}

    public StatusBarView(Context context) {
        super(context);
        this.sharedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        init();
    }

    private void init() {
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.status_bar, this);

        blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.status_blink);

        statusView = (TextView) findViewById(R.id.statusView);
        armbandNameView = (TextView) findViewById(R.id.statusBar_armbandName);
        // Placeholder text; with an Activity context, updateStatusText replaces it a few lines
        // below.
        statusView.setText("Not connected");
        batteryIndicator = (ImageView) findViewById(R.id.battery_indicator_image);
        statusDetailView = findViewById(R.id.statusBar_statusDetail);
        statusImage = (ImageView) findViewById(R.id.statusIcon);

        Context context = getContext();
        // Only an Activity context reaches the application's data manager; otherwise dataManager
        // stays null and the visibility callback does nothing.
        if (context instanceof Activity) {
            DisplayApplication app = (DisplayApplication) ((Activity) context).getApplication();
            dataManager = app.getArmbandDataManager();
            updateStatusText(dataManager.getArmbandState());
            updateBatteryLevel(dataManager.getArmbandBatteryLevel());
            // Any value other than BLUETOOTH_ARMBAND_TRUE hides the bar, and nothing in this class
            // sets it back to VISIBLE.
            if (dataManager.isArmbandBluetooth() != ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE) {
                this.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Listening is tied to window visibility. The refresh on VISIBLE picks up any state or battery
     * change that happened while the view was unregistered.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        if (dataManager == null) {
            return;
        }
        if (visibility == View.VISIBLE) {
            dataManager.addArmbandDataListener(this);
            updateStatusText(dataManager.getArmbandState());
            updateBatteryLevel(dataManager.getArmbandBatteryLevel());
        }
        else {
            dataManager.removeArmbandDataListener(this);
        }
    }

    private void updateBatteryLevel(int batteryLevel) {
    	// The battery level is passed unchanged as the image's drawable level, and the drawable
    	// decides what each level looks like; no range check is done here.
    	batteryIndicator.setImageLevel(batteryLevel);
	}

	/**
	 * This needs a non-null dataManager, because it reads the armband name. Every caller reaches
	 * it only after dataManager was set: init inside the Activity branch, the visibility callback
	 * after its null check, and listener callbacks, which arrive only after registration.
	 */
	private void updateStatusText(ArmbandStatus state) {
        armbandNameView.setVisibility(View.VISIBLE);
        batteryIndicator.setVisibility(View.VISIBLE);
        statusDetailView.setVisibility(View.VISIBLE);
        statusImage.setVisibility(View.VISIBLE);
        logger.d("Updating status bar status to : " + state);

        // The GUI status derived from the raw state supplies the text, colour, icon, blink flag
        // and detail visibility used below.
        ArmbandGuiStatus status = ArmbandGuiStatus.createArmbandStatus(state);

        // With fuzzy time, the stored timestamp string is shown; if none was ever saved, the
        // "unavailable" string is shown instead.
        if (status.isShowFuzzyTime()) {
            String fuzzyTime = sharedPrefs.getString("FennoTor_Armband_Timestamp_Key", null);
            if (fuzzyTime == null) {
                fuzzyTime = getContext().getString(R.string.armband_link_status_unavailable);
            }
            statusView.setText(fuzzyTime);
        }
        else {
            statusView.setText(status.getTextId());
        }
        statusView.setTextColor(getResources().getColor(status.getTextColorId()));
        statusImage.setImageResource(status.getIconId());
        if(status.isAnimate()){
        	statusImage.setAnimation(blinkAnimation);
        }
        else{
        	statusImage.setAnimation(null);
        }

        // The default armband name is not shown
        String s = "Armband".equals(dataManager.getArmbandName()) ? "" : dataManager.getArmbandName();
        armbandNameView.setText(s);

        // This overrides the VISIBLE set at the top, so the detail area ends up following the
        // status's battery visibility.
        statusDetailView.setVisibility(status.getBatteryVisibilty());
    }


    @Override
    public void armbandDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source) {
        // Data updates refresh only the battery image; status text changes arrive through
        // armbandStateChanged.
        updateBatteryLevel(dataManager.getArmbandBatteryLevel());
    }


    /**
     * Error and service lifecycle callbacks are deliberately left empty.
     */
    @Override
    public void armbandError(UpdateErrorResponse response) {

    }


    @Override
    public void armbandServiceGone() {

    }


    @Override
    public void armbandServiceReady(ArmbandDataManager dataManager) {

    }


    @Override
    public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState) {
        updateStatusText(newState);
    }


    @Override
    public void armbandTodayDataUpdated(DashboardDataSet dashboardDataSet, ArmbandDataManager.UpdateSource updateSource) {

    }


    @Override
    public void armbandYesterdayDataUpdated(DashboardDataSet dashboardDataSet, ArmbandDataManager.UpdateSource updateSource) {

    }
	
}
