/*
 * Hosts a workout screen that drives a bound workout service and music service. onCreate binds
 * both services and starts a background thread that polls until the workout binder arrives. That
 * thread then posts serviceDiscovered to the main Handler, which dismisses the connecting dialog,
 * tries OAuth authorization and calls setupView to build the WorkoutView. The workout type comes
 * from the service when a workout is already running, otherwise from the launching intent; for
 * non-QuickStart types a duration picker is launched and its result becomes the view's target.
 * Afterwards, service broadcasts update the view, and armband state callbacks switch a
 * press-button overlay through the same Handler.
 */
package com.fennotor.android.display.workout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fennotor.android.display.ArmbandDataListener;
import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.DashboardDataListener;
import com.fennotor.android.display.DashboardDataSet;
import com.fennotor.android.display.IMusicService;
import com.fennotor.android.display.IWorkoutService;
import com.fennotor.android.display.MusicService;
import com.fennotor.android.display.R;
import com.fennotor.android.display.SoundManager;
import com.fennotor.android.display.WorkoutDataValuesParceable;
import com.fennotor.android.display.WorkoutService;
import com.fennotor.android.display.WorkoutViewDescriptorParceable;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.PreferencesDAO;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.display.views.OverlayView;
import com.fennotor.android.utils.Logger;
import com.fennotor.bluetooth.protocol.UpdateErrorResponse;

/**
 * Listens for dashboard and armband events, but only armbandStateChanged does anything; the other
 * callbacks are empty.
 */
public class WorkoutActivity extends FennoTorActivity implements DashboardDataListener, ArmbandDataListener
{
	private static final Logger logger = Logger.getInstance(WorkoutActivity.class);

	public static final String EXTRA_WORKOUT_TYPE = "workoutType";
	public static final String EXTRA_WORKOUT_DURATION_VALUE = "workoutDurationValue";
	public static final String EXTRA_WORKOUT_VIEW_DESCRIPTOR = "workoutDescriptor";
	/**
	 * Request code whose OK result carries a picked playlist Uri, forwarded to the music service
	 * in onActivityResult.
	 */
	protected static final int PLAYLIST_RESULT = 2;

	/**
	 * Request code whose OK result starts the armband data manager with a false argument.
	 */
	private static final int REQUEST_DEVICE = 1;

	private WorkoutManager workoutManager;
	private IWorkoutService workoutService = null;
	private WorkoutServiceConnection workoutServiceConnection = null;
	private IMusicService musicService = null;
	private MusicServiceConnection musicServiceConnection = null;
	private WorkoutView workoutView = null;
	private OverlayView pressButtonOverlay;
	private TextView tvOverlayMessage;
	/**
	 * Null until setupView sets it from the running service or from the EXTRA_WORKOUT_TYPE intent
	 * extra.
	 */
	private WorkoutData.WorkoutValues workoutType = null;
	/**
	 * String resource id set by targetMet and formatted into the target-met dialog message.
	 */
	public int workoutTypeDisplay;
	private boolean isEnergyInJoules = false;
	private Handler handler = new Handler();

	/**
	 * Static, so they are shared by all instances and reassigned from resources on each onCreate.
	 */
	private static String MSG_ARMBAND_DISCONNECTED;
	private static String MSG_ARMBAND_OFF_BODY;
	private static String MSG_ARMBAND_RECONNECTING;

	// Dialog Stuff
	private static final int GOING_OFFBODY_DIALOG = 0;
	private static final int TARGET_MET_DIALOG = 1;
	/**
	 * Dialog id shown half a second after onCreate unless serviceDiscovered cancels it first.
	 */
	private final int DIALOG_WORKOUT_SERVICE = 0;
	/**
	 * Holds the dialog last built by onCreateDialog(int) so serviceDiscovered can dismiss the
	 * connecting dialog.
	 */
	private Dialog dialog;

	/**
	 * Posted with a 500 ms delay, so a service that binds quickly never flashes the progress
	 * dialog.
	 */
	private Runnable showServiceDialog = new Runnable()
	{
		@Override
		public void run()
		{
			showDialog(DIALOG_WORKOUT_SERVICE);
		}
	};

