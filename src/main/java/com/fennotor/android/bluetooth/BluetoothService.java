/*
 * Runs an Android service that keeps one armband connection going. A broadcast receiver reacts to
 * the adapter turning on or off and to bond changes, and a binder lets bound clients query the
 * device and session, start or stop it, tune update timing and request uploads. A start first
 * picks an armband, either directly by address or among paired armbands, preferring the saved
 * address. It saves that address in the "prefs" preferences, creates or reuses the static
 * BluetoothSession, connects it and attaches a single UpdateProducer to the returned command
 * queue. A stop shuts down the session and producer but keeps both objects for later reuse.
 */
package com.fennotor.android.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.fennotor.android.bluetooth.command.BluetoothCommand;
import com.fennotor.android.utils.BluetoothHelper;
import com.fennotor.android.utils.Logger;

import java.util.Set;
import java.util.concurrent.BlockingQueue;

/**
 * Service that manages the bluetooth armband session and exposes it to clients via IPC.
 */
public class BluetoothService extends Service {
    private static final Logger logger = Logger.getInstance(BluetoothService.class);
    /**
     * Board series that marks a bluetooth armband; isBluetoothArmband compares it with the
     * "boardSeries" preference.
     */
    private static final String BLUETOOTH_BOARD_SERIES = "17";
    /**
     * Key under which setDeviceAddress stores the last armband address and getPairedArmband reads
     * it back as a tiebreak.
     */
    private static final String DEVICE_ADDRESS_PREF_KEY = "deviceAddress";

    /**
     * Armband chosen by the last start attempt. It is cleared only when that same device is
     * unbonded, and the binder's device queries and triggerUpload read it.
     */
    private BluetoothDevice armband;

    private final Handler handler = new BluetoothMessageHandler(this);
    /**
     * Static, so one session is shared by every instance of this service in the process and stays
     * assigned after onDestroy; armband and updateProducer are per instance.
     */
    private static BluetoothSession bluetoothSession;

    private BluetoothHelper bluetoothHelper;

    /**
     * Built on the first successful start and reused after that. It stays valid because connect
     * always returns the session's one final queue.
     */
    private UpdateProducer updateProducer;
    /**
     * Set and cleared only through the binder. While true, the receiver ignores adapter on/off
     * events, but bond changes and explicit start or stop calls still act.
     */
    public boolean suspended = false;
	private static final String SCALE_ADDRESS = "00:00:5E:00:53:01";
	/**
	 * Blocks a nested start on the same thread, which the synchronized lock alone would let
	 * through because the lock is reentrant; it is held only for the length of one start attempt.
	 */
	private boolean starting;

	
    /**
     * True only when the stored board series equals the constant; a missing preference reads as
     * null and gives false.
     */
    public boolean isBluetoothArmband() {
    	SharedPreferences fennoTorPrefs = getSharedPreferences("prefs", 0);
        return BLUETOOTH_BOARD_SERIES.equals(fennoTorPrefs.getString("boardSeries", null));
    }

