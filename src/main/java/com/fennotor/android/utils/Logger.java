package com.fennotor.android.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

/**
 * A type-safe wrapper around {@link Log}.
 * <p />
 * Usage:
 * <p />
 * At the top of your class, within the class definition, do:
 * <p />
 * <code>private static final Logger logger = Logger.getInstance(MyClass.class);</code>
 * <p />
 * Then within any methods in the class, you can do this: logger.d("String 1", "String 2", etc);
 * <p />
 * The Logger class will automatically prefix your log output with the name of the containing class to help you identify the source.
 * <p />
 * Note that you can control the logging level by modifying the value assigned to 'logLevel', or by putting code into your application to use it.
 */
public class Logger {

  /**
   * Not read by any code in this class.
   */
  private static final boolean DEBUG = false;

  // smallest log level allowed - levels below are no-ops
  // you can set this elsewhere in code if you like
  private static LogLevel logLevel = LogLevel.INFO;

  private static final String LOGGER_TAG = "FennoTorMobile";
  private static final String delim = ": ";
  /**
   * Declared after logLevel and the other constants so they are already set when this instance is
   * built during class initialisation.
   */
  private final static Logger LOGGER = Logger.getInstance(Logger.class);

  /**
   * Get a Logger instance for the class. Typical call, and recommend pattern:<br/>
   * {@code private static final Logger logger = Logger.getInstance(MyClass.class);}<br/>
   * If you want to use a custom tag, then use {@link #getInstance(String)}
   * 
   * @param clazz -- owning class
   * @return new Logger instance
   */
  public static Logger getInstance(final Class<?> clazz) {
    return new Logger(clazz);
  }

  /**
   * Returns a log instance, using a custom (non-class based) tag. Note that tags can be max 23 characters long.
   * 
   * @param tag -- alternative (non-class based) tag to use
   * @return new Logger instance
   */
  public static Logger getInstance(String tag) {
    return new Logger(tag);
  }

  private String tag;
  private String msgPrefix;

  /**
   * Ctor, Create Logger using the common tag and prefix messages with the class name.
   *
   * @param clazz -- owning class
   */
  private Logger(final Class<?> clazz) {
    super();
    // Class-based loggers all share LOGGER_TAG and tell sources apart by this prefix, e.g.
    // "BluetoothHelper: ".
    msgPrefix = clazz.getSimpleName() + delim;
    tag = LOGGER_TAG;
  }

  /**
   * Ctor, uses supplied tag
   *
   * @param tag -- log tag, probably an alternative to the class name
   */
  private Logger(String tag) {
    super();
    // Custom-tag loggers add no prefix because the tag already names the source.
    msgPrefix = "";
    // Android rejects tags longer than 23 characters, so the check happens at construction rather
    // than on every log call.
    if (tag == null || tag.length() > 23) {
      throw new IllegalArgumentException("Tag exceeds maximum length");
    }
    this.tag = tag;
  }

  /**
   * Creates a String from an array, using the log message prefix specific to this Logger.
   * 
   * @param msgs -- an array of Strings, as provided by a varargs caller
   * @return flattened String containing all elements of msgs
   */
  private String buildMessage(final String[] msgs) {
    // The parts are joined with no separator, so callers supply their own spacing, e.g. "Found
    // bluetooth device: " followed by an address.
    final StringBuilder sb = new StringBuilder();
    sb.append(msgPrefix);
    // A null varargs array gives only the prefix instead of failing.
    if (msgs != null) {
      for (final String s : msgs) {
        sb.append(s);
      }
    }
    return sb.toString();
  }

  /**
   * Create a log message at VERBOSE level.
   *
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void v(final String... msgs) {
    if (isLoggable(tag, Log.VERBOSE)) {
      android.util.Log.v(tag, buildMessage(msgs));
    }
  }

  /**
   * Create a log message at DEBUG level.
   *
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void d(final String... msgs) {
    if (isLoggable(tag, Log.DEBUG)) {
      android.util.Log.d(tag, buildMessage(msgs));
    }
  }

  /**
   * Create a log message at INFO level.
   *
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void i(final String... msgs) {
    i(null, msgs);
  }

  /**
   * Create a log message at INFO level, including exception description and stack trace.
   *
   * @param tr -- throwable to use for message and stack trace
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void i(final Throwable tr, final String... msgs) {
    if (isLoggable(tag, Log.INFO)) {
      if (tr != null) {
        android.util.Log.i(tag, buildMessage(msgs), tr);
      } else {
        android.util.Log.i(tag, buildMessage(msgs));
      }
    }
  }

  /**
   * Create a log message at WARN level.
   *
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void w(final String... msgs) {
    w(null, msgs);
  }

  /**
   * Create a log message at WARN level, including exception description and stack trace.
   *
   * @param tr -- throwable to use for message and stack trace
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void w(final Throwable tr, final String... msgs) {
    if (isLoggable(tag, Log.WARN)) {
      if (tr != null) {
        android.util.Log.w(tag, buildMessage(msgs), tr);
      } else {
        android.util.Log.w(tag, buildMessage(msgs));
      }
    }
  }

  /**
   * Create a log message at ERROR level.
   * 
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void e(final String... msgs) {
    e(null, msgs);
  }

  /**
   * Create a log message at ERROR level, including exception description and stack trace.
   *
   * @param tr -- throwable to use for message and stack trace
   * @param msgs -- messages to include in the log line. All supplied messages are flattened out.
   */
  public void e(final Throwable tr, final String... msgs) {
    if (isLoggable(tag, Log.ERROR)) {
      if (tr != null) {
        android.util.Log.e(tag, buildMessage(msgs), tr);
      } else {
        android.util.Log.e(tag, buildMessage(msgs));
      }
    }
  }

