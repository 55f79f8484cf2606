package com.fennotor.android.display;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennotor.android.display.account.SettingsActivity;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.data.model.PreferenceType;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.display.nutrition.NutritionActivity;
import com.fennotor.android.display.nutrition.NutritionManager;
import com.fennotor.android.display.views.TransparentOverlay;
import com.fennotor.android.display.workout.WorkoutSelectionActivity;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

/**
 * This is the initial start activity.  The tabs for the Dashboard, Settings, and Nutrition
 * are drawn here.
 * 
 */
public class StartActivity extends FennoTorActivity implements ArmbandDataListener {

    private static final Logger logger = Logger.getInstance(StartActivity.class);

    private static final int NO_CONNECTIVITY_DIALOG = 1;
    private static final int NO_DISCLAIMER_DIALOG = 2;
    private static final int GOING_OFFBODY_DIALOG = 4;
    private static final int ORIENTATION_CHANGE = 5;
    private static final int ARMBAND_NOT_CONFIGURED_DIALOG = 8;

    private static final int OPTION_MENU_GROUP_DEVICES = 1;

    private static final int OPTION_MENU_ITEM_RAW = 2;

    private CancelableTabHost tabHost;
    
     /* Required to make the tab bar function */
    private LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, true);
    private Animation fadeOut;

    private boolean runningChart;

    private Handler handler = new Handler();
    private TransparentOverlay tutorialOverlay;

    private boolean offBodyWarningDisplayed = false;
    private boolean notConfiguredDialogShown;
    
    private int portraitModeRequests = 0;

    /*
     * The UI takes care of the screen orientation programmatically in the following way: We
     * want all UI elements to be portrait but some to optionally be in landscape. To handle
     * this we disable the sensor mode whenever the user wants to go back to portrait mode
     * and invoke it again after they are done with portrait (unless there is already another
     * request for portrait mode).
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // reset the portrait request count
        portraitModeRequests = 0;
       
        // Embedded tab activities get lifecycle events only through these dispatch calls, which
        // mirror each callback of this activity.
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        logger.i("+++ ON CREATE +++");

        setContentView(R.layout.splash);

        // check to see if tutorial is shown - if not show it
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        boolean tutorialDisplayed = settings.getBoolean(getTutorialSettingsKey(), false);
        if (!tutorialDisplayed) {
        	// Released in the fade-out end listener once the tutorial is touched away.
        	addPortraitModeRequest();
      
        	tutorialOverlay = (TransparentOverlay) findViewById(R.id.tutorialOverlay);
      	
        	// show the tutorial overlay after a short delay
        	handler.postDelayed(showTutorialOverlay, 100);
        }

        configureTabHost();

        // check to see if user has confirmed disclaimer - if not show it
        int newDisclaimer = settings.getInt("disclaimer", 0);
        // Any stored value other than 1, including the default 0, counts as not yet accepted.
        if( newDisclaimer != 1 ) {
        	// Released when the user presses agree in the disclaimer dialog.
        	addPortraitModeRequest();
        	
        	// dismissDialog throws if this dialog was never shown, so the exception is swallowed.
        	// This clears any managed instance before showing a fresh one.
        	try {
        		dismissDialog(NO_DISCLAIMER_DIALOG);
        	} catch (Exception e) {}
        	
        	showDialog(NO_DISCLAIMER_DIALOG);
        }
    }

    private void configureTabHost() {

        ArmbandDataManager armbandDataManager = ((DisplayApplication)getApplication()).getArmbandDataManager();
   
        tabHost = (CancelableTabHost) findViewById(R.id.start_tabHost);

        tabHost.setup(mLocalActivityManager);
        setupTab("dashboard", "Dashboard", R.drawable.ic_tab_dashboard, DashboardActivity.class);

        PreferencesDAO preferencesDAO = new PreferencesDAO(getSharedPreferences("prefs", MODE_PRIVATE));
        PreferenceType.ConsumptionMethod consumeMethod = PreferenceType.ConsumptionMethod.LOG_MEALS;
        try {
            // If the preferences fail to load, LOG_MEALS is kept, so the nutrition tab is still
            // shown.
            consumeMethod = preferencesDAO.loadFromCache().getConsumptionMethod();
        } catch (DataLoadException e ) {
            logger.e(e, "Error loading user preferences");
        }
        final boolean nutritionTabShown = !PreferenceType.ConsumptionMethod.OFF.equals(consumeMethod);
        if (nutritionTabShown) {
            setupTab("nutrition", "Nutrition", R.drawable.ic_tab_nutrition, NutritionActivity.class);
        }


        // The workout tab appears only for a bluetooth armband. Settings is therefore index 2 or 3
        // depending on the tabs before it.
        if (armbandDataManager.isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE) {
            setupTab("workout", "Workouts", R.drawable.ic_tab_workout, WorkoutSelectionActivity.class);
        }
        
        setupTab("settings", "Settings", R.drawable.ic_tab_settings, SettingsActivity.class);

        // The "dashboard" tag must match the string isDashboardActive and the dashboard lookups
        // compare against.
        tabHost.setCurrentTabByTag("dashboard");
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateOrientationState();
            }
        });

        tabHost.setBeforeCurrentTabListener(new CancelableTabHost.OnBeforeCurrentTabListener() {
            @Override
            public boolean onBeforeCurrentTab(int newTabIndex) {
                // Tabs are indexed in the order setupTab is called: dashboard is 0, so index 1 is
                // nutrition only when that tab was added. Returning false cancels the switch and
                // keeps the current tab.
                if (nutritionTabShown && newTabIndex == 1 && !isConnected()) {
                    showDialog(NO_CONNECTIVITY_DIALOG);
                    return false;
                }
                return true;
            }
        });
        
        // decide what the orientation priority should be (ie: landscape for dashboard)
        updateOrientationState();
        
        tabHost.setVisibility(View.VISIBLE);
    }
    
    private void setupTab(String tag, String text, int drawableResourceId, Class activityClass) {
        View tabview = createTabView(tabHost.getContext(), text, drawableResourceId);
        Intent intent = new Intent().setClass(this, activityClass);
        TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        tabHost.addTab(spec);
    }

    private static View createTabView(final Context context, String text, int drawableResourceId) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tabText);
        tv.setText(text);
        ImageView img = (ImageView) view.findViewById(R.id.tabImage);
        img.setBackgroundResource(drawableResourceId);
        return view;
    }
    
    private final Runnable showTutorialOverlay = new Runnable() {
    	
    	/**
    	 * Show the bluetooth overlay if the armband type is bluetooth
    	 * and bluetooth is supported. Note that bluetooth does not have
    	 * to be enabled for this function to return true.
    	 */
    	private boolean showBluetoothOverlay() {
    		//is this a bluetooth armband?  do we support bluetooth on this device?
    		ArmbandDataManager dataManager = getArmbandDataManager();
	        return dataManager.isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE && dataManager.isBluetoothSupported();
    	}
    	
    	public void run() {
    		
    		tutorialOverlay.bringToFront();
    		
    		populateTutorialOverlayBasic();
    		
    		if(showBluetoothOverlay()) {
    			populateTutorialOverlayBluetooth();
    		}
    		
    		
    		// add an on click listener so we can disable the tutorial
    		tutorialOverlay.setOnTouchListener(new View.OnTouchListener() {
				
    			// Guards against repeated touches. A second pass would start another fade and
    			// release the portrait request twice.
    			private boolean closed = false;
    			
				public boolean onTouch(View v, MotionEvent event) {
					// Close the tutorial.
					// if already closed once (they might click multiple times), don't do it again.
					if( !closed ) {
						closed = true;

						// also set a user preference so the tutorial knows to disappear next time  
						SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// The key differs for bluetooth armbands, so the tutorial is tracked
						// separately for each kind.
						editor.putBoolean(getTutorialSettingsKey(), true);
						editor.commit();

						// remove the update with drawable runnable from the tutorial overlay
						tutorialOverlay.removeCallbacks(showTutorialOverlay);

						// set up a listener for animation to remove view from view hierarchy, then start fadeout animation
						fadeOut.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation animation) { }
							public void onAnimationRepeat(Animation animation) { }
							public void onAnimationEnd(Animation animation) {
								// Portrait is held until the fade finishes, so the overlay never
								// appears in landscape.
								releasePortraitModeRequest();
								tutorialOverlay.setVisibility(View.GONE);
							}
						});

						tutorialOverlay.startAnimation(fadeOut);
					}

					// The touch is not consumed, so it still reaches the views below the overlay.
					return false;
				}
			});

    	}
    };
    
    /**
     * Populate the bluetooth enabled tutorial
     */
    private void populateTutorialOverlayBluetooth() {
    	float deviceWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        float deviceHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        
        // bluetooth update hint in the bottom right corner
        Bitmap bluetoothUpdateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_overlay_bluetooth_update);
        // Pins the bitmap flush to the bottom-right corner.
        int x = (int) (deviceWidth - bluetoothUpdateBitmap.getWidth());
        int y = (int) (deviceHeight - bluetoothUpdateBitmap.getHeight());
        
        tutorialOverlay.addDrawableOverlayItem(bluetoothUpdateBitmap, x, y);
        
        Bitmap workoutsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_overlay_workouts);
        // place the workouts hint around the middle of the second tab, shifted by a fixed offset
        int tabLeftSide = (int) (deviceWidth / 4.0);
        // The screen is treated as four equal tabs, so this is the center of the second one.
        // Example: width 480 gives tabLeftSide 120 and midpoint 180.
        int midpoint = tabLeftSide + tabLeftSide / 2;
        int centerpointOffset = -120;
        // Subtracting the negative offset moves the hint 120 px right. The result is clamped to 0
        // below so it never starts off-screen.
        int workoutsX = (int) (midpoint - bluetoothUpdateBitmap.getWidth() / 2.0 - centerpointOffset);
        if(workoutsX < 0) {
        	workoutsX = 0;
        }
        int workoutsY = 0;
        
        tutorialOverlay.addDrawableOverlayItem(workoutsBitmap, workoutsX, workoutsY);
    }
    
    /**
     * Populate the basic tutorial overlay
     */
    private void populateTutorialOverlayBasic() {
    	float deviceWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        float deviceHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        
        // first step - landscape rotation. hand, knob and line in the center of the screen.
        Bitmap rotationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_overlay_device_rotation);
        // if the icon is wider than the screen, scale it to the screen width
        // TODO: make this adapt better
        if(rotationBitmap.getWidth() > deviceWidth) {
        	// diff is negative here, and the height is reduced by half of the width overflow.
        	// Example: width 480 and a 600x400 bitmap give diff -60, scaled to 480x340.
        	float diff = (deviceWidth - rotationBitmap.getWidth()) / 2;
        	rotationBitmap = Bitmap.createScaledBitmap(rotationBitmap, (int)deviceWidth, (int)(rotationBitmap.getHeight() + diff), true);
        }
        int rotationX = (int) ((deviceWidth / 2.0) - (rotationBitmap.getWidth() / 2.0));
        // calculate y so 25% of the tutorial icon is above and 75% is below
        // the above means that only 25% shows when rotated (which looks great)        
        int rotationY = (int)((deviceHeight / 2.0) - (rotationBitmap.getHeight() / 4.0));
        
        tutorialOverlay.addDrawableOverlayItem(rotationBitmap, rotationX, rotationY);
        
        // upload circle hint below the top edge
        Bitmap uploadCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tutorial_overlay_upload_circle);
        // Right-aligned with the screen edge, 40 px below the top.
        int uploadCircleX = (int) (deviceWidth - uploadCircleBitmap.getWidth());
        int uploadCircleY = 40;
        
        tutorialOverlay.addDrawableOverlayItem(uploadCircleBitmap, uploadCircleX, uploadCircleY);
        
    }
    
    /**
     * The the current user agreed to the disclaimer
     */
    private void updateDisclaimer() {
        // store in preferences that they agreed
        SharedPreferences settings = this.getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("disclaimer", 1);
        editor.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The tab host may have been hidden before the chart was launched in landscape. It is
        // shown again whatever the result.
        if(tabHost != null) {
        	logger.d("making tabHost visible");
        	tabHost.setVisibility(View.VISIBLE);
        }
        
        switch (requestCode) {
        case ORIENTATION_CHANGE:
            if (resultCode == RESULT_OK) {
                CalendarSwipeActivity dashboardActivity = (CalendarSwipeActivity)
                        mLocalActivityManager.getActivity("dashboard");
                // The chart can hand back the date it was showing so the dashboard stays on the
                // same day.
                if (dashboardActivity != null && data != null && data.hasExtra("DISPLAY_DATE")) {
                    dashboardActivity.setSelectedDate(data.getStringExtra("DISPLAY_DATE"), 0);
                }
            } else {
                logger.d("Error encountered post orientation change to portrait");
            }
            break;
            
         default:
            
            
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean yields false when the key is absent, so a bundle without the flag does not
        // start the manager.
        if (savedInstanceState.getBoolean("RUNNING_CHARTS")) {
            getArmbandDataManager().start(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("RUNNING_CHARTS", runningChart);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(tabHost != null) {
        	logger.d("making tabHost visible - on resume");
        	tabHost.setVisibility(View.VISIBLE);
        }
        
        initArmbandManager();
        ArmbandDataManager armbandDataManager = getArmbandDataManager();
        armbandDataManager.addArmbandDataListener(this);
        // Paired with removeArmbandDataListener and releaseReference in onPause, so the listener
        // and the APP reference are held only while resumed.
        armbandDataManager.acquireReference(DataListenerType.APP);
        armbandDataManager.requestArmbandStateUpdate();
        mLocalActivityManager.dispatchResume();
        logger.i("+ ON RESUME +");
        updateOrientationState();
        // Opens the charts only when the device is already landscape on the dashboard and nothing
        // is holding portrait.
        if (portraitModeRequests < 1 && isDashboardActive() && isOrientationLandscape()) {
            logger.d("Portrait isn't requested, dashboard is active, and device is in landscape mode: showing charts");
            showGraphViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // register so we can close the activity when the user logs out
        // (will respond to com.fennotor.android.ACTION_LOGOUT intents)
        IntentFilter logoutFilter = new IntentFilter();
        logoutFilter.addAction("com.fennotor.android.ACTION_LOGOUT");
        registerReceiver(logoutReceiver, logoutFilter);

        CalendarSwipeActivity dashboardActivity = (CalendarSwipeActivity) mLocalActivityManager.getActivity("dashboard");
        Bundle extras = getIntent().getExtras();
        if (dashboardActivity != null && extras != null && extras.containsKey("DISPLAY_DATE")) {
            dashboardActivity.setSelectedDate(extras.getString("DISPLAY_DATE"), 0);
        }
        
        // The data manager is started unless we are coming back from the chart activity. The flag
        // is cleared afterwards, so only the next start is skipped.
        if (!runningChart) {
            getArmbandDataManager().start(false);
        }
        runningChart = false;
        logger.i("++ ON START ++");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tab activities are told whether this is a final teardown, and so is the nutrition
        // manager.
        mLocalActivityManager.dispatchDestroy(isFinishing());
        NutritionManager.destroyInstance(isFinishing());
        unregisterReceiver(logoutReceiver);
        logger.i("--- ON DESTROY ---");
    }

    @Override
    public void onPause() {
        super.onPause();
        getArmbandDataManager().removeArmbandDataListener(this);
        getArmbandDataManager().releaseReference(DataListenerType.APP);
        mLocalActivityManager.dispatchPause(isFinishing());
        logger.i("- ON PAUSE -");
    }

    @Override
    public void onStop() {
        super.onStop();
        mLocalActivityManager.dispatchStop();
       
        logger.i("-- ON STOP --");
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        logger.i("Creating options menu");
        // The menu is rebuilt on every open, so items removed last time come back before this
        // call's removals apply.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // Added in code with id 2, which onOptionsItemSelected matches to open the raw view.
        menu.add(Menu.NONE, OPTION_MENU_ITEM_RAW, Menu.NONE, "Raw");

        // the "Connect To" item is never shown
        menu.removeItem(R.id.main_menu_connect_to);

        ArmbandDataManager armbandDataManager = getArmbandDataManager();
        if (armbandDataManager.getBluetoothService() != null) {
            if (!armbandDataManager.isBluetoothSupported() || armbandDataManager.isArmbandBluetooth() != ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE) {
                logger.d("Bluetooth not enabled or not bluetooth armband, not showing bt menus");
                // Bluetooth is not supported/supported but we don't have a bt armband so remove connect and disconnect
                menu.removeItem(R.id.main_menu_connect);
                menu.removeItem(R.id.main_menu_disconnect);
            }

            // show connect / disconnect depending on the armband state
            logger.d("Armband state: " + armbandDataManager.getArmbandState());
            // Connect or disconnect is removed according to the armband state. Both are hidden
            // during transitional and communicating states.
            switch (armbandDataManager.getArmbandState()) {
                case Connected:
                case OffBody:
                case NotSetUp:
                    menu.removeItem(R.id.main_menu_connect);
                    break;
                case Connecting:
                case Disconnecting:
                case Waiting:
                    menu.removeItem(R.id.main_menu_connect);
                    menu.removeItem(R.id.main_menu_disconnect);
                    break;
                case None:
                    menu.removeItem(R.id.main_menu_disconnect);
                    break;
                case Communicating:
                    menu.removeItem(R.id.main_menu_connect);
                    menu.removeItem(R.id.main_menu_disconnect);
            }
        } else {
            logger.d("No bluetooth service. Removing connect from menu");
            // we don't have bluetooth service, remove connect/disconnect
            menu.removeItem(R.id.main_menu_connect);
            menu.removeItem(R.id.main_menu_disconnect);
        }

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item in the device group restarts the armband data manager.
        if (item.getGroupId() == OPTION_MENU_GROUP_DEVICES) {
            getArmbandDataManager().start(false);
        } else {
            switch (item.getItemId()) {

                case R.id.main_menu_settings:
                    logger.i("Menu press: settings");
                    showSettings();
                    break;
                case R.id.main_menu_logout:
                    logger.i("Menu press: logout");
                    showDialog(LOGOUT_DIALOG);
                    break;
                case OPTION_MENU_ITEM_RAW:
                    logger.i("Menu press: raw");
                    showRawData();
                    break;
                case R.id.main_menu_connect:
                    logger.i("Menu press: connect");
                    Intent goLiveIntent = new Intent(this, ArmbandInterActivity.class);
                    goLiveIntent.setAction("com.fennotor.android.display.ArmbandInterActivity.GO_LIVE_ACTION");
                    startActivity(goLiveIntent);
                    break;
                case R.id.main_menu_disconnect:
                    logger.i("Menu press: disconnect");
                    Intent disconnectIntent = new Intent(this, ArmbandInterActivity.class);
                    disconnectIntent.setAction("com.fennotor.android.display.ArmbandInterActivity.DISCONNECT");
                    startActivity(disconnectIntent);
                    break;
                default:

            }
        }

        return true;
    }

    private void showSettings() {
        Intent i = new Intent();
        i.setClass(this, SettingsActivity.class);
        startActivity(i);
    }

    private void showRawData() {
        // bring up the raw graphing view
        Intent i = new Intent();
        i.setClassName("com.fennotor.android.display", "com.fennotor.android.display.RawActivity");
        startActivity(i);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // A 32-bit window format with dithering reduces colour banding in gradients.
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case (NO_CONNECTIVITY_DIALOG):
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(R.string.no_network_for_meals)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                dialog = builder1.create();
                break;
                
            case (NO_DISCLAIMER_DIALOG):
            	AlertDialog.Builder disclaimerBuilder = new AlertDialog.Builder(this);
            	disclaimerBuilder
            	.setMessage(R.string.disclaimer_text)
            	.setTitle(R.string.notice)
                .setCancelable(false)
                .setPositiveButton(R.string.agree,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	// update the app useage info to show the agree
                                updateDisclaimer();                                
                                dialog.dismiss();
                                
                                // set tab to be the main "dashboard" tab
                                tabHost.setCurrentTab(0);
                                releasePortraitModeRequest();
                            }
                        });
            	dialog = disclaimerBuilder.create();
            	break;

            case (GOING_OFFBODY_DIALOG):
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setMessage(R.string.armband_offbody_alert_text)
                        .setTitle(R.string.armband_offbody_alert_title)
                        .setCancelable(false)
                        .setNegativeButton(R.string.armband_offbody_ok_button_text,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                dialog = builder3.create();
                break;

            case (ARMBAND_NOT_CONFIGURED_DIALOG):
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.armband_not_configured_title)
                        .setMessage(R.string.armband_not_configured)
                        .setNegativeButton(R.string.armband_not_configured_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // "Later" keeps the flag set, so the dialog returns only on a
                                // fresh transition into NotSetUp.
                                notConfiguredDialogShown = true;
                            }
                        })
                        .setPositiveButton(R.string.armband_not_configured_upload_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Initiate the upload
                                Intent uploadInitiatedIntent = new Intent("com.fennotor.android.display.ArmbandInterActivity.UPLOAD_INITIATED");
                                sendBroadcast(uploadInitiatedIntent);
                                DisplayApplication.getSingleton().triggerUpload();
                                // Clearing the flag lets the dialog appear again on the next
                                // NotSetUp update if the upload did not set the armband up.
                                notConfiguredDialogShown = false;
                            }
                        });
                dialog = builder2.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public void armbandServiceGone() {
    }

    @Override
    public void armbandServiceReady(ArmbandDataManager armbandDataManager) {
    }

    @Override
    public void armbandDataUpdated(DashboardDataSet dashboardData, ArmbandDataManager.UpdateSource updateSource) {
    }

    @Override
    public void armbandTodayDataUpdated(DashboardDataSet todayDashboardData, ArmbandDataManager.UpdateSource updateSource) {
    }

    @Override
    public void armbandYesterdayDataUpdated(DashboardDataSet yesterdayDashboardData, ArmbandDataManager.UpdateSource updateSource) {
    }

    @Override
    public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus state) {
        // The warning is shown at most once until the armband is seen as Connected or
        // Communicating again, and never while an upload is running.
        if (state == ArmbandStatus.OffBody && !offBodyWarningDisplayed && !getArmbandDataManager().isUploading()) {
            // it's the first time we've seen they are off body but it's not uploading
            SharedPreferences settings = this.getSharedPreferences("prefs", MODE_PRIVATE);
            long lastUpload = settings.getLong("lastUploadFinishedTimestamp", -1);
            int newDisclaimer = settings.getInt("disclaimer", 0);

            // warn only if the last upload finished more than five minutes ago
            if(newDisclaimer == 1 && System.currentTimeMillis() > (300000L + lastUpload)){
                offBodyWarningDisplayed = true;
                showDialog(GOING_OFFBODY_DIALOG);
            }
        } else if (state == ArmbandStatus.Connected || state == ArmbandStatus.Communicating) {
            // user has connected, reset warning state
            offBodyWarningDisplayed = false;
        }

        if (state == ArmbandStatus.NotSetUp) {
            // If it was previously not set up when the activity first fired up, we need to display
            if (!notConfiguredDialogShown || oldState != state) {
                // Check to see if the disclaimer has been accepted before displaying
                int newDisclaimer = getSharedPreferences("prefs", MODE_PRIVATE).getInt("disclaimer", 0);
                if (newDisclaimer == 1) {
                    notConfiguredDialogShown = true;
                    showDialog(ARMBAND_NOT_CONFIGURED_DIALOG);
                }
            }
        }

        if (oldState == state) {
            Intent i = new Intent("ARMBAND_STATE_CHANGED_ACTION");
            i.putExtra("ARMBAND_OLD_STATE_EXTRA", oldState);
            i.putExtra("ARMBAND_NEW_STATE_EXTRA", state);

            sendBroadcast(i);
        }
    }

    @Override
    public void armbandError(UpdateErrorResponse updateErrorResponse) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.d("start You rotated the screen!");
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isDashboardActive()) {
                // show the charts only once the disclaimer has been accepted
                SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
                int newDisclaimer = settings.getInt("disclaimer", 0);
                // Charts open on rotation only after the disclaimer has been accepted.
                if( newDisclaimer == 1 ) {
                    if(tabHost != null) {
                        logger.d("making tabHost Invisible");
                        // The tabs are hidden while the chart is up. onActivityResult and onResume
                        // make them visible again.
                        tabHost.setVisibility(View.INVISIBLE);
                    }
                    showGraphViews();
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /* Starts the charts activity */

    private void showGraphViews() {
        Intent intent = new Intent().setClass(this, ChartActivity.class);
        CalendarSwipeActivity dashboardActivity = (CalendarSwipeActivity) mLocalActivityManager.getActivity("dashboard");
        if (dashboardActivity != null) {
            intent.putExtra("DISPLAY_DATE", dashboardActivity.getDisplayedDate());
        }
        // onStart sees this flag on return from the chart and skips one start of the armband data
        // manager. The flag is also saved across instance state.
        runningChart = true;
        startActivityForResult(intent, ORIENTATION_CHANGE);
    }

    private void initArmbandManager() {
        // The data manager is re-initialized only for an authenticated user.
        if (OAuthManager.getInstance().isAuthenticated()) {
            getArmbandDataManager().init();
        } else {
            logger.d("User is not authenticated - not re-initializing the armband data manager.");
        }
    }

    /*
     * We will provide two api to provide portrait requests to the UI
     *
     * addPortraitModeRequest: adds a request
     *
     * releasePortraitModeRequest: releases a previously added request
     *
     * These two methods will have to be bound so as to never cause a request to be left
     * hanging otherwise the UI will get stuck in portrait.
     */
    public void addPortraitModeRequest() {
        // Every add must be matched by exactly one release. The count is not clamped, so an extra
        // release takes it below zero and a missing one keeps the UI in portrait.
        this.portraitModeRequests += 1;
        updateOrientationState();
    }

    /*
     * {@see StartActivity#addPortraitModeRequest}
     */
    public void releasePortraitModeRequest() {
        this.portraitModeRequests -= 1;
        updateOrientationState();
    }

    /*
     * Change the orientation of the UI based on the whether there are portraitModeRequests
     * and the current tab.
     */
    protected void updateOrientationState() {
        // If no one is requesting portrait and the dashboard tab is active
        // let the system choose the orientation
        logger.d("Portrait mode requests: " + this.portraitModeRequests);
        // Any outstanding request forces portrait. With no requests and the dashboard active the
        // system picks the orientation. On any other tab with no requests, the requested
        // orientation is left as it was.
        if (this.portraitModeRequests > 0) {
        	logger.d("Portrait mode is being activated.");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(isDashboardActive()){
        	logger.d("Current activity=dash and no portrait requests are present... using full sensor mode");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
    
    private boolean isOrientationLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    private boolean isDashboardActive() {
        return "dashboard".equals(tabHost.getCurrentTabTag());
    }
    
    private String getTutorialSettingsKey() {
    	// Selects which preference key records that the tutorial was dismissed.
    	return getArmbandDataManager().isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE ?
		"SETTINGS_TUTORIAL_TOGGLE_BT" :
		"SETTINGS_TUTORIAL_TOGGLE";
    }
    
    final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A logout broadcast finishes this activity and, with it, the tab activities it hosts.
            if ("com.fennotor.android.ACTION_LOGOUT".equals(action)) {
                logger.d("User logged out of the application.  Finishing the start activity.");
                finish();
            }
        }
    };
    
}
