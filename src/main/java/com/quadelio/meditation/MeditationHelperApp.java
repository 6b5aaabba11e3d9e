/*
 * Sets up the app's long-lived components when the process starts. Logging is switched on or off
 * from the stored preference first, so messages from the components built afterwards follow that
 * setting. The five controllers are then obtained with the application context and kept in fields,
 * and an overnight refresh alarm is scheduled for the sittings widget.
 */
package com.quadelio.meditation;

import static com.quadelio.meditation.StaticUtils.createOvernightRefreshAlarm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.pelretor.meditation.R;

public class MeditationHelperApp extends Application {

  private ReminderController reminderController;
  private SittingUpdater sittingUpdater;
  private PhoneStateController phoneStateController;
  private AlarmController alarmController;
  private BellRinger bellRinger;

  public static final String PACKAGE_NAME = "com.pelretor.meditation";

  @Override public void onCreate() {
    super.onCreate();

    Resources resources = getResources();
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    Log.setLoggingEnabled(sp.getBoolean(resources.getString(R.string.KEY_ENABLE_LOGGING), false));

    reminderController = ReminderController.getInstance(getApplicationContext());
    sittingUpdater = SittingUpdater.getInstance(getApplicationContext());
    phoneStateController = PhoneStateController.getInstance(getApplicationContext());
    alarmController = AlarmController.getInstance(getApplicationContext());
    // When BellRinger's instance is built here, its createInstance runs init, which registers the
    // ring-bell receiver.
    bellRinger = BellRinger.getInstance(getApplicationContext());

    createOvernightRefreshAlarm(getApplicationContext(), SittingsWidget.MIDNIGHT_REFRESH_INTENT);
  }
}
