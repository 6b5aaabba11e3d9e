/*
 * Handles the system and app broadcasts behind the daily meditation reminder. onReceive takes a
 * ReminderState snapshot of preferences and then, by action, either shows the reminder
 * notification or re-arms the alarms. Those alarms are the reminder at the configured hour and
 * minute, plus an overnight refresh whose REMINDER_REFRESH_INTENT comes back here to set the
 * reminder for the next day. Boot, a time or timezone change and package replacement also
 * reschedule the widget's midnight alarm. ReminderController calls enableReminder and
 * disableReminder when preferences change.
 */
package com.quadelio.meditation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.pelretor.meditation.R;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.SequenceData;

import org.joda.time.DateTime;

/**
 * Class responsible for receiving reminders from the system. 
 *
 */
public class ReminderReceiver extends BroadcastReceiver {

	public final static String REMINDER_INTENT = "com.pelretor.meditation.REMINDER";
	public final static String REMINDER_REFRESH_INTENT = "com.pelretor.meditation.REMINDER_REFRESH";
	/**
	 * Shared by enableReminder and disableReminder, so the PendingIntent built for cancelling
	 * matches the one the alarm was set with.
	 */
	private static int REQUEST_CODE = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.verbose("ReminderReceiver.onReceive()");

		// Preferences are read once here, and the same snapshot serves every branch below.
		ReminderState reminderState = new ReminderState(context);

		// 0. An alarm has been triggered on the phone.
		if(REMINDER_INTENT.equals(intent.getAction())) {
			Log.verbose("Received REMINDER intent");

			doReminder(reminderState);
			// The reminder alarm is not re-armed in this branch; the overnight refresh later calls
			// enableReminder for the next occurrence.
			enableMidnightRefresh(reminderState);
		}
		// 1. Phone has booted, need to restart any alarms we have set for this app.
		else if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.verbose("Received BOOT_COMPLETED intent");
			enableReminder(reminderState);
			enableMidnightRefresh(reminderState);

