/*
 * Shows one day's dashboard and keeps it in step with armband uploads and server data. Every date
 * change (the today button, swipes, refreshes) goes through setSelectedDate. It posts a
 * DataRequest that asks DashboardDataManager for that day, and results return through the
 * DashboardDataListener callbacks while the activity is resumed; only results for the displayed
 * date reach DashboardView. A broadcast receiver, registered between onStart and onStop, updates
 * the progress view, the interaction button and the data as upload and armband-state actions
 * arrive. The last-update text is recomputed each minute and stored in shared preferences for
 * ArmbandDataManager's text display.
 */
package com.fennotor.android.display;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotor.android.bluetooth.ArmbandState;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.FirmwareTracker;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.data.model.User;
import com.fennotor.android.display.views.UploadProgressView;
import com.fennotor.android.utils.Logger;
import com.fennotor.android.widget.ArmbandInteractionButtonHandler;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The dashboard screen.
 *
 */
public class DashboardActivity extends CalendarSwipeActivity implements DashboardDataListener {

    /**
     * Keys in the "prefs" file. The server key holds the last HTTP sync time in milliseconds,
     * written by httpDataUpdated; the armband key holds formatted text and the raw key holds
     * milliseconds, both written by showLastUpdateDate.
     */
    public static final String SHARED_PREFS_SERVER_TIMESTAMP_KEY = "FennoTor_Server_Timestamp_Key";
    public static final String SHARED_PREFS_ARMBAND_TIMESTAMP_KEY = "FennoTor_Armband_Timestamp_Key";
    public static final String SHARED_PREFS_ARMBAND_TIMESTAMP_RAW_KEY = "FennoTor_Armband_Timestamp_Raw_Key";
    
    private static final Logger logger = Logger.getInstance( DashboardActivity.class );
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int FIRMWARE_UPDATE_DIALOG = 1;

    private TextView mLastUpdateTextView = null;
    private TextView mDateTextView = null;
    private DashboardView mDashboardView;
    private View mDashboardDay;
    private View navTodayButton;
    
    /**
     * Registration date of the cached user, set in onResume and returned by getFirstValidDate; it
     * stays empty when the user cannot be loaded.
     */
    private String mFirstDate = "";
    
    private FirmwareTracker mFirmwareTracker = new FirmwareTracker(this);
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;
    
    private ArmbandDataManager mArmbandDataManager;
    
    private UploadProgressView mUploadProgressView;
    /**
     * One thread that runs the delayed end-of-wait timer started by
     * BLUETOOTH_SERVICE_UPLOAD_FINISHED; onDestroy shuts it down.
     */
    private ScheduledThreadPoolExecutor mTimeoutThreadPool = new ScheduledThreadPoolExecutor(1);
    