	/**
	 * Runs on the main thread once serviceTimer sees a bound service. It cancels the pending
	 * dialog post first so the dialog cannot appear after setup, then dismisses any dialog already
	 * showing.
	 */
	private Runnable serviceDiscovered = new Runnable()
	{
		@Override
		public void run()
		{
			handler.removeCallbacks(showServiceDialog);

			if (dialog != null && dialog.isShowing())
			{
				try
				{
					dialog.dismiss();
				}
				catch (Exception e)
				{
					logger.w("Unable to dismiss dialog: " + e);
				}
			}

			try
			{
				OAuthManager oAuthManager = OAuthManager.getInstance();
				// Authorizes only when not yet authenticated; any failure is logged so it never
				// blocks setupView.
				if (!oAuthManager.isAuthenticated()) oAuthManager.authorize();
			}
			catch (Exception e)
			{
				logger.w(e, "Unable to authorize from workout activity");
			}

			setupView();
		}
	};

	/**
	 * Stays true until setupView reaches its end; onAttachedToWindow checks it so an early window
	 * attach cannot launch the duration picker before the type is known.
	 */
	private boolean isWaiting = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case REQUEST_DEVICE:

				if (resultCode == RESULT_OK)
				{
					getArmbandDataManager().start(false);
				}
				break;

			case PLAYLIST_RESULT:

				if (resultCode == RESULT_OK)
				{
					// Only results with this action change the playlist; if the music service is
					// not bound yet, the pick is only logged.
					if (data.getAction().equals("actionSelectPlaylist"))
					{
						Uri pickedUri = data.getData();

						try
						{
							if (musicService != null) musicService.setPlaylist(pickedUri.toString());
						}
						catch (RemoteException e)
						{
							e.printStackTrace();
						}

						Log.i("me", "You selected " + pickedUri);
					}
				}
				break;

			case WorkoutDurationActivity.REQUEST_WORKOUT_DURATION:

				if (resultCode == RESULT_OK && data.getAction().equals("actionSelectWorkoutDuration"))
				{
					// The duration extra defaults to 0 when absent, and that value becomes the
					// view's target.
					int durationValue = data.getIntExtra(EXTRA_WORKOUT_DURATION_VALUE, 0);
					workoutView.setTargetValue(durationValue);
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		MSG_ARMBAND_OFF_BODY = getResources().getString(R.string.workout_armband_off_body);
		MSG_ARMBAND_DISCONNECTED = getResources().getString(R.string.workout_armband_disconnected);
		MSG_ARMBAND_RECONNECTING = getResources().getString(R.string.workout_armband_reconnecting);

		workoutManager = WorkoutManager.getSingleton(this);

		workoutServiceConnection = new WorkoutServiceConnection();
		Intent workoutIntent = new Intent();
		// Binds by explicit class name; BIND_AUTO_CREATE creates the service if needed, and a
		// false return is only logged.
		workoutIntent.setClassName("com.fennotor.android.display", "com.fennotor.android.display.WorkoutService");

		if (!bindService(workoutIntent, workoutServiceConnection, Context.BIND_AUTO_CREATE))
			logger.w("WorkoutService not bound!");

		musicServiceConnection = new MusicServiceConnection();
		Intent musicIntent = new Intent();
		musicIntent.setClassName("com.fennotor.android.display", "com.fennotor.android.display.MusicService");

		if (!bindService(musicIntent, musicServiceConnection, Context.BIND_AUTO_CREATE))
			logger.w("Music Service not bound!");

		// Polling starts before the dialog is posted; serviceDiscovered removes the post once the
		// service is found.
		serviceTimer();

		handler.postDelayed(showServiceDialog, 500);
	}

