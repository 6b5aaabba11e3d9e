/*
 * Records each meditation as a Sitting row in the database. In init, the single instance registers
 * two local broadcast receivers. The start broadcast stores the profile and inserts a sitting at
 * once with actual length 0. The finish broadcast fills in the end date and actual length, updates
 * the row, announces SITTINGS_CHANGED and clears the shared state. currentSitting and
 * currentProfile carry a meditation from one broadcast to the other, so a finish must follow a
 * start, and both handlers are synchronized.
 */
package com.quadelio.meditation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.Sitting;

import java.util.concurrent.TimeUnit;

public class SittingUpdater {

	private static final Singleton<SittingUpdater> SINGLETON = new Singleton<SittingUpdater>() {
		@Override
		protected SittingUpdater createInstance(Context context) {
			SittingUpdater sittingUpdater = new SittingUpdater(context);
			// init runs only here, so the receivers are registered once per process rather than on
			// every getInstance call.
			sittingUpdater.init();
			return sittingUpdater;
		}		
	};
	
	private SittingsDao sittingsDao;
	private Context applicationContext;
	private MeditationController meditationController;
	
	private volatile Sitting currentSitting;
	private volatile Profile currentProfile;
	
	public static SittingUpdater getInstance(Context context) {
		return SINGLETON.getInstance(context);
	}
	
	private SittingUpdater(Context context) {
		this.applicationContext = context;
		sittingsDao = DatabaseAdapter.getInstance(applicationContext).getSittingsDao();
		meditationController = MeditationController.getInstance(applicationContext);
	}
	
	public SittingUpdater init() {
		
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("SITTING: meditation started - creating sitting");
				// The profile travels as a serializable extra on the start broadcast.
				createSitting((Profile)intent.getExtras().getSerializable(MeditationController.EXTRA_MEDITATION_PROFILE), intent);
			}
		}, MeditationController.MEDITATION_STARTED_FILTER, applicationContext);

		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.v("SITTING: meditation finished - updating sitting");
				updateSitting(intent);
			}
		}, MeditationController.MEDITATION_FINISHED_FILTER, applicationContext);
		
		return this;
	}
	
	private synchronized void createSitting(Profile sittingProfile, Intent intent) {
		
		// Kept so that updateSitting can subtract this profile's preparation time when the
		// meditation finishes.
		currentProfile = sittingProfile;
		long timeInSeconds = sittingProfile.getSittingTimeInSeconds();

		// The start time comes from the MeditationState snapshot carried by the intent and is
		// converted to the current timezone.
		MeditationState.Snapshot currentState = meditationController.stateFromIntent(intent);
		
		currentSitting = new Sitting();
		currentSitting.setStartDate(StaticUtils.getDateTimeForCurrentTimezone(currentState.getStartTime()));
		currentSitting.setConfiguredLength(timeInSeconds);
		currentSitting.setActualLength(0L);
		// Create the sitting as soon as the meditation starts.
		currentSitting.setId(sittingsDao.insertEntry(currentSitting));
		
		Log.verbose("Sitting created with id = " + currentSitting.getId());
	}
	
	private synchronized void updateSitting(Intent intent) {

		MeditationState.Snapshot currentState = meditationController.stateFromIntent(intent);
		Log.v("SITTING: stateFromIntent: " + currentState);

		// A finish without a prior start, or a second finish, finds no sitting and only logs an
		// error.
		if(currentSitting != null) {
			
			currentSitting.setEndDate(StaticUtils.getDateTimeForCurrentTimezone(currentState.getStoppedTime()));
			// Preparation time is excluded from the recorded length. For example, 1300 s elapsed
			// with 300 s preparation records 1000 s; a stop within the preparation records 0 s.
			currentSitting.setActualLength(Math.max(0, currentState.getElapsedTime(TimeUnit.SECONDS) - currentProfile.getPreparationTimeInSeconds()));
			
			if(!sittingsDao.updateEntry(currentSitting.getId(), currentSitting)) {
				Log.error("Failed to update end point for Sitting: " + currentSitting.getId());
			}
			else {
				Log.v("SITTING: successfully updated the sitting");
				// SittingsWidget and other SITTINGS_CHANGED listeners are notified only when the
				// row was written.
				applicationContext.sendBroadcast(new Intent(TimerActivity.SITTINGS_CHANGED));
			}
			
			// Cleared whether or not the update succeeded, so the next meditation starts with no
			// leftover state.
			currentSitting = null;
			currentProfile = null;
		}
		else {
			Log.error("SITTING: current sitting is null - cannot update");
		}

	}

}