    private SoundManager soundManager;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	logger.i("Dashboard Activity received intent:" +intent.getAction());
        	// Marking the upload as running keeps a later BLUETOOTH_SERVICE_UPDATE from hiding the
        	// progress view.
        	if("BLUETOOTH_SERVICE_UPLOAD_BEGIN".equals(intent.getAction())) {
        		refreshData(getDisplayedDate());
        		mUploadProgressView.showArmbandReset();
        		mArmbandDataManager.setUploading(true);       		
        	} else if ("BLUETOOTH_SERVICE_UPLOAD_SUCCESS".equals(intent.getAction())) {
        		logger.i("Refreshing data!");
        		Toast.makeText(getBaseContext(), "FennoTor Armband data uploaded", Toast.LENGTH_LONG).show();
        		mUploadProgressView.hideProgress();
        		
        		refreshData(getDisplayedDate());
            } else if ("BLUETOOTH_SERVICE_UPLOAD_SUCCESS_NO_ARMBAND_CONNECTED".equals(intent.getAction())) {
                Toast.makeText(getBaseContext(), "FennoTor Armband data uploaded", Toast.LENGTH_LONG).show();
                mUploadProgressView.hideProgress();
                refreshData(getDisplayedDate());
        	} else if ("BLUETOOTH_SERVICE_UPLOAD_FAIL".equals(intent.getAction())) {
        		Toast.makeText(getBaseContext(), "FennoTor Armband data upload failed", Toast.LENGTH_LONG).show();
        		mUploadProgressView.hideProgress();
        	} else if ("BLUETOOTH_SERVICE_FIRMWARE_UPDATE".equals(intent.getAction())) {
        		if (mFirmwareTracker.isTimeToShowDialog()) {
        			showDialog(FIRMWARE_UPDATE_DIALOG);
        		}
        	} else if ("BLUETOOTH_SERVICE_UPDATE".equals(intent.getAction())) {
        		if (!mArmbandDataManager.isUploading()) {
        			mUploadProgressView.hideProgress();
        		}
        	} else if ("BLUETOOTH_SERVICE_STATE".equals(intent.getAction())) {
        	    // If the intent lacks the extra, the state falls back to STATE_NONE.
        	    ArmbandState state = ArmbandState.fromCode(
        	        intent.getIntExtra("STATE_EXTRA", ArmbandState.STATE_NONE.getCode()));
        	    if (armbandInteractionButtonHandler != null) {
        	        // Once the armband is communicating or connected, the button's after-upload
        	        // wait is ended; every state change then refreshes the button.
        	        if (state.equals(ArmbandState.STATE_COMMUNICATING) || state.equals(ArmbandState.STATE_CONNECTED)) {
        	            armbandInteractionButtonHandler.endAfterUploadWait();
        	        }
        	        armbandInteractionButtonHandler.refresh();
        	    }
        	} else if ("com.fennotor.android.display.ArmbandInterActivity.UPLOAD_INITIATED".equals(intent.getAction())) {
        	    if (armbandInteractionButtonHandler != null) {
                    armbandInteractionButtonHandler.startAfterUploadWait();
        	    }
        	    mUploadProgressView.showUpload();
            } else if ("BLUETOOTH_SERVICE_UPLOAD_FINISHED".equals(intent.getAction())) {
                // This is the same "prefs" file that mPrefs reads.
                SharedPreferences.Editor se = getSharedPreferences("prefs", MODE_PRIVATE).edit();
                se.putLong("lastUploadFinishedTimestamp", System.currentTimeMillis());
                se.commit();

                // Thirty-three seconds after an upload finishes, the button's wait is ended even
                // if no state broadcast arrived. The timer thread hands the view work to the UI
                // thread through handler.post.
                mTimeoutThreadPool.schedule(new Runnable() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (armbandInteractionButtonHandler != null) {
                                    armbandInteractionButtonHandler.endAfterUploadWait();
                                    armbandInteractionButtonHandler.refresh();
                                }
                            }
                        });                       
                    }
                }, 33, TimeUnit.SECONDS);
            }
        	
        	// Every received action, matched or not, ends with a button refresh posted to the UI
        	// thread. The null check is repeated inside the post because the handler may be
        	// cleared before the post runs.
        	if (armbandInteractionButtonHandler != null) {
	        	handler.post(new Runnable() {
	        	    @Override
	        	    public void run() {
	        	        if (armbandInteractionButtonHandler != null) {
	        	            armbandInteractionButtonHandler.refresh();
	        	        }
	        	    }
	        	});
        	}
        }
    };
  
    /**
     * Stays null unless the armband is Bluetooth (see configureUploadButton), so every use checks
     * for null first.
     */
    private ArmbandInteractionButtonHandler armbandInteractionButtonHandler = null;
    
    /**
     * Posts itself again every 60 seconds; onStart starts the loop and onStop removes it.
     */
    private final Runnable showLastUpdateDate = new Runnable() {
        @Override
        public void run() {
            showLastUpdateDate();
            handler.postDelayed(this, 60000L);
        }
    };
    
    /**
     * Debounces date requests: each call cancels the request still queued and posts a new one
     * after delay ms. For example, two swipes within the delay fetch only the second date, while
     * the shown date text changes at once.
     */
    @Override
    protected void setSelectedDate (String date, long delay) {

    	logger.d( "Setting selected date to " + date );
    	displayedDate = date;

    	showDate( displayedDate );

		// The lock keeps the cancel and the replacement of pendingRequest together, so a queued
		// request is never left without being cancelled.
		synchronized ( this ) {
			if ( pendingRequest != null ) {
				handler.removeCallbacks( pendingRequest );
			}

			pendingRequest = getDataRequestRunnable( date );
		}

		handler.postDelayed( pendingRequest, delay );
    }

    @Override
    public void onCreate ( Bundle savedInstanceState ){
        
        logger.i( "onCreate" );
        super.onCreate( savedInstanceState );
        soundManager = SoundManager.getInstance();
        setContentView( com.fennotor.android.display.R.layout.dashboard );
        
        mPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
        mEditor = mPrefs.edit();
        
        mUploadProgressView = (UploadProgressView) findViewById(R.id.upload_progress_view);
        
        navTodayButton = findViewById(R.id.navTodayButton);
        navTodayButton.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick ( View v ) {
            	
            	setSelectedDate( DateUtils.getToday(), 0 );
            }
        } );

        // Must come before configureUploadButton, which reads the armband type from this manager.
        mArmbandDataManager = ArmbandDataManager.getAppSingleton(this);
        
        this.configureUploadButton();
        
        mDateTextView = (TextView) findViewById( R.id.dateTextView );
        mDashboardView = (DashboardView) findViewById( R.id.dashboardView );
        mDashboardDay = findViewById( R.id.dashboardDay );
        mLastUpdateTextView = (TextView) findViewById( R.id.dashboard_last_update_textview );
        
        // Runs after the view lookups because showDate writes to mDateTextView.
        setSelectedDate( DateUtils.getToday(), 0 );
    }
    
    private void configureUploadButton() {
        TextView textView = (TextView) findViewById(R.id.armbandInteractivityButton);
        
        // 2: Bluetooth armband
        if(mArmbandDataManager.isArmbandBluetooth()!=ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE) {
            // A non-Bluetooth armband gets no interaction button: the view is removed from the
            // header and the handler stays null.
            ViewGroup layout = (ViewGroup) findViewById(R.id.dashHeader);
            layout.removeView(textView);
        } else {
            textView.setEnabled(true);
            armbandInteractionButtonHandler = new ArmbandInteractionButtonHandler(this, textView, mArmbandDataManager);
        }
    }
        
    @Override
    protected void onResume () {
        
        logger.i( "onResume" );
        super.onResume();
        
        // On a DataLoadException, mFirstDate keeps its last value (empty at first).
        try {
			UserDAO dao = new UserDAO(mPrefs);
			User user = dao.loadFromCache();
			mFirstDate = user.getRegistrationDate();
		} catch (DataLoadException e) {
			logger.e(e, "Error loading user");
		}

        // Register oneself with the dashboard data manager.
        DashboardDataManager.getInstance().addDashboardDataListener( this );
        
        // Refresh the armband interaction button.
        if (armbandInteractionButtonHandler != null) {
        	armbandInteractionButtonHandler.refresh();
        }
        
        // Reloads the displayed date on every resume, because updates that arrived while paused
        // were not delivered to this listener.
        refreshData( getDisplayedDate() );
    }

    @Override
    protected void onStart() {
        logger.i( "onStart" );

        super.onStart();

        handler.post(showLastUpdateDate);
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("BLUETOOTH_SERVICE_UPLOAD_BEGIN");
        filter.addAction("BLUETOOTH_SERVICE_UPLOAD_SUCCESS");
        filter.addAction("BLUETOOTH_SERVICE_UPLOAD_SUCCESS_NO_ARMBAND_CONNECTED");
        filter.addAction("BLUETOOTH_SERVICE_UPLOAD_FAIL");
        filter.addAction("BLUETOOTH_SERVICE_FIRMWARE_UPDATE");
        filter.addAction("BLUETOOTH_SERVICE_UPDATE");
        filter.addAction("BLUETOOTH_SERVICE_UPLOAD_FINISHED");
        filter.addAction("BLUETOOTH_SERVICE_STATE");
        filter.addAction("com.fennotor.android.display.ArmbandInterActivity.UPLOAD_INITIATED");
        // Upload broadcasts are only received while the activity is started; onStop unregisters
        // this receiver.
        this.registerReceiver(mReceiver, filter);
    }
    
    @Override
    protected void onPause () {

    	super.onPause();
        
        // Pairs with the registration in onResume, so callbacks stop while the activity is paused.
        DashboardDataManager.getInstance().removeDashboardDataListener( this );
    }
    
    @Override
    protected void onStop() {
        logger.i( "onStop" );
        super.onStop();
        handler.removeCallbacks(showLastUpdateDate);
        this.unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy () {

        logger.i( "onDestroy" );

        mTimeoutThreadPool.shutdownNow();

        // The handler is cleared here so that callbacks still queued afterwards, such as posts
        // from the 33-second timer or the refresh posts, skip it.
        if (armbandInteractionButtonHandler != null) {
            armbandInteractionButtonHandler.finish();
            armbandInteractionButtonHandler = null;
        }
        
        super.onDestroy();
    }

    //=============================================================
    // DashboardDataListener methods
    //=============================================================
    @Override 
    public void bluetoothDataUpdated ( DashboardDataSet dataSet ) {
        
    }
    
    /**
     * The view update is posted to the handler, so this callback may be invoked from any thread.
     * Data for a date other than the displayed one is ignored, but the last-update text is
     * refreshed in every case.
     */
    @Override
    public void dataUpdated(final DashboardDataSet dataSet) {

        String date = dataSet.getCanonicalDate();

        if ( getDisplayedDate().equalsIgnoreCase( date ) ) {
        	 handler.post(new Runnable() {
	                @Override
	                public void run() {
	                    mDashboardView.setDashboardDataSet(dataSet);
	                }
	            } );
         
        	 // Queued after the data post, so the calendar is removed only once the new data set
        	 // is in the view.
        	 handler.post( removeCalendar );
        }
        
        showLastUpdateDate();
    }
    
    //call this one each minute
    private void showLastUpdateDate() {
        // This literal equals SHARED_PREFS_SERVER_TIMESTAMP_KEY; -1 means no sync is stored, and
        // the "unavailable" text is kept.
        Long lastUpdate = mPrefs.getLong("FennoTor_Server_Timestamp_Key", -1);
        String lastUpdateString = getString(R.string.armband_link_status_unavailable);
        if (lastUpdate != null && lastUpdate != -1) {
        	long now = System.currentTimeMillis();
	        lastUpdateString = String.format(getResources().getString(R.string.last_data_update),
	        								 getRelativeTimeSpanString(lastUpdate, now, 60000L));
        }
        
        final String last = lastUpdateString;
        handler.post(new Runnable() { 
            @Override
            public void run() {
                mLastUpdateTextView.setText(last);
            }
        });

        lastUpdateString = last;
        ArmbandDataManager dMan = ArmbandDataManager.getAppSingleton(getApplicationContext());
        Date updateDate = (dMan != null) ? dMan.getLastUpdateDate() : null;

        // The armband time is formatted on its own and is not shown in mLastUpdateTextView. Under
        // 60 s it gives the "recent" string; at 62 s it gives last_data_update with "a moment
        // ago", and at 5 minutes the Android relative span.
        if(updateDate != null) {
        	long now = System.currentTimeMillis();
            if(now-updateDate.getTime() < 60000L) {
            	lastUpdateString = getResources().getString(R.string.last_data_update_recent);
            } else {
            	lastUpdateString = String.format(getResources().getString(R.string.last_data_update),
   						 						 getRelativeTimeSpanString(updateDate.getTime(), now, 60000L));
            }
            
            // The raw time is written only when the armband has a date.
            mEditor.putLong(SHARED_PREFS_ARMBAND_TIMESTAMP_RAW_KEY, updateDate.getTime());
        } 
        
        // With no armband date, the server-based text is stored here instead.
        mEditor.putString(SHARED_PREFS_ARMBAND_TIMESTAMP_KEY, lastUpdateString);
        mEditor.commit();
        // Called after the commit, so the manager can read the text just stored.
        ArmbandDataManager.getAppSingleton(this.getApplicationContext()).updateTextDisplay();
    }
    
    /**
     * Worked example: with now - time = 40000, 40000 ≤ 65000 gives "a moment ago"; 300000 goes to
     * Android's formatter with minInterval as the minimum resolution. Math.abs makes a time
     * slightly in the future count as a moment ago too.
     */
    private CharSequence getRelativeTimeSpanString(long time, long now, long minInterval) {
		// Times within 65 seconds of now are shown as "a moment ago".
		final long momentAgoLimit = 65000L;
		CharSequence rs = (Math.abs(now - time) <= momentAgoLimit) ? "a moment ago" :
							android.text.format.DateUtils.getRelativeTimeSpanString(time, now, minInterval);
		return rs;
    }

	@Override
	public void httpDataUpdated(DashboardDataSet dataSet) {
	    // A data set without a sync date leaves the stored server timestamp unchanged.
	    if(dataSet.getSyncDate() != null) {
	        mEditor.putLong(SHARED_PREFS_SERVER_TIMESTAMP_KEY, dataSet.getSyncDate().getTime());
	        mEditor.commit();
	    }
	}
	
	@Override
	protected void showContentView() {

		mDashboardDay.setVisibility( View.VISIBLE );
	}
	
	@Override
	protected void hideContentView() {

		mDashboardDay.setVisibility( View.GONE );
	}

	private void refreshData ( String date ) {

		setSelectedDate( date, 0 );
	}

	@Override
	protected void onDateChange (String date) {
		
		showDate( date );
	}
	
	@Override
	protected void onDateSelected () {
		showDate( getDisplayedDate() );
		
		// The today button is disabled while today is displayed.
		if ( DateUtils.isToday( getDisplayedDate() ) ) {
			navTodayButton.setEnabled( false );
		} else {
			navTodayButton.setEnabled( true );
		}
	}
	
	protected void showDate( String date ) {
		
		mDateTextView.setText( DateUtils.format( this, date ) );
	}
	
	@Override
	protected Runnable getDataRequestRunnable( String date ) {
		
		return new DataRequest(date);
	}
	
	@Override
    public void bluetoothError(UpdateErrorResponse errorResponse) { } 

	@Override
	public void httpError(final String date, DataLoadException error) {
		// Only today and yesterday fall back to the merged cached data set, which is shown as if
		// freshly loaded. Other dates, or a missing cache, clear the view.
		if ( DateUtils.isToday( date ) || DateUtils.isYesterday( date ) ) {

			final DashboardDataSet cachedSet = DashboardDataManager
					.getInstance().getMergedDashboardDataset( date );
			if ( cachedSet != null ) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						dataUpdated( cachedSet );
					}
				} );
			} else {
				clearAndNotify( date );
			}
		}
		else {
			clearAndNotify( date );
		}
	}

	private void clearAndNotify ( final String date ) {

		handler.post( new Runnable() {
			
			@Override
			public void run() {

				// The error is shown only if the failed date is still displayed; the view is
				// cleared in every case.
				if ( getDisplayedDate().equalsIgnoreCase( date ) ) {
					onLoadError( date, R.string.error_dashboard_load );
				}
				
				mDashboardView.clearData();
			}
		} );
	}

	@Override
	protected String getFirstValidDate() {
		
		return mFirstDate; 
	}
	
	@Override
	protected String getLastValidDate() {
		
		// Today is the upper bound handed to the calendar base class.
		return DateUtils.getToday();
	}
    
	@Override
	public void onSwipeLeft(View v) {
		// The tick plays even when the dashboard view is absent; the nudge and the base swipe need
		// the view.
		if (soundManager != null) {
        	this.soundManager.playSound(SoundManager.EFFECT_TICK);
        }
		if ( mDashboardView != null ) {
			mDashboardView.nudgeLeft();
            super.onSwipeLeft(v);
       	}
	}

	@Override
	public void onSwipeRight(View v) {
		if (soundManager != null) {
        	this.soundManager.playSound(SoundManager.EFFECT_TICK);
        }
		if ( mDashboardView != null ) {
			mDashboardView.nudgeRight();
			// Right swipes also store the data sets before the base class moves the date.
			DashboardDataManager.getInstance().storeDataSets();
            super.onSwipeRight(v);
       	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    logger.d("Creating a dialog for id "+id);
	    Dialog d = null;
	    // Any other id returns null.
	    switch(id) {
	        case FIRMWARE_UPDATE_DIALOG:
	            d = mFirmwareTracker.createDialog();
	            break;
	    }
	    
	    return d;
	}
	
	/**
	 * Captures its date when created, so a request already queued still fetches the date it was
	 * made for, even after the display moves on.
	 */
	private class DataRequest implements Runnable {
		
		private String date;
		
		DataRequest ( String date ) {
			
			this.date = date;
		}
		
		@Override
		public void run() {
			logger.d( "Requesting dashboard data for date: " + date );
			DashboardDataManager.getInstance().requestDashboardDataSet( date );
		}
	}
}
