/*
 * Keeps the reminder alarm in step with the user's settings. A single instance is built through
 * Singleton with the application context and listens to the default shared preferences. Whenever
 * the enable-reminders key or the reminder-time key changes, it re-reads the enabled flag and asks
 * its ReminderReceiver to set or cancel the alarm. Nothing is watched until getInstance is first
 * called, because the listener is registered in the constructor.
 */
package com.quadelio.meditation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.pelretor.meditation.R;

public class ReminderController implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final Singleton<ReminderController> SINGLETON = new Singleton<ReminderController>() {
		@Override
		protected ReminderController createInstance(Context context) {
			return new ReminderController(context);
		}		
	};	

	public final static String DEFAULT_REMINDER_TIME = "20:00";

	private Context context;
	private final String reminderKey;
	private final String reminderTimeKey;
	private ReminderReceiver receiver;

	public static ReminderController getInstance(Context context) {
		return SINGLETON.getInstance(context);
	}

	private ReminderController(Context context){
		this.context = context;
		receiver = new ReminderReceiver();

		Resources resources = context.getResources();
		reminderKey = resources.getString(R.string.KEY_ENABLE_REMINDERS);
		reminderTimeKey = resources.getString(R.string.KEY_REMINDER_TIME);

		// The static SINGLETON keeps this listener referenced, so it stays registered for the life
		// of the process.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Changes to any other key are ignored. A new reminder time while reminders are enabled
		// re-arms the alarm at that time.
		if(key.equals(reminderKey) || key.equals(reminderTimeKey)) {
			updateReminderState(sharedPreferences);
		}

	}

	private void updateReminderState(SharedPreferences prefs) {

		boolean reminderOn = prefs.getBoolean(reminderKey, false);

		Log.verbose("Setting reminder to: " + reminderOn);

		if(reminderOn) {
			receiver.enableReminder(context);
		}
		else {
			disableReminder();
		}

	}

	private void disableReminder() {
		receiver.disableReminder(context);
	}

}
