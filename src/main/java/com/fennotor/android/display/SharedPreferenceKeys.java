package com.fennotor.android.display;

/**
 * The keys to be used to access values in SharedPreferences.
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class SharedPreferenceKeys {

  private SharedPreferenceKeys() {}

  /**
   * File name of the main SharedPreferences store these keys are read from.
   */
  public static final String PREFS_NAME = "prefs";

  public static final String ENVIRONMENT = "environmentName";

  public static final String DISCLAIMER_AGREE = "disclaimer";

  public static final String FIRMWARE_LAST_NOTIFY = "firmwareLastNotify";

  public static final String LAST_UPLOAD_FINISHED_TIMESTAMP = "lastUploadFinishedTimestamp";

  public static final String UPLOAD_BUTTON_PRESSED_TIMESTAMP = "uploadButtonPressedTimestamp";

  /**
   * File name of a separate store, kept apart from the one named by PREFS_NAME.
   */
  public static final String PERMA_PREFS_NAME = "permanent";

	/* Sound settings keys */
  public static final String SOUND_ENABLED = "setting_sound_enabled";

  /* The keys for the stored tokens. */
  public static final String TOKEN = "token";
  /**
   * Stored next to TOKEN; the keys must stay unchanged or values saved earlier will no longer be
   * found.
   */
  public static final String TOKEN_SECRET = "tokenSecret";
  public static final String TOKEN_EXPIRES = "tokenExpires";

  /** The user name to display to the user. */
  public static final String CACHED_USER_NAME = "cachedUserName";

	/* Messages */
  public static final String MESSAGE_SWIPE_DISPLAYED = "msgSwipeDisplayed";

	/* The AB185 tutorial message key */
  public static final String MESSAGE_AB185_DISPLAYED = "msgtutorialAB185Displayed";

	/* The not-configured dialog key */
  public static final String DISMISS_NOT_CONFIGURED_DIALOG = "DISMISS_NOT_CONFIGURED_DIALOG";
}