    /**
     * Listens for bluetooth broadcast messages and then starts/stops services accordingly.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.i("Received event: " + intent.getAction());
            if (isBluetoothArmband()) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    if (!suspended) {
                        // -1 is the default for a missing extra and matches neither state below,
                        // so nothing happens; intermediate states such as turning on are ignored
                        // the same way.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                        if (BluetoothAdapter.STATE_ON == state) {
                            logger.i("Bluetooth turned on, starting bluetooth session");
                            // userInitiated is false because this start comes from a system
                            // broadcast, not a user action.
                            startServices(false);
                        } else if (BluetoothAdapter.STATE_OFF == state) {
                            logger.i("Bluetooth turned on, stopping bluetooth session");
                            stopServices();
                        }
                    }
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                    logger.d("Got a bluetooth device state change.");
                    final BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    // Any newly bonded device triggers a start attempt. startServices then chooses
                    // among paired armbands, so bonding some other device can still connect an
                    // armband.
                    if (BluetoothDevice.BOND_BONDED == bondState) {
                        logger.d("New bluetooth device detected. Attempting to start up bluetooth armband session.");
                        startServices(false);
                    } else if (BluetoothDevice.BOND_NONE == bondState) {
                        // Only an unbond of the armband stops the session and clears armband.
                        if (device.equals(armband)) {
                            logger.d("Unpaired from the armband, stopping services.");
                            stopServices();
                            armband = null;
                        }
                    }
                }
            } else {
                // For other board series, every received broadcast, whatever its action, stops any
                // running session.
                stopServices();
            }
        }
    };
    
    @Override
	public void onCreate() {
    	super.onCreate();
		logger.i("Creating Service: BluetoothService");

		bluetoothHelper = new BluetoothHelper();
		
		// The receiver is registered only where the helper reports bluetooth support; onDestroy
		// checks the same condition so unregister matches register.
		if (!bluetoothHelper.bluetoothSupported()) {
			logger.i("This android device does not support bluetooth.");
		} else {
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			
	        registerReceiver(broadcastReceiver, intentFilter);
		}
	}


    /**
     * With an address, returns the paired armband with exactly that address, or null. Without one,
     * it keeps the last device seen and stops early at the saved address. For example, with A, B,
     * C paired and B saved it returns B; with D saved it returns C, where set order decides the
     * last. A null or empty set gives null.
     */
    private BluetoothDevice getPairedArmband(String deviceAddress) {
        final SharedPreferences sharedPreferences = getSharedPreferences("prefs", 0);
        final String prevDeviceAddress = sharedPreferences.getString(DEVICE_ADDRESS_PREF_KEY, null);
        BluetoothDevice result = null;

        Set<BluetoothDevice> list = bluetoothHelper.getPairedFennotorArmbands();
        if (list != null) {
            for (BluetoothDevice device : list) {
                if (deviceAddress != null) {
                    if (device.getAddress().equals(deviceAddress)) {
                        logger.d("Found bluetooth device with address" , deviceAddress);
                        result = device;
                        break;
                    }
                } else {
                    // Without an address, fall back to the last paired armband unless the previous one is found
                    result = device;
                    if (device.getAddress().equals(prevDeviceAddress)) {
                        logger.d("Bluetooth is previous fennotor armband: " + device.getAddress());
                        break;
                    }
                }
            }
        } else {
            logger.e("unknown error getting a list of paired bluetooth devices");
        }
        return result;
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	logger.i("Destroying BluetoothServiceService.  Stopping services.");
    	// onCreate registered the receiver only when bluetooth is supported.
    	if (bluetoothHelper.bluetoothSupported()) {
    		unregisterReceiver(broadcastReceiver);
    	}
        // Stops the shared session, but the static field keeps the object so a later instance can
        // reconnect through it.
        stopServices();
    }


	@Override
    public void onStart(Intent intent, int startId) {
		logger.i("Staring service: BluetoothServiceService");
        super.onStart(intent, startId);
    }