  /**
   * Returns true if the supplied tag should generate output.
   *
   * @param tag log tag, not checked
   * @param level log level to check at
   * @return true if logging at this level is possible, false if it is not
   */
  private boolean isLoggable(String tag, int level) {
    // Only the global level is consulted; the tag is ignored, so Log.isLoggable settings never
    // take effect here.
    return level >= logLevel.getLevel();
  }

  /**
   * Returns true if a debug message can be emitted
   *
   * @return true if debug messages are enabled, false otherwise
   */
  public boolean isDebugEnabled() {
    return isLoggable(tag, Log.DEBUG);
  }
  
  public static final String LOGGING_LEVEL_PREF_KEY = "loggingLevel";

  /**
   * Initializes logging level based off of user preferences.
   *
   * @param prefs preferences in which to look up the logging level. Should not
   * be null.
   */
  public static void initLogging(SharedPreferences prefs) {
    // Falls back to INFO when nothing is stored; prefs must not be null.
    String loggingLevelVal = prefs.getString(LOGGING_LEVEL_PREF_KEY, LogLevel.INFO.getName());

    LogLevel logLevel = LogLevel.fromCode(loggingLevelVal);

    // call our public method to set it up
    setLogLevel(logLevel);
  }

  /**
   * Sets the system log level to something higher or lower.
   * <p/>
   * For example: setLogLevel(LogLevel.DEBUG)
   *
   * @param level a logging level. No error checking is done on it.
   */
  public static synchronized void setLogLevel(LogLevel level) {

    try {
      // A repeated call with the same level does nothing and logs nothing.
      if (logLevel != level) {

        // Logged at DEBUG while the old level still applies, so this line shows only when lowering
        // from DEBUG or VERBOSE; the second line shows only when the new level is DEBUG or below.
        LOGGER.d("Setting log level to " + level.getLevel());

        // save this off
        logLevel = level;

        LOGGER.d("log level set to " + level.getLevel());

      }
    } catch (Exception e) {
      // Any failure, such as a null level, is printed rather than passed on, leaving the earlier
      // level in place.
      e.printStackTrace();
    }

  }

  /**
   * Gets current log level
   *
   * @return log level
   */
  public static synchronized LogLevel getLogLevel() {
    return logLevel;
  }


  /**
   * Report problems, communication errors, exceptions to listeners. This method always includes a stack trace, so use carefully as this log line
   * will be very long.
   *
   * @param handler where to send the message to
   * @param e exception to report
   */
  public void reportException(Handler handler, Exception e) {
    // A throwable-only call has an empty message list, so the line holds just the prefix plus the
    // stack trace.
    w(e);
    // What codes 6 through 9 mean depends on the handler's owner; errors and exceptions share code
    // 6.
    handler.obtainMessage(6, e.toString()).sendToTarget();
  }

  /**
   * Report problems, communication errors to listeners. Logs the error at WARN level without a stack trace. Use
   * {@link #reportException(Handler, Exception)} for exceptions.
   *
   * @param handler where to send the message to
   * @param error descriptive error to report
   */
  public void reportError(Handler handler, String error) {
    w(error);
    handler.obtainMessage(6, error).sendToTarget();
  }

  /**
   * Report an informational message.
   *
   * @param handler where to send the message to
   * @param message message to report
   */
  public void reportMessage(Handler handler, String message) {

    i(message);

    handler.obtainMessage(7, message).sendToTarget();
  }

  /**
   * Report a REQUEST message to the Handler.
   *
   * @param handler where to send the message to
   * @param request descriptive message to report
   */
  public void reportRequest(Handler handler, String request) {

    i(request);

    handler.obtainMessage(8, request).sendToTarget();
  }

  /**
   * Report a RESPONSE message to the Handler.
   *
   * @param handler where to send the message to
   * @param response descriptive message to report
   */
  public void reportResponse(Handler handler, String response) {

    i(response);

    handler.obtainMessage(9, response).sendToTarget();
  }
}