	/**
	 * Runs once from serviceDiscovered. One outer catch logs any failure, so an exception partway,
	 * for example from a null workoutView, skips the later steps and leaves the receiver
	 * unregistered, the overlay null and isWaiting true.
	 */
	private void setupView()
	{
		try
		{
			boolean didStart = false;

			// A service that already reports a started workout supplies the type, and didStart
			// then suppresses the duration picker at the end.
			if (workoutService.isStarted())
			{
				didStart = true;
				WorkoutDataValuesParceable view = workoutService.getWorkoutType();
				workoutType = view.getPacket();
			}
			else
			{
				workoutType = (WorkoutData.WorkoutValues) getIntent().getSerializableExtra(EXTRA_WORKOUT_TYPE);
			}

			PreferencesDAO preferencesDAO = new PreferencesDAO(getSharedPreferences("prefs", MODE_PRIVATE));

			// Reset first so a failed preference load falls back to false.
			isEnergyInJoules = false;

			try
			{
				isEnergyInJoules = preferencesDAO.loadFromCache().getEnergyInJoules();
			}
			catch (DataLoadException e)
			{
				logger.e(e, "Error loading user preferences");
			}

			if (workoutType != null)
			{
				// getViewForClass also stores the new view in workoutView on success.
				View view = getViewForClass(workoutType);

				if (view != null)
				{
					setContentView(view);
				}
				else
				{
					logger.w("no content view!");
				}
			}

			// Shows the current song and playlist now, because the receiver registered below only
			// sees later broadcasts.
			if (musicService != null)
			{
				try
				{
					if (musicService.isPlaying())
					{
						String pList = musicService.getCurrentPlayList();
						String artist = musicService.getCurrentArtist();
						String title = musicService.getCurrentTitle();

						workoutView.playlistUpdated(pList);
						workoutView.musicUpdated(artist, title);
					}
				}
				catch (RemoteException e)
				{
					logger.w("Error setting up music service on resume");
				}
			}

			IntentFilter filter = new IntentFilter();
			filter.addAction("MSERVICE_SONG_ACTION");
			filter.addAction("MSERVICE_PLAYLIST_ACTION");
			filter.addAction("WOSERVICE_DATA_ACTION");
			filter.addAction("WOSERVICE_GOAL_MET_ACTION");
			filter.addAction("WOSERVICE_START_ACTION");
			filter.addAction("WOSERVICE_STOP_ACTION");
			// Registered here rather than in onCreate, so broadcasts arrive only once the view
			// exists; onDestroy tolerates the case where this line never ran.
			registerReceiver(broadcastReceiver, filter);

			ArmbandStatus blueState = getArmbandDataManager().getArmbandState();

			// Connecting counts as linked here, so the press-armband prompt is hidden while a
			// connection is in progress.
			if (ArmbandStatus.Communicating == blueState ||
					ArmbandStatus.Connected == blueState ||
					ArmbandStatus.Connecting == blueState)
			{
				if (workoutView != null)
				{
					workoutView.hidePressArmband();
					workoutView.setBluetooth(true);
				}
			}

			pressButtonOverlay = workoutView.getArmbandNotLiveOverlay();
			tvOverlayMessage = (TextView) pressButtonOverlay.findViewById(R.id.overlayMessage);
			isWaiting = false;

			// The window may have attached while isWaiting was still true, so the attach handler
			// is called again here to launch the duration picker for a new workout.
			if (!didStart) onAttachedToWindow();
		}
		catch (Exception e)
		{
			logger.w("Error checking if service was started: " + e);
		}
	}