	@Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart this service on its own after killing
        // it; sessions begin through the binder or broadcasts instead.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
		logger.i("Binding to intent: " + intent);
        // Every client receives the same binder object.
        return binder;
    }
    
    @Override
    public void onRebind(Intent intent) {
    	logger.i("Rebinding to intent: " + intent);
    	super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
    	logger.i("Unbinding intent: " + intent);
    	return super.onUnbind(intent);
    }

    private void setDeviceAddress(String deviceAddress) {
		logger.i("Setting device address: " + deviceAddress);
		SharedPreferences preferences = getSharedPreferences("prefs", 0);
		SharedPreferences.Editor preferenceEditor = preferences.edit();
		preferenceEditor.putString(DEVICE_ADDRESS_PREF_KEY, deviceAddress);
		// commit writes synchronously, so the caller waits until the preference is stored.
		preferenceEditor.commit();
	}

    /**
     * IPC interface through which clients query and control the bluetooth session.
     */
    private final IBluetoothService.Stub binder = new IBluetoothService.Stub() {

    	@Override
    	public boolean hasDevice() throws RemoteException {
    		return armband != null;
    	}

    	@Override
    	public String getDeviceName() throws RemoteException {
    		return armband != null ? armband.getName() : null;
    	}

    	@Override
    	public String getDeviceAddress() throws RemoteException {
    		return armband != null ? armband.getAddress() : null;
    	}
    	
    	@Override
    	public void setDeviceAddress(String deviceAddress) throws RemoteException {
    		BluetoothService.this.setDeviceAddress(deviceAddress);
    	}

    	@Override
    	public int getBluetoothState() throws RemoteException {
    		// With no session, reports STATE_NONE's code, so callers always get a valid code.
    		return (bluetoothSession != null) ? bluetoothSession.getConnectedState().getCode(): ArmbandState.STATE_NONE.getCode();
    	}

    	@Override
    	public String getDeviceSerialNumber() throws RemoteException {
    		return (bluetoothSession != null) ? bluetoothSession.getArmbandSerialNumber() : null;
    	}

    	@Override
    	public String getFirmware() throws RemoteException {
    		// Gives an empty string rather than null without a session, unlike the serial number
    		// query.
    		return (bluetoothSession != null) ?  bluetoothSession.getArmbandFirmwareVersion() : "";
    	}

		@Override
        public void startWithDevice(String deviceAddress, boolean isPaired, boolean userInitiated) {
            // Unlike start, the caller can name the device and mark it as unpaired, which makes
            // startServices look it up directly by address.
            BluetoothService.this.startServices(deviceAddress, isPaired, userInitiated);
        }

		@Override
        public void start(boolean userInitiated) throws RemoteException {
			logger.i("Staring service via IPC");
            startServices(userInitiated);
        }

        @Override
        public void stop() throws RemoteException {
            stopServices();
        }

        @Override
        public void triggerUpdate() throws RemoteException {
            if (updateProducer != null) {
                updateProducer.triggerUpdate();
            }
        }

        @Override
        public void setUpdatePeriod(long updatePeriodSeconds) {
            if (updateProducer != null) {
                // bluetoothSession needs no null check here: startServices assigns it before
                // creating updateProducer and never clears it.
                updateProducer.setUpdatePeriod(updatePeriodSeconds, bluetoothSession.isRunning());
            }
        }

        @Override
        public void triggerUpload(boolean clearArmbandOnSuccess, IUploader callback) {
        	BluetoothService.this.triggerUpload(clearArmbandOnSuccess, callback);
        }

        @Override
        public void suspendServiceAutomation() throws RemoteException {
            // Affects only the receiver's adapter on/off handling.
            suspended = true;
        }

        @Override
        public void resumeServiceAutomation() throws RemoteException {
            suspended = false;
        }
    };

    private void startServices(boolean userInitiated){
    	// Automatic start: no address and treated as paired, so the armband is chosen among paired
    	// devices.
    	startServices(null, true, userInitiated);
    }

    /**
     * Synchronized with stopServices, so a start and a stop never interleave on one instance. The
     * call does nothing while the session reports it is disconnecting.
     */
    private synchronized void startServices(String deviceAddress, boolean isDevicePaired, boolean userInitiated) {

        if (!starting && (bluetoothSession == null || !bluetoothSession.isDisconnecting())) {
        
			starting = true;
	        if (bluetoothHelper.bluetoothEnabled()) {
	        	// an unpaired device is looked up directly by its address
	        	if (!isDevicePaired &&
	        			deviceAddress != null) {
	        		
	        		armband = bluetoothHelper.getDevice(deviceAddress);
		        } else {
	            	armband = getPairedArmband(deviceAddress);
	        	}
	            if (armband != null) {
	                // Saved so that a later start without an address prefers this armband.
	                setDeviceAddress(armband.getAddress());
	                if (bluetoothSession == null) {
	            		
	    				logger.d("Creating a new bluetooth session");
	                    bluetoothSession = new BluetoothSession(handler, bluetoothHelper.getBluetoothAdapter());
	                }
	                
	                // If the session already monitors this armband, connect keeps the existing
	                // consumer; otherwise it stops the old one first, which may block for the
	                // session's shutdown timeouts.
	                BlockingQueue<BluetoothCommand> commandQueue = bluetoothSession.connect(armband);
	                if (updateProducer == null) {
	                    updateProducer = new UpdateProducer(commandQueue, bluetoothSession);
	                }
	                // Re-attached on every start because connect may have created a new consumer.
	                bluetoothSession.setUpdateProducer(updateProducer);
                    try {
                        // An InterruptedException is only logged; starting is still reset below,
                        // so later starts are not blocked.
                        updateProducer.startLoop(userInitiated);
                    } catch (InterruptedException e) {
                        logger.e(e,"Unable to start the bluetooth update loop");
                    }
	            } else {
	            	logger.d("No armband found.");
	            }
	        } else {
	            logger.i("Cannot start services, bluetooth is not turned on.");
	        }
			starting = false;
        }
    }

    /**
     * Leaves the session and producer in place for reuse by startServices; armband is cleared only
     * by an unbond.
     */
    private synchronized void stopServices() {
        if (bluetoothSession != null) {
            // The static session may outlive this instance, so updateProducer can still be null.
            bluetoothSession.shutdown();
            if (updateProducer != null) {
                updateProducer.shutdown();
            }
        } else {
            logger.d("Not stopping service because there is no bluetoothSession.");
        }
    }

    /**
     * Queues an upload of the armband data through the given uploader.
     */
    public void triggerUpload(boolean clearArmbandOnSuccess, IUploader callback) {
        // Needs both a chosen armband and a session; otherwise the request is only logged and the
        // callback is never invoked.
        if ((armband != null && bluetoothSession != null)) {
        	bluetoothSession.triggerUpload(clearArmbandOnSuccess, callback);
		} else {
			logger.d("Could not start an upload because an armband or bluetoothSession is null");
		}
    }
}
