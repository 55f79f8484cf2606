/*
 * Shows support details and developer controls: the cached armband serial and firmware, the
 * current logging level, the active server environment and a send-log row. onCreate looks up the
 * views and the logging-level names and builds a UserDAO over the private prefs file, then fills
 * the fields and attaches listeners, in that order. Changing the environment goes through a
 * warning dialog, then a selection dialog, then changeEnvironment, which switches HttpManager,
 * saves the choice and logs out. A logging level chosen in its dialog is applied at once through
 * Logger and saved to the same prefs file when the activity stops.
 */
package com.fennotor.android.display.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennotor.android.display.FennoTorActivity;
import com.fennotor.android.display.DisplayApplication;
import com.fennotor.android.display.R;
import com.fennotor.android.display.SharedPreferenceKeys;
import com.fennotor.android.display.data.DataLoadException;
import com.fennotor.android.display.data.UserDAO;
import com.fennotor.android.display.data.model.Armband;
import com.fennotor.android.display.data.model.User;
import com.fennotor.android.display.http.Environment;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.utils.LogLevel;
import com.fennotor.android.utils.Logger;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;

/**
 * Responsible for displaying the support/about information.
 */
public class SupportActivity extends FennoTorActivity
{
	/**
	 * logger for this class
	 */
	private static final Logger logger = Logger.getInstance(SupportActivity.class);

	/**
	 * Dialog ids for onCreateDialog. The warning dialog leads on to the selection dialog.
	 */
	private static final int DIALOG_LOGGING_LEVEL = 224;
	private static final int DIALOG_SELECT_ENVIRONMENT = 225;
	private static final int DIALOG_WARN_ENVIRONMENT_CHANGE = 226;

	/**
	 * The three logging choices. Dialog index 0 maps to SILENT, 1 to ERROR and 2 to DEBUG, and the
	 * same index selects the label in logLevels.
	 */
	private static final LogLevel LOG_HIGH = LogLevel.DEBUG;
	private static final LogLevel LOG_LOW = LogLevel.ERROR;
	private static final LogLevel LOG_NONE = LogLevel.SILENT;
	private TextView serial_value;
	private TextView firmware_value;
	private TextView logging_level_value;
	private View loggingLevel;
	private View sendLog;
	private UserDAO userDAO;
	private TextView environment_server_value;

	private LinearLayout environment_selector;

	/**
	 * Labels from the logging_levels array, indexed by the same 0 to 2 values that setLogLevel and
	 * getLoggingLevelIndex use.
	 */
	private String[] logLevels;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		logger.d("Entering onCreate of SupportActivity");

		setContentView(R.layout.support_layout);

		serial_value = (TextView) findViewById(R.id.serial_number_value);
		firmware_value = (TextView) findViewById(R.id.armband_firmware_value);
		logging_level_value = (TextView) findViewById(R.id.logging_level_value);
		environment_selector = (LinearLayout) findViewById(R.id.environment_selector);
		environment_server_value = (TextView) findViewById(R.id.environment_server_value);
		logLevels = getResources().getStringArray(R.array.logging_levels);
		loggingLevel = findViewById(R.id.logging_level_layout);

		sendLog = findViewById(R.id.send_log_layout);
		// The same prefs file that onStop and changeEnvironment write to.
		userDAO = new UserDAO(getSharedPreferences("prefs", MODE_PRIVATE));
		