			StaticUtils.createOvernightRefreshAlarm(
					context, 
					SittingsWidget.MIDNIGHT_REFRESH_INTENT);
		}
		// 2. System time changes. Need to reset alarms. 
		else if(Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) || 
				Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
			Log.verbose("The system time has changed - updating reminder...");
			enableReminder(reminderState);
			enableMidnightRefresh(reminderState);

			// Day boundaries may have shifted, so SITTINGS_CHANGED listeners such as
			// SittingsWidget redraw.
			context.sendBroadcast(new Intent(TimerActivity.SITTINGS_CHANGED));

			StaticUtils.createOvernightRefreshAlarm(
					context, 
					SittingsWidget.MIDNIGHT_REFRESH_INTENT);
		}
		// 3. Refresh Intent triggered.
		else if(REMINDER_REFRESH_INTENT.equals(intent.getAction())) {
			Log.verbose("Refreshing reminders...");
			enableReminder(reminderState);
			enableMidnightRefresh(reminderState);
		}
		else if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			Log.verbose("Application has been upgraded - refreshing alarms...");
			enableReminder(reminderState);
			enableMidnightRefresh(reminderState);
			
			StaticUtils.createOvernightRefreshAlarm(
					context, 
					SittingsWidget.MIDNIGHT_REFRESH_INTENT);
		}
	}

	/**
	 * Enable an alarm that will refresh the reminder status every midnight.
	 * This is necessary for the daily target to be evaluated on the new day. 
	 */
	private void enableMidnightRefresh(ReminderState reminderState) {
		StaticUtils.createOvernightRefreshAlarm(
				reminderState.getContext(),
				ReminderReceiver.REMINDER_REFRESH_INTENT);
	}

	/**
	 * Will display a notification only if reminder is enabled
	 * and a meditation is not already in progress. 
	 */
	private void doReminder(ReminderState reminderState) {
		// Both flags come from the snapshot taken when the broadcast arrived. The enabled flag is
		// checked here, when the alarm fires, because onReceive re-arms the alarm without
		// consulting it.
		if(reminderState.isReminderEnabled() && !reminderState.isMeditationInProgress()) {
			doNotification(reminderState);
		}
		else {
			Log.verbose("Skipping notification for: " + reminderState);
		}
	}

	/**
	 * Display a notification but ONLY if the daily target has not 
	 * been hit.
	 */
	private void doNotification(ReminderState reminderState) {

		Context context = reminderState.getContext();

		Statistics stats = getStatistics(reminderState);

		// Statistics decides whether today's total meets the daily target; if it does, no
		// notification is posted.
		if(!stats.isTargetHitToday()) {
			NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = StaticUtils.createNotification(
					"Meditation Reminder", 
					reminderState.getReminderMessage(), 
					context,
					-1); 

			// Posting under the fixed REMINDER_NOTIFICATION id replaces any earlier reminder still
			// shown instead of adding another.
			mgr.notify(TimerActivity.REMINDER_NOTIFICATION, notification);
		}
		else {
			Log.verbose("Target time has been hit today - no need for reminder");
		}
	}

	private Statistics getStatistics(ReminderState reminderState) {
		
		Context context = reminderState.getContext();

		DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(context);
		// Both the sittings data and the Statistics take the day start time from preferences, read
		// separately for each call.
		SequenceData[] period = dbAdapter.getSittingsDao().getSequenceData(
				StaticUtils.getDayStartTimeFromPreferences(context));

		Statistics stats = new Statistics(
				period, 
				reminderState.getDailyTargetInSeconds(),
				StaticUtils.getDayStartTimeFromPreferences(context));
		return stats;
	}

	/**
	 * Disable reminder
	 */
	public void disableReminder(Context app) {

		Log.verbose("Removing reminder");
		AlarmManager am = getAlarmManager(app);
		PendingIntent reminderAlarm = PendingIntent.getBroadcast(
				app, 
				REQUEST_CODE, 
				new Intent(REMINDER_INTENT),
				Intent.FLAG_ACTIVITY_NEW_TASK);  
		// Cancelling matches the alarm set by enableReminder because both use an Intent with the
		// same action and the same request code. If no such alarm is set, nothing happens.
		am.cancel(reminderAlarm);

	}

	/**
	 * Enable a reminder, if preferences allow.
	 */
	public void enableReminder(Context context) {
		enableReminder(new ReminderState(context));
	}

	private void enableReminder(ReminderState reminderState) {

		PendingIntent reminderAlarm = PendingIntent.getBroadcast(
				reminderState.getContext(), 
				REQUEST_CODE, 
				new Intent(REMINDER_INTENT),
				Intent.FLAG_ACTIVITY_NEW_TASK);

		String reminderTime =
				reminderState.getReminderTime();

		// Expects "HH:mm": "20:00" splits to ["20","00"], giving hour 20 and minute 0. A value
		// without a colon throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
		// NumberFormatException.
		String[] parts = reminderTime.split(":");

		int hourOfDay = Integer.parseInt(parts[0]);
		int minuteOfHour = Integer.parseInt(parts[1]);

		DateTime reminderTimeDt = StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(
				hourOfDay, minuteOfHour, 0);

		Log.verbose("Setting meditation reminder for: " + StaticUtils.formatReadableDateTime(reminderTimeDt));
		// RTC_WAKEUP wakes the device at the wall-clock time. Setting again with the same
		// PendingIntent replaces the previous alarm rather than adding a second one.
		getAlarmManager(reminderState.getContext()).set(
				AlarmManager.RTC_WAKEUP, reminderTimeDt.getMillis(), reminderAlarm);
	}


	private AlarmManager getAlarmManager(Context app) {
		return (AlarmManager)(app.getApplicationContext().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Container for various reminder state
	 *
	 */
	private static class ReminderState {

		private final boolean reminderEnabled;
		private final boolean meditationInProgress;
		private final String reminderTime;
		private final int dailyTargetInSeconds;
		private final String reminderMessage;
		private final Context context;

		/**
		 * Each value is read once. The defaults are reminders off, no meditation in progress,
		 * DEFAULT_REMINDER_TIME and the message "Meditate!!".
		 */
		ReminderState(Context context) {

			Resources resources = context.getResources();
			String reminderTimeKey = resources.getString(R.string.KEY_REMINDER_TIME);
			String reminderMessageKey = resources.getString(R.string.KEY_REMINDER_TEXT);
			String reminderOnKey = resources.getString(R.string.KEY_ENABLE_REMINDERS);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			this.reminderEnabled = prefs.getBoolean(reminderOnKey, false);
			this.meditationInProgress = prefs.getBoolean(PhoneStateController.MEDITATION_IN_PROGRESS_PREFERENCE, false);
			this.reminderTime = prefs.getString(reminderTimeKey, ReminderController.DEFAULT_REMINDER_TIME);
			this.dailyTargetInSeconds = PrefsUtils.getInstance(context).getDailyTargetInSeconds();
			this.reminderMessage = prefs.getString(reminderMessageKey, "Meditate!!");
			this.context = context;

			Log.verbose(toString());
		}

		public boolean isReminderEnabled() {
			return reminderEnabled;
		}

		public boolean isMeditationInProgress() {
			return meditationInProgress;
		}

		public String getReminderTime() {
			return reminderTime;
		}

		public int getDailyTargetInSeconds() {
			return dailyTargetInSeconds;
		}

		public String getReminderMessage() {
			return reminderMessage;
		}

		public Context getContext() {
			return context;
		}

		@Override
		public String toString() {
			// The reminder message and the context are left out of the logged text.
			return "ReminderState [dailyTargetInSeconds="
					+ dailyTargetInSeconds + ", meditationInProgress="
					+ meditationInProgress + ", reminderEnabled="
					+ reminderEnabled + ", reminderTime=" + reminderTime + "]";
		}

	}

}
