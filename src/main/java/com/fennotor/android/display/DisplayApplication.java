/*
 * Sets up process-wide services at startup: ACRA crash reporting with an email report sender,
 * sound, logging preferences, an HTTP manager, and the armband and dashboard data managers. It
 * then scans the installed home-screen widget providers and takes data-manager references for the
 * placed widgets whose provider extends ArmbandWidgetProvider. Other components reach these
 * objects through the static singleton and its getters, which hold null until onCreate has run.
 */
package com.fennotor.android.display;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.SharedPreferences;

import com.fennotor.android.display.http.ArmbandDataUploader;
import com.fennotor.android.display.http.HttpManager;
import com.fennotor.android.utils.Logger;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports ask the user through a dialog with a comment prompt. The logcat arguments take the
 * last 300 lines with timestamps, verbose output for the listed tags and only errors for all other
 * tags.
 */
@ReportsCrashes(mailTo = "crash-reports@reports.example", customReportContent = {
        ReportField.APP_VERSION_NAME,
        ReportField.APP_VERSION_CODE,
        ReportField.ANDROID_VERSION,
        ReportField.BRAND,
        ReportField.BUILD,
        ReportField.TOTAL_MEM_SIZE,
        ReportField.AVAILABLE_MEM_SIZE,
        ReportField.PHONE_MODEL,
        ReportField.DISPLAY,
        ReportField.USER_COMMENT,
        ReportField.STACK_TRACE,
        ReportField.LOGCAT}, formKey = "", mode = ReportingInteractionMode.DIALOG,
        logcatArguments = { "-t", "300", "-v", "time", "BMBTService:V",
                "BMBluetoothService:V", "FennoTorMobile:V", "*:E" }, resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info, resDialogCommentPrompt = R.string.crash_dialog_comment_prompt)
public class DisplayApplication extends Application {

	private static final Logger logger = Logger
			.getInstance(DisplayApplication.class);
	// Assigned in onCreate, so getSingleton returns null before the application has been created.
	private static DisplayApplication singleton = null;

	private ArmbandDataManager armbandDataManager = null;
	
	private HttpManager httpManager = null;
	
	private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(5);

	/**
	 * This method will be executed once application created
	 */
	@Override
	public void onCreate() {

		// The following line triggers the initialization of ACRA
		ACRA.init(this);
		logger.i("App on create");
		super.onCreate();

		// Set after ACRA.init above, because the error reporter is obtained from the initialized
		// ACRA.
		EmailReportSender reportSender = new EmailReportSender(this);
		ACRA.getErrorReporter().setReportSender(reportSender);

		// Set up the sound manager. Must do this before any sound related
		// activity happens.
		SoundManager.initialize(this);

		// Set up static preferences
		setStaticPreferences();

		// Assigned before the managers below are built, so getSingleton already returns this
		// instance while they are constructed.
		singleton = this;
		
		httpManager = new HttpManager(this);

		armbandDataManager = new ArmbandDataManager(singleton);

		// Create the instance of the data manager
		DashboardDataManager.createInstance(this);

		DashboardDataManager dataManager = DashboardDataManager.getInstance();
		// Figure out how many Armband Widgets we have on the home
		// screen
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		List<AppWidgetProviderInfo> providers = widgetManager
				.getInstalledProviders();
		if (providers != null) {
			// If the base ArmbandWidgetProvider class cannot be loaded, the error is logged and no
			// widget references are taken at all.
			try {
				// Load the armband widget provider base class
				Class<?> armbandWidgetProviderClazz = Thread
						.currentThread()
						.getContextClassLoader()
						.loadClass(
								"com.fennotor.android.widget.ArmbandWidgetProvider");
				for (AppWidgetProviderInfo providerInfo : providers) {
					String className = providerInfo.provider.getClassName();
					String packageName = providerInfo.provider.getPackageName();
					// getInstalledProviders lists providers from every installed package, so only
					// this app's widget package is considered.
					if (className.startsWith("com.fennotor.android.widget")) {
						logger.d("AppWidgetProvider: " + className);

						// Count the placed widgets of this provider
						try {
							// Counts the instances of this provider placed on the home screen;
							// providers with none are skipped without loading their class.
							int numberOfWidgets = widgetManager
									.getAppWidgetIds(
											new ComponentName(packageName,
													className)).length;
							if (numberOfWidgets > 0) {
								Class<?> clazz = Thread.currentThread()
										.getContextClassLoader()
										.loadClass(className);
								if (armbandWidgetProviderClazz
										.isAssignableFrom(clazz)) {
									logger.d("Got class: " + clazz.getName());
									logger.d("Number of widgets = "
											+ numberOfWidgets);
									// The armband manager takes one WIDGET reference per placed
									// widget, while the dashboard manager takes one per provider
									// class. For example, three widgets of one provider give
									// acquireReference(WIDGET, 3) and a single dashboard
									// reference.
									armbandDataManager.acquireReference(
                                            DataListenerType.WIDGET,
                                            numberOfWidgets);
									dataManager.acquireReference();
								}
							}
						} catch (ClassNotFoundException e) {
							// A provider class that fails to load is logged, and the loop goes on
							// with the next provider.
							logger.i(e, e.getMessage());
						}
					}
				}
			} catch (ClassNotFoundException e) {
				logger.e(e, e.getMessage());
			}
		}
	}

	/**
	 * Set application's static preferences
	 */
	private void setStaticPreferences() {

		// Get all the shared preferences related to a singleton set of
		// properties
		// in the singleton classes themselves.
		try {
			// Mode 0 is Context.MODE_PRIVATE. Any exception here is logged as a warning and does
			// not stop startup.
			SharedPreferences settings = this.getSharedPreferences("prefs", 0);
			Logger.initLogging(settings);
		} catch (Exception e) {
			logger.w(e, "Unable to restore singleton settings");
		}
	}

	/**
	 * This method will be executed once application terminated
	 */
	@Override
	public void onTerminate() {
		logger.i("App on Terminate");
		super.onTerminate();
	}

	// Builds an uploader aimed at the sync URL of the current HTTP environment and returns the
	// result of the armband data manager's upload. Both managers must already exist from onCreate.
	public boolean triggerUpload() {
		ArmbandDataUploader uploader = new ArmbandDataUploader(this,
				httpManager.getCurrentEnvironment().syncUrl, httpManager);
		boolean result = armbandDataManager.upload(uploader);
		return result;
	}

	public static DisplayApplication getSingleton() {
		return singleton;
	}

	public HttpManager getHttpManager() {
		return httpManager;
	}

	public ArmbandDataManager getArmbandDataManager() {
		return armbandDataManager;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

}
