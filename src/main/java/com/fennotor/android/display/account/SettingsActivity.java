/*
 * Shows the app settings screen: the version text, links to the support and legal pages, a sound
 * switch, a logout row and an armband Bluetooth row. onCreate loads the four armband state labels
 * before anything else, because getBluetoothState and the toggle listener compare against them. It
 * then wires the rows and calls refreshLayout. While the activity is resumed it listens to the
 * ArmbandDataManager, and each state change reruns refreshLayout, which shows or hides rows and
 * rewrites the state label. Tapping the Bluetooth row either asks to disconnect or starts a
 * connect through ArmbandInterActivity.
 */
package com.fennotor.android.display.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fennotor.android.display.ArmbandDataManager;
import com.fennotor.android.display.ArmbandInterActivity;
import com.fennotor.android.display.ArmbandStatus;
import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.R;
import com.fennotor.android.display.SoundManager;
import com.fennotor.android.display.http.OAuthManager;
import com.fennotor.android.widget.ArmbandDataAdapter;

/**
 * Responsible for displaying the application settings.
 */
public class SettingsActivity extends FennoTorActivity
{
	/**
	 * Localized armband state labels filled in onCreate. They also serve as the keys the toggle
	 * listener compares, so they stay null until onCreate has run.
	 */
	private String ARMBAND_STATE_CONNECTED;
	private String ARMBAND_STATE_DISCONNECTED;
	private String ARMBAND_STATE_CONNECTING;
	private String ARMBAND_STATE_WAITING;
	/**
	 * Dialog id that onCreateDialog handles for the disconnect confirmation.
	 */
	private static final int CONFIRM_DISCONNECT = 36608;
	/**
	 * Holds the activity itself so the anonymous listeners can use it as the Intent and preference
	 * context.
	 */
	private Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_layout);

		// ensure this view is always in portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Loaded before any listener is attached or refreshLayout runs, since both read these
		// labels.
		ARMBAND_STATE_CONNECTED = getResources().getString(R.string.armband_connected);
		ARMBAND_STATE_DISCONNECTED = getResources().getString(R.string.armband_disconnected);
		ARMBAND_STATE_CONNECTING = getResources().getString(R.string.armband_connecting);
		ARMBAND_STATE_WAITING = getResources().getString(R.string.armband_waiting);

		// Get version number
		TextView version_value = (TextView) findViewById(R.id.version_value);
		String version;
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package manager can't find this app's own package, the version row shows the
			// version_unknown text instead.
			version = getResources().getString(R.string.version_unknown);
		}
		version_value.setText(version);
		
		View support_layout = findViewById(R.id.support_layout);
		support_layout.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.setClass(context, SupportActivity.class);
				startActivity(intent);
			}
		});
		
		View legal_layout = findViewById(R.id.legal_layout);
		legal_layout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(context, LegalActivity.class);
				startActivity(intent);

			}
		});
		
		CompoundButton soundButton = (CompoundButton) findViewById(R.id.sounds_button);
		// The switch is set before its listener is attached, so loading the saved value doesn't
		// write it straight back through setSoundEnabled.
		soundButton.setChecked(SoundManager.isSoundEnabled(context));
		soundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			
			public void onCheckedChanged(CompoundButton compoundButton, boolean soundEnabled)
			{
				SoundManager.setSoundEnabled(getApplicationContext(), soundEnabled);
			}
		});
		
		
		View logoutLayout = findViewById(R.id.logout_layout);
		logoutLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				runOnUiThread(new Runnable()
				{
					
					public void run()
					{
						// LOGOUT_DIALOG isn't handled in this class's onCreateDialog, so that
						// dialog is built by the superclass.
						SettingsActivity.this.showDialog(LOGOUT_DIALOG);						
					}
				});
			}
		});

		View bluetoothLayout = findViewById(R.id.bluetooth_toggle_layout);
		bluetoothLayout.setOnClickListener(toggleArmbandState);

		refreshLayout();
	}

	/**
	 * Acts only on the connected and disconnected labels, so a tap while connecting or waiting
	 * does nothing. Example: an OffBody armband maps to the connected label, so tapping asks for
	 * confirmation before disconnecting.
	 */
	final View.OnClickListener toggleArmbandState = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ArmbandDataManager dataManager = getArmbandDataManager();

			// With no data manager the tap is ignored.
			if (dataManager != null)
			{
				String state = getBluetoothState(dataManager.getArmbandState());

				if (ARMBAND_STATE_CONNECTED.equals(state))
				{
					showDialog(CONFIRM_DISCONNECT);
				}
				else if (ARMBAND_STATE_DISCONNECTED.equals(state))
				{
					connectArmband();
				}
			}
		}
	};

	
	/**
	 * Rereads login and armband state on every call instead of keeping any of its own. It is
	 * called from onCreate, onResume and every armband state change.
	 */
	protected void refreshLayout()
	{
		boolean isUserAuthenticated = OAuthManager.getInstance().isAuthenticated();

		View logoutView = findViewById(R.id.logout_view);
		logoutView.setVisibility(isUserAuthenticated ? View.VISIBLE : View.GONE);

		View bluetoothToggleView = findViewById(R.id.bluetooth_toggle_view);

		boolean showBluetoothArmbandOption = false;
		ArmbandDataManager dataManager = getArmbandDataManager();

		// the toggle is only shown to signed-in users with a bluetooth armband (type 2)
		if (dataManager != null && dataManager.isBluetoothSupported())
		{
			// The row is shown only if all four hold: a data manager exists, Bluetooth is
			// supported, the armband is a Bluetooth one and the user is signed in. Otherwise the
			// row is GONE.
			boolean hasBluetoothArmband = dataManager.isArmbandBluetooth() == ArmbandDataManager.BLUETOOTH_ARMBAND_TRUE;
			if(isUserAuthenticated && hasBluetoothArmband) {
				showBluetoothArmbandOption = true;					
			}
		}

		if (showBluetoothArmbandOption)
		{
			// The label is updated only when the row is shown, which also means dataManager is
			// non-null inside updateBluetoothState.
			updateBluetoothState(dataManager);
		}

		bluetoothToggleView.setVisibility(showBluetoothArmbandOption ? View.VISIBLE : View.GONE);
	}

	protected void updateBluetoothState(ArmbandDataManager dataManager)
	{
		TextView textView = (TextView) findViewById(R.id.bluetooth_state_value);

		String state = getBluetoothState(dataManager.getArmbandState());

		// A null or blank label falls back to the literal Unknown.
		if (state == null || "".equals(state.trim()))
		{
			state = "Unknown";
		}

		// Labels longer than 14 characters drop to size 13 so they fit. For example, a
		// 15-character label gets 13 and a 9-character one gets 15.
		if (state.length() > 14)
		{
			textView.setTextSize(13);
		}
		else
		{
			textView.setTextSize(15);
		}

		textView.setText(state);
		textView.setTextColor(getResources().getColor(R.color.settings_mild_foreground));
	}

	/**
	 * Maps an ArmbandStatus onto one of the four labels. Connected, OffBody, Communicating and
	 * NotSetUp all count as connected. Connecting has its own label, and Waiting and Disconnecting
	 * share the waiting label. Null or any other status reads as disconnected.
	 */
	protected String getBluetoothState(ArmbandStatus armbandStatus)
	{
		String state;

		if (armbandStatus != null)
		{
			switch (armbandStatus)
			{
				case Connected:
				case OffBody:
				case Communicating:
				case NotSetUp:
					state = ARMBAND_STATE_CONNECTED;
					break;

				case Connecting:
					state = ARMBAND_STATE_CONNECTING;
					break;

				case Waiting:
				case Disconnecting:
					state = ARMBAND_STATE_WAITING;
					break;

				default:
					state = ARMBAND_STATE_DISCONNECTED;
			}
		}
		else
		{
			state = ARMBAND_STATE_DISCONNECTED;
		}

		return state;
	}

	/**
	 * Armband listener that redraws the layout on every state change. It is registered in onResume
	 * and removed in onPause.
	 */
	final ArmbandDataAdapter armbandDataHandler = new ArmbandDataAdapter()
	{
		public void armbandStateChanged(ArmbandStatus oldState, ArmbandStatus newState)
		{
			refreshLayout();
		}

	};

	protected void onResume()
	{
		super.onResume();

		// ensure this view is always in portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ArmbandDataManager dataManager = getArmbandDataManager();

		if (dataManager != null)
		{
			// Registering here and removing in onPause limits callbacks to the visible period. The
			// refresh picks up any change made while the activity was paused.
			dataManager.addArmbandDataListener(armbandDataHandler);
			refreshLayout();
		}
	}

	protected void onPause()
	{
		super.onPause();

		ArmbandDataManager dataManager = getArmbandDataManager();

		if (dataManager != null)
		{
			dataManager.removeArmbandDataListener(armbandDataHandler);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case CONFIRM_DISCONNECT:
				// Android builds a managed dialog once per id and reuses it, so this branch runs
				// only on the first showDialog call for this id.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true).setTitle("Disconnect Armband").setMessage(
						"Would you like to disconnect the armband?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Yes closes the dialog before starting the disconnect activity.
						dialog.dismiss();
						disconnectArmband();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
					}
				});
				dialog = builder.create();
				break;

			default:
				// Other ids, including the inherited LOGOUT_DIALOG, are built by the superclass.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Both armband actions start ArmbandInterActivity and differ only in the Intent action they
	 * set.
	 */
	protected void disconnectArmband()
	{
		Intent intent = new Intent(this, ArmbandInterActivity.class);
		intent.setAction("com.fennotor.android.display.ArmbandInterActivity.DISCONNECT");
		startActivity(intent);
		
	}

	protected void connectArmband() {
	      Intent intent = new Intent(this, ArmbandInterActivity.class);
	      intent.setAction("com.fennotor.android.display.ArmbandInterActivity.GO_LIVE_ACTION");
	      startActivity(intent);
	}    
}
