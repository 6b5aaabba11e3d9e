/*
 * Handles each alarm broadcast from AlarmManager. It reads the values that AlarmController put in
 * the intent and marks the session finished if the alarm carries that flag. It then rings the bell
 * when the alarm asks for it and is not muted, and schedules the next run of a repeating alarm
 * while the meditation is running. At the end it sends ALARM_FINISHED_ACTION synchronously so
 * AlarmController drops its record of this alarm.
 */
package com.quadelio.meditation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
		Bundle extras = intent.getExtras();
		int flags = extras.getInt(AlarmGenerator.EXTRA_FLAGS);
		String alarmTypeString = (String) extras.getSerializable(AlarmGenerator.EXTRA_ALARM_TYPE);
		// valueOf throws if the type extra is not a name of an AlarmType constant.
		AlarmType alarmType = AlarmType.valueOf(alarmTypeString);
		String intervalId = extras.getString(AlarmGenerator.EXTRA_INTERVAL_ID);
		int intervalPosition = extras.getInt(AlarmGenerator.EXTRA_INTERVAL_POS);
		long intervalDelay = extras.getLong(AlarmGenerator.EXTRA_INTERVAL_DELAY);
		MeditationController meditationController = MeditationController.getInstance(context);
		long scheduledAlarmTime = extras.getLong(AlarmGenerator.EXTRA_TIME);

		// Make sure this is called before currentState() is called.
		if ((flags & AlarmGenerator.FLAG_MEDITATION_SESSION_FINISHED) == AlarmGenerator.FLAG_MEDITATION_SESSION_FINISHED) {
			meditationController.finished(scheduledAlarmTime);
		}
		
		MeditationState.Snapshot currentState = meditationController.currentState();
		Log.v("onReceive called, currentState: "+currentState);
		
		// ring the bell if required...
		if ((flags & AlarmGenerator.FLAG_RING_BELL) == AlarmGenerator.FLAG_RING_BELL) {
			if ((flags & AlarmGenerator.FLAG_BELL_MUTED) != AlarmGenerator.FLAG_BELL_MUTED) {
				// A FINISHED bell rings even when the state is no longer running, which is the
				// case once finished has been called above.
				if (currentState.isRunning() || (alarmType == AlarmType.FINISHED)) {
					// the scheduled time is passed rather than the current time
					meditationController.ringBell(scheduledAlarmTime, alarmType, intervalId, intervalPosition, intervalDelay);
				}
			}
		}
		
		// set up repeating alarms...
		boolean repeating = (flags & AlarmGenerator.FLAG_REPEATING) == AlarmGenerator.FLAG_REPEATING;
		Log.v("currentState: "+currentState+", repeating: "+repeating);
		if (currentState.isRunning() && repeating) {
			long repeatingInterval = extras.getLong(AlarmGenerator.EXTRA_REPEATING_INTERVAL);
			// The next time counts from the scheduled time, not from now, so late deliveries do
			// not push later bells back. For example, a run scheduled at S with a 5 minute
			// interval is rescheduled at S+5 min.
			long repeatingTime = scheduledAlarmTime + repeatingInterval;
			String newKey = extras.getString(AlarmController.EXTRA_ALARM_ID)+"+";
			AlarmController alarmController = AlarmController.getInstance(context);
			// The old flags, including any muted bit, are passed on. scheduleAlarm clears that bit
			// and decides muting again, and it assigns a new alarm id.
			alarmController.scheduleAlarm(new AlarmGenerator.Alarm(repeatingTime, newKey, flags, repeatingInterval, alarmType, intervalId, intervalPosition, intervalDelay));
		} else {
			if (repeating) {
				Log.v("Ignoring repeating alarm as current state is: "+currentState);
			}
		}
		
        Intent broadcastIntent = new Intent(AlarmController.ALARM_FINISHED_ACTION);
        broadcastIntent.putExtra(AlarmController.EXTRA_ALARM_ID, intent.getExtras().getSerializable(AlarmController.EXTRA_ALARM_ID));
        broadcastIntent.putExtra(AlarmGenerator.EXTRA_FLAGS, flags);
        broadcastIntent.putExtra(AlarmGenerator.EXTRA_ALARM_TYPE, alarmType);
        // sendBroadcastSync runs the registered local receivers before it returns, so
        // AlarmController has removed this alarm's record by the time onReceive ends.
        localBroadcastManager.sendBroadcastSync(broadcastIntent);
	}
}
