/*
 * Keeps a sitting alive as a foreground service. Each start command reads the sitting's Profile
 * from the intent and shows an ongoing notification with its sitting time. The service stops
 * itself when the controller's local "meditation finished" broadcast arrives, and stops the
 * meditation if the app's task is removed. It cannot be bound.
 */
package com.quadelio.meditation;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quadelio.meditation.model.Profile;

public class MeditationTimerService extends Service {

	private static final int MEDITATION_NOTIFICATION = 6659852;
	private BroadcastReceiver stoppingReceiver;

	@Override public void onCreate() {
		// Registered in onCreate and unregistered in onDestroy with the same application context,
		// so the receiver lives exactly as long as the service.
		stoppingReceiver = new BroadcastReceiver(){@Override public void onReceive(Context context, Intent intent) {
			stopSelf();
		}};
		LocalBroadcastUtils.registerLocalBroadcastReceiver(stoppingReceiver, MeditationController.MEDITATION_FINISHED_FILTER, getApplicationContext());
	}

	@Override public void onDestroy() {
		Log.verbose("onDestroy() called for MeditationTimerService");
		LocalBroadcastUtils.unregisterLocalBroadcastReceiver(stoppingReceiver, getApplicationContext());
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		Log.verbose("onTaskRemoved() called for MeditationTimerService");
    	super.onTaskRemoved(rootIntent);
		MeditationController.getInstance(this).stop();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		Log.verbose("MeditationTimerService onStartCommand running");
		
		super.onStartCommand(intent, flags, startId);

		// The start intent must carry the profile extra; getExtras() is used without a null check.
		Profile sittingProfile = (Profile) intent.getExtras().getSerializable(MeditationController.EXTRA_MEDITATION_PROFILE);
		
		Notification notification = StaticUtils.createNotification("Meditation in Progress", "Meditating for " + sittingProfile.getSittingTime().toString(), this);
		
		startForeground(MEDITATION_NOTIFICATION, notification);
		// Not sticky, so after being killed the system does not restart it with a null intent,
		// which the extra lookup above could not handle.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}
}