	/**
	 * Sleeps in 100 ms steps on a separate thread until WorkoutServiceConnection assigns
	 * workoutService, then hands control back to the main thread through the handler.
	 */
	private void serviceTimer()
	{
		Thread t = new Thread("serviceLocator")
		{
			public void run()
			{
				while (workoutService == null)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				handler.post(serviceDiscovered);
			}
		};

		t.start();
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		// describeContents is only logged; the orientation alone decides which layout the view
		// switches to.
		int dc = config.describeContents();

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (workoutView != null)
			{
				workoutView.changeToLandscape();
			}
		}
		else
		{
			if (workoutView != null)
			{
				workoutView.changeToPortrait();
			}
		}
		logger.w("Config Change: " + dc);
	}

	/**
	 * isRunning is true between onResume and onPause; targetMet reads it to decide whether to show
	 * the dialog now or queue it.
	 */
	private boolean isRunning = false;
	private boolean isDialogQueued = false;

	@Override
	protected void onResume()
	{
		super.onResume();

		isRunning = true;

		// While a workout is running, the screen is kept on and the overlay is refreshed from the
		// current armband state, because the listener is removed in onPause and misses changes
		// made meanwhile.
		if (workoutView != null && workoutView.isStarted())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			updateArmbandState(getArmbandDataManager().getArmbandState());
		}

		// show the dialog if queued
		if (isDialogQueued)
		{
			// Cleared before showing, so a failed show is not retried on the next resume.
			isDialogQueued = false;
			
			try
			{
				showDialog(TARGET_MET_DIALOG);
			}
			catch (Exception e)
			{
				logger.w(e, "Unable to display target met dialog");
			}
		}

		// Added on each resume and removed in onPause, so armband callbacks arrive only while the
		// activity is in the foreground.
		getArmbandDataManager().addArmbandDataListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isRunning = false;
		getArmbandDataManager().removeArmbandDataListener(this);
	}

	@Override
	public int getChangingConfigurations()
	{
		return super.getChangingConfigurations();
	}

	/**
	 * Sets the field that serviceTimer polls; nothing else starts setup.
	 */
	class WorkoutServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			workoutService = IWorkoutService.Stub.asInterface(service);
			logger.w("WorkoutService connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			try
			{
				// On disconnect the service is stopped only when no workout is running, so an
				// active workout is left alone.
				if (!workoutService.isStarted())
				{
					workoutService.stop();
					workoutService.stopService();
				}
			}
			catch (RemoteException e)
			{
				logger.w("error in workout service connection: " + e);
			}
		}
	}

	/**
	 * Stops the workout service and music only when no workout is started, so a running workout
	 * keeps going after the activity is destroyed. The music connection is unbound
	 * unconditionally.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			unregisterReceiver(broadcastReceiver);
		}
		catch (IllegalArgumentException e)
		{
			logger.w("Receiver was not registered: " + e);
		}

		if (workoutService != null)
		{
			try
			{
				if (!workoutService.isStarted())
				{
					workoutService.stop();
					workoutService.stopService();
				}
			}
			catch (RemoteException e)
			{
				logger.w("Unable to kill service in Activity destroy: " + e);
			}

			if (workoutServiceConnection != null) unbindService(workoutServiceConnection);

			if (musicService != null)
			{
				try
				{
					if (!workoutService.isStarted()) musicService.stop();
				}
				catch (RemoteException e)
				{
					logger.w("Unable to kill music service in Activity destroy: " + e);
				}
			}
		}

		unbindService(musicServiceConnection);
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored while the view reports a started workout.
		if (workoutView != null && workoutView.isStarted())
		{
			// Do nothing
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * musicService is set on connect and cleared on disconnect; the music helpers below call it
	 * directly.
	 */
	class MusicServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			musicService = IMusicService.Stub.asInterface(binder);
			logger.w("onMusicServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			musicService = null;
			logger.w("onMusicServiceConnected");
		}
	}

	/**
	 * Dispatches on the intent action; every branch except start and stop does nothing while
	 * workoutView is null.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("MSERVICE_SONG_ACTION".equals(intent.getAction()))
			{
				if (workoutView != null)
				{
					String title = intent.getStringExtra("MSERVICE_TITLE_EXTRA");
					String artist = intent.getStringExtra("MSERVICE_ARTIST_EXTRA");
					workoutView.musicUpdated(artist, title);
				}
			}
			else if ("MSERVICE_PLAYLIST_ACTION".equals(intent.getAction()))
			{
				if (workoutView != null)
				{
					String playlist = intent.getStringExtra("MSSERVICE_PLAYLIST_EXTRA");
					workoutView.playlistUpdated(playlist);
				}
			}
			else if ("WOSERVICE_DATA_ACTION".equals(intent.getAction()))
			{
				if(workoutView != null)
				{
					WorkoutData data = (WorkoutData)intent.getSerializableExtra("WOSERVICE_DATA_EXTRA");

					try
					{
						// The target is read back from the service on every data broadcast, so the
						// view follows the service's duration.
						int woGoal = workoutService.getDuration();
						workoutView.setTargetValue(woGoal);
					}
					catch (RemoteException e)
					{
						logger.w("Error getting workout target from service: " + e);
					}

					workoutView.displayUpdate(data);

					// A data broadcast while the view is not started makes the view resume showing
					// the workout the service is running.
					if (!workoutView.isStarted()) workoutView.restartWorkout();
				}
			}
			else if ("WOSERVICE_GOAL_MET_ACTION".equals(intent.getAction()))
			{
				if (workoutView != null)
				{
					WorkoutViewDescriptor wvd = (WorkoutViewDescriptor) intent.getSerializableExtra("WOSERVICE_GOAL_DESCRIPTOR_EXTRA");

					// The descriptor's name resource id becomes workoutTypeDisplay for the dialog
					// text.
					targetMet(wvd.getNameResourceId());
				}
			}
			else if ("WOSERVICE_START_ACTION".equals(intent.getAction()))
			{
				logger.w("Workout start Broadcast");
			}
			else if ("WOSERVICE_STOP_ACTION".equals(intent.getAction()))
			{
				// Clears the keep-screen-on flag that startWorkout and onResume add.
				WorkoutActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				logger.w("Workout end Broadcast");
			}
		}
	};

	/**
	 * startService runs before the binder call, so the music service is also started, not just
	 * bound, and can outlive the binding.
	 */
	public void startMusic()
	{
		try
		{
			startService(new Intent(this, MusicService.class));

			musicService.start();
		}
		catch (RemoteException e)
		{
			logger.w(e);
		}
	}

	/**
	 * Stopping also clears the playlist by passing null.
	 */
	public void stopMusic()
	{
		try
		{
			musicService.stop();
			musicService.setPlaylist(null);
		}
		catch (RemoteException e)
		{
			logger.w(e);
		}
	}

	public void pauseMusic()
	{
		try
		{
			musicService.pause();
		}
		catch (RemoteException e)
		{
			logger.w(e);
		}
	}

	public void nextSong()
	{
		try
		{
			musicService.next();
		}
		catch (RemoteException e)
		{
			logger.w(e);
		}
	}

	public void previousSong()
	{
		try
		{
			musicService.previous();
		}
		catch (RemoteException e)
		{
			logger.w(e);
		}
	}

	/**
	 * Returns false when the remote call fails.
	 */
	public boolean isMusicPlaying()
	{
		boolean isPlaying = false;

		try
		{
			isPlaying = musicService.isPlaying();
		}
		catch (RemoteException e)
		{
			logger.w(e);
		}

		return isPlaying;
	}

	/**
	 * Returns null when the remote call fails.
	 */
	public String getMusicPlaylist()
	{
		String playlist = null;
		
		try
		{
			playlist = musicService.getPlaylist();
		}
		catch (RemoteException e)
		{
			logger.w(e);
		}
		
		return playlist;
	}

	public void showSelectPlaylist()
	{
		Toast toast = Toast.makeText(this, "Select a Playlist", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public boolean isEnergyInJoules()
	{
		return isEnergyInJoules;
	}

	/**
	 * Picks the descriptor from the running service, otherwise from the manager for the given
	 * type, and falls back to QuickStartWorkoutDescriptor when both yield null. The view is built
	 * from the descriptor's own workout value, and on any exception null is returned and
	 * workoutView is left unchanged.
	 */
	private View getViewForClass(WorkoutData.WorkoutValues workoutValues)
	{
		WorkoutView view = null;
		WorkoutViewDescriptor desc = null;

		try
		{
			if (workoutService != null && workoutService.isStarted())
			{
				logger.w("WorkoutService is not null and i'm looking for the desc!");
				WorkoutViewDescriptorParceable viewDescriptorParceable = workoutService.getWorkoutDescriptionView();
				if (viewDescriptorParceable != null)
					desc = viewDescriptorParceable.getPacket();
			}
			else
			{
				logger.w("WorkoutService is null and i am looking at the manager!");
				desc = workoutManager.getWorkoutDescriptor(workoutValues);
			}

			if (desc == null) desc = new QuickStartWorkoutDescriptor();

			view = new WorkoutView(this, desc.getWorkoutValue());

			// The first entry of the descriptor values is taken as the initial target.
			if (desc.getValues() != null && desc.getValues().size() >= 1)
			{
				view.setTargetValue(desc.getValues().get(0));
			}

			workoutView = view;
		}
		catch (Exception ex)
		{
			logger.w("Exception getting workout service descriptor: " + ex);
		}

		return view;
	}

	/**
	 * Called by the system and again from setupView; only the call after setup, with a
	 * non-QuickStart type, opens the duration picker.
	 */
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		try
		{
			// QuickStart has no target to choose, so it skips the duration picker.
			if (!isWaiting && WorkoutData.WorkoutValues.QuickStart != workoutType)
			{
				getWindow().setFormat(PixelFormat.RGBA_8888);

				Intent intent = new Intent(this, WorkoutDurationActivity.class);
				WorkoutViewDescriptor desc = workoutManager.getWorkoutDescriptor(workoutType);
				// The picker receives this type's descriptor from the manager, not the one held by
				// the service.
				intent.putExtra(EXTRA_WORKOUT_VIEW_DESCRIPTOR, desc);

				startActivityForResult(intent, WorkoutDurationActivity.REQUEST_WORKOUT_DURATION);
			}
		}
		catch (Exception e)
		{
			logger.w("Error in attaching to window: " + e);
		}
	}

	@Override
	public void bluetoothDataUpdated(DashboardDataSet dataset)
	{
		// Do nothing
	}

	@Override
	public void httpDataUpdated(DashboardDataSet dataset)
	{
		// Do nothing
	}

	@Override
	public void dataUpdated(DashboardDataSet dataset)
	{
		// Do nothing
	}

	@Override
	public void bluetoothError(UpdateErrorResponse response)
	{
		// Do nothing
	}

	@Override
	public void httpError(String date, DataLoadException error)
	{
		// Do nothing
	}

	/**
	 * Does nothing while the service is unbound. Descriptor, energy units, type and duration are
	 * all sent to the service before startService and start, so the service is configured before
	 * it starts; the (int) cast narrows the view's target value.
	 */
	public void startWorkout()
	{
		if (workoutService != null)
		{
			try
			{
				WorkoutDataValuesParceable wdp = new WorkoutDataValuesParceable(workoutType);
				WorkoutViewDescriptor desc = workoutManager.getWorkoutDescriptor(workoutType);
				WorkoutViewDescriptorParceable view = new WorkoutViewDescriptorParceable(desc);

				workoutService.setWorkoutDescriptionView(view);
				workoutService.isJoules(isEnergyInJoules);
				workoutService.setWorkoutType(wdp);
				workoutService.setDuration((int) workoutView.getTargetValue());
				startService(new Intent(this, WorkoutService.class));
				workoutService.start();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			catch (RemoteException e)
			{
				logger.w("error in workout service connection: " + e);
			}
		}
	}

	/**
	 * Acts only after onCreate has created the connection; it stops the workout, the workout
	 * service and then music, and logs any failure.
	 */
	public void stopWorkout()
	{
		try
		{
			if (workoutServiceConnection != null)
			{
				if (workoutService != null)
				{
					workoutService.stop();
					workoutService.stopService();
				}

				if (musicService != null) musicService.stop();
			}
		}
		catch (RemoteException re)
		{
			logger.w("Remote Exception: " + re);
		}
		catch (Exception e)
		{
			logger.w("stop workout: " + e);
		}
	}

	/**
	 * Plays the target sound, then shows the dialog at once if the activity is resumed, or sets a
	 * flag that onResume reads; several targets met while paused still give one queued dialog.
	 */
	public void targetMet(int targetType)
	{
		workoutTypeDisplay = targetType;

		SoundManager soundManager = SoundManager.getInstance();
		if (soundManager != null) soundManager.playSound(SoundManager.TARGET_MET);

		try
		{
			if (isRunning)
			{
				showDialog(TARGET_MET_DIALOG);
			}
			else
			{
				isDialogQueued = true;
			}
		}
		catch (Exception e)
		{
			logger.w(e, "Unable to display target met dialog");
		}
	}

	/**
	 * Returns false when the service is unbound or the remote call fails.
	 */
	public boolean isWorkoutStarted()
	{
		boolean isStarted = false;

		if (workoutService != null)
		{
			try
			{
				isStarted = workoutService.isStarted();
			}
			catch (RemoteException e)
			{
				logger.w("Error checking if workout has started: " + e);
			}
		}

		return isStarted;
	}

	/**
	 * Builds the dialog for a given id and stores it in the dialog field; unknown ids set that
	 * field to null.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_WORKOUT_SERVICE:

				// ProgressDialog.show both creates and displays the dialog.
				dialog = ProgressDialog.show(this, "", "Connecting to Service...");
				break;

			case TARGET_MET_DIALOG:

				Resources res = getResources();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Formats the target-met text with the string named by workoutTypeDisplay;
				// setCancelable(false) leaves OK as the only way to close it.
				builder.setMessage(String.format(res.getString(R.string.workout_target_met),
						res.getString(workoutTypeDisplay))).setTitle(R.string.workout_complete).setCancelable(false).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});

				dialog = builder.create();
				break;

			default:
				dialog = null;
		}

		return dialog;
	}

	/**
	 * Posted to the handler so callers on any thread change the overlay on the main thread.
	 */
	public void hideDisconnectedOverlay()
	{
		handler.post(hideOverlay);
	}

	private final Runnable hideOverlay = new Runnable()
	{
		@Override
		public void run()
		{
			if (pressButtonOverlay != null)
				pressButtonOverlay.hide();
			else
				logger.w("Unable to hide press button overlay");
		}
	};

	public void showDisconnectedOverlay()
	{
		handler.post(showOverlay);
	}

	private final Runnable showOverlay = new Runnable()
	{
		@Override
		public void run()
		{
			if (pressButtonOverlay != null)
				pressButtonOverlay.show();
			else
				logger.w("Unable to show press button overlay");
		}
	};

	@Override
	public void armbandDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source)
	{
		// Do nothing
	}

	@Override
	public void armbandError(UpdateErrorResponse response)
	{
		// Do nothing
	}

	@Override
	public void armbandServiceGone()
	{
		// Do nothing
	}

	@Override
	public void armbandServiceReady(ArmbandDataManager manager)
	{
		// Do nothing
	}

	@Override
	public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus state)
	{
		updateArmbandState(state);
	}

	@Override
	public void armbandTodayDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source)
	{
		// Do nothing
	}

	@Override
	public void armbandYesterdayDataUpdated(DashboardDataSet dataset, ArmbandDataManager.UpdateSource source)
	{
		// Do nothing
	}

	private boolean firstDisconnect = true;

	/**
	 * Maps an armband state to overlay text, overlay visibility and the view's Bluetooth flag. For
	 * example, OffBody sets the off-body text, shows the overlay and passes false; Connected hides
	 * a visible overlay and passes true; Connecting only changes the text and passes false. States
	 * not listed pass false and leave the overlay as it is.
	 */
	private void updateArmbandState(ArmbandStatus state)
	{
		boolean bluetooth = false;

		switch (state)
		{
			case Communicating:
			case Connected:

				bluetooth = true;
				firstDisconnect = true;

				if (pressButtonOverlay != null && pressButtonOverlay.getVisibility() == View.VISIBLE)
				{
					handler.post(hideOverlay);
				}
				break;

			case Connecting:

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (tvOverlayMessage != null) tvOverlayMessage.setText(MSG_ARMBAND_RECONNECTING);
					}
				});
				break;

			case NotSetUp:
			case None:
			case OffBody:

				String s;
				// None shows the disconnected message, while NotSetUp and OffBody both show the
				// off-body message.
				if (state == ArmbandStatus.None)
				{
					s = MSG_ARMBAND_DISCONNECTED;
				}
				else
				{
					s = MSG_ARMBAND_OFF_BODY;
				}

				// Sets the text through the handler, since the caller may not be on the main
				// thread; tvOverlayMessage is null until setupView has run.
				final String overlayMsg = s;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (tvOverlayMessage != null) tvOverlayMessage.setText(overlayMsg);
					}
				});

				bluetooth = false;
				handler.post(showOverlay);
				break;
		}

		if (workoutView != null)
		{
			workoutView.setBluetooth(bluetooth);
		}
	}

	/**
	 * Builds only the target-met dialog and returns null for other ids; the local variable shadows
	 * the field, so the dialog field is not updated here.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TARGET_MET_DIALOG:

				Resources res = getResources();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(String.format(res.getString(R.string.workout_target_met),
						res.getString(workoutTypeDisplay))).setTitle(R.string.workout_complete).setCancelable(false).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});

				dialog = builder.create();
		}

		return dialog;
	}
}
