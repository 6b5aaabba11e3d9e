/*
 * Sends log messages to android.util.Log when that class can be loaded, and to standard output or
 * standard error otherwise. Verbose messages are written only while logging is enabled; error
 * messages are always written.
 */
package com.quadelio.meditation;

/**
 * When android.util.Log is not available (e.g., in tests),
 * messages are printed to the console instead.
 */
public class Log {
  private static final String TAG = "com.pelretor.MeditationHelper";

  private static boolean LOGGING_ENABLED = false;
  private static boolean HAS_ANDROID;

  static {
    try {
      // The reflection lookup sets HAS_ANDROID once, when this class loads.
      Class.forName("android.util.Log");
      HAS_ANDROID = true;
    } catch (ClassNotFoundException e) {
      HAS_ANDROID = false;
    }
  }

  public static void setLoggingEnabled(boolean enabled) {
    // Logging before and after the switch makes the message appear either way. When enabling from
    // off, the second call prints it; when disabling from on, the first call prints it while the
    // old setting still allows it.
    verbose("Logging enabled: " + enabled);
    LOGGING_ENABLED = enabled;
    verbose("Logging enabled: " + enabled);
  }
  
  public static void verbose(String msg) {
    v(msg);
  }
  
  public static void error(String msg) {
    e(msg);
  }

  public static void e(String msg) {
    if (HAS_ANDROID) {
      android.util.Log.e(TAG, msg);
    } else {
      System.err.println(TAG + ": " + msg);
    }
  }
  
  public static void e(String msg, Throwable e) {
    if(HAS_ANDROID) {
      android.util.Log.e(TAG, msg, e);
    } else {
      System.err.println(TAG + ": " + msg);
      e.printStackTrace(System.err);
    }
  }

  public static void v(String msg) {
    if(LOGGING_ENABLED)
      if(HAS_ANDROID) {
        android.util.Log.v(TAG, msg);
      } else {
        System.out.println(TAG + ": " + msg);
      }
  }

}