		initFields();
		registerListeners();
		
	}

	private void initFields()
	{
		// If loading the cached user fails, armband stays null and both the serial and firmware
		// rows show Unknown.
		Armband armband = null;
		try
		{
			User user = userDAO.loadFromCache();
			armband = user.getArmband();
		}
		catch (DataLoadException e)
		{
			logger.w(e, "error loading user");
		}
		String serial = armband == null ? "Unknown" : armband.getSerial();
		serial_value.setText(serial);
		
		String firmware = armband == null ? "Unknown" : armband.getFirmware();
		firmware_value.setText(firmware);
		
		logging_level_value.setText(getLoggingLevel(getLoggingLevelIndex()));
		
		DisplayApplication app = DisplayApplication.getSingleton();
		HttpManager httpMgr = app.getHttpManager();

		// The environment label starts from HttpManager's current environment.
		onEnvironmentChanged(httpMgr.getCurrentEnvironment());
		
	}

	private void registerListeners()
	{
		environment_selector.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The warning dialog shows first, and its OK button opens the selection dialog.
				showDialog(DIALOG_WARN_ENVIRONMENT_CHANGE);
				
			}
		});

		loggingLevel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DIALOG_LOGGING_LEVEL);
			}
		});
		
		sendLog.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v)
			{
				logger.d("Send log button clicked.");
				// Builds a fresh default ACRA config with the send-log prompt and text, and
				// installs it as ACRA's active configuration before reporting.
				ACRAConfiguration sendLogConfig = ACRA.getNewDefaultConfig(DisplayApplication.getSingleton());
				sendLogConfig.setResDialogCommentPrompt(R.string.send_log_comment_prompt);
				sendLogConfig.setResDialogText(R.string.send_log_dialog_text);
				ACRA.setConfig(sendLogConfig);  
				// A new UserLog is handed to the error reporter, so a report carrying the user's
				// comment is produced without any real exception.
				ACRA.getErrorReporter().handleException(new UserLog());
			}
		});
	}

	private void onEnvironmentChanged(Environment newEnv)
	{
		// The label reads the Environment's name field.
		environment_server_value.setText(newEnv.name);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Each time the activity stops, the current level's name is saved under loggingLevel,
		// including any change made through the dialog.
		LogLevel level = Logger.getLogLevel();
		
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("loggingLevel", level.getName());
		editor.commit();
	}

	/**
	 * There is no bounds check, so the index must lie within logLevels. getLoggingLevelIndex only
	 * ever returns 0, 1 or 2.
	 */
	private String getLoggingLevel(int index)
	{
		return logLevels[index];
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
			case DIALOG_LOGGING_LEVEL :
                builder.setTitle(R.string.prompt_logging_level);
                // The current level's index is preselected. Choosing an item applies that level
                // and closes the dialog.
                builder.setSingleChoiceItems(logLevels, getLoggingLevelIndex(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    	setLogLevel(item);
                        dialog.dismiss();
                    }
                });
                dialog = builder.create();
                break;

			case DIALOG_SELECT_ENVIRONMENT : 

				DisplayApplication app = DisplayApplication.getSingleton();
				HttpManager httpMgr = app.getHttpManager();
				// The current environment's ordinal preselects the list, and the tapped index is
				// passed on as an ordinal. The order of listEnvironments is therefore relied on to
				// match Environment.values().
				int selectedEnvironment = httpMgr.getCurrentEnvironment().ordinal();
				
				builder.setTitle("Select Environment");
				builder.setSingleChoiceItems(Environment.listEnvironments(), selectedEnvironment,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int itemIndex)
								{
									changeEnvironment(itemIndex);
									dialog.dismiss();
								}
							});
				dialog = builder.create();
				break;

			case DIALOG_WARN_ENVIRONMENT_CHANGE :
				builder.setTitle(R.string.environment_switch_warning);
				builder.setMessage(R.string.environment_switch_warning_message);
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
				{	
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						
					}
				});
				
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						showDialog(DIALOG_SELECT_ENVIRONMENT);
						
					}
				});
				dialog = builder.create();
				break;
				
			default :
				break;

		}
		// Unknown ids fall through to the default branch and return null.
		return dialog;
	}

	/**
	 * Changes DisplayApplication's current HttpManager environment and logs out
	 * when the selection differs from the current one.
	 * 
	 * @param	environmentOrdinal	ordinal of the environment selected in the environment dialog.
	 */
	protected void changeEnvironment(int environmentOrdinal)
	{		
		// The ordinal must be a valid index into Environment.values(), or the array lookup throws.
		if (logger.isDebugEnabled())
			logger.d("Environment set to ordinal value " + environmentOrdinal + " which is " + Environment.values()[environmentOrdinal]);

		DisplayApplication app = DisplayApplication.getSingleton();
		HttpManager httpMgr = app.getHttpManager();

		Environment oldEnv = httpMgr.getCurrentEnvironment();
		// Choosing the current environment again changes nothing and doesn't log out.
		if (oldEnv.ordinal() != environmentOrdinal)
		{
			Environment newEnv = Environment.values()[environmentOrdinal];
			httpMgr.setCurrentEnvironment(newEnv);
			// stored where HttpManager reads it at the next start
			getSharedPreferences("prefs", MODE_PRIVATE).edit().putString(SharedPreferenceKeys.ENVIRONMENT, newEnv.toString()).commit();
			onEnvironmentChanged(newEnv);
			// Logout comes last, after the new environment has been set, saved and shown.
			logout();
		}
	}

	/**
	 * The checks run from the most verbose threshold down. A level whose value is at or below
	 * DEBUG's gives 2, one above DEBUG's but at or below ERROR's gives 1, and anything else gives
	 * 0.
	 */
	private int getLoggingLevelIndex()
	{
		int idx = 0;
		LogLevel level = Logger.getLogLevel();
		if(level.getLevel() <= LOG_HIGH.getLevel()) {
			idx = 2;
		}
		else if(level.getLevel() <= LOG_LOW.getLevel()) {
			idx = 1;
		}
		else if(level.getLevel() <= LOG_NONE.getLevel()) {
			idx = 0;
		}
		return idx;
	}
	
	private void setLogLevel(int idx)
	{
		// An index outside 0 to 2 leaves the DEBUG default in place.
		LogLevel level = LogLevel.DEBUG;
		if(idx == 0){
			level = LOG_NONE;
		}else if(idx == 1){
			level = LOG_LOW;
		}else if(idx == 2){
			level = LOG_HIGH;
		}
		
		Logger.setLogLevel(level);
		// The label is re-derived from Logger, so it shows the level actually in effect.
		logging_level_value.setText(getLoggingLevel(getLoggingLevelIndex()));
	}
}
