/*
 * Adjusts the phone for a meditation session and puts it back afterwards. init() subscribes to
 * MeditationController's local start, pause, resume and finish broadcasts, and to activity visible
 * and hidden broadcasts; these drive onStart, onPause, onResume, onStop and visibilityUpdated.
 * onStart snapshots the ringer, airplane and wifi state once before and once after applying the
 * user's chosen changes. onStop restores each setting from the first snapshot only if it still
 * matches the second. The activated flag, visibleCount and requiresResetWhenNoneVisible together
 * let onStop put off the reset until no tracked activity is visible.
 */
package com.quadelio.meditation;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PhoneStateController {

	/**
	 * Written true at session start and false at reset by setMeditationInProgress, in the default
	 * shared preferences.
	 */
	public static final String MEDITATION_IN_PROGRESS_PREFERENCE = "com.pelretor.meditationhelper.IN_PROGRESS";

	/**
	 * Local broadcast actions that activities send to raise or lower visibleCount; init()
	 * registers one receiver for each.
	 */
	public static final String MEDITATION_ACTIVITY_VISIBLE_ACTION = "com.pelretor.PhoneStateController.NOTIFY_VISIBLE";
	public static final String MEDITATION_ACTIVITY_HIDDEN_ACTION = "com.pelretor.PhoneStateController.NOTIFY_HIDDEN";

	/**
	 * Key holding the last music-stream volume; saved at start and at reset, and read back by
	 * configureStartVolume.
	 */
	private static final String BELL_VOLUME_PREF = "com.pelretor.meditationhelper.bellVolume";

	/**
	 * Visible broadcasts minus hidden ones; the screen receiver also raises it on screen-off and
	 * lowers it on screen-on. onStop puts off the reset while it is above zero.
	 */
	private AtomicInteger visibleCount = new AtomicInteger(0);

	/**
	 * Set by onStop when the reset is put off; visibilityUpdated clears it with compareAndSet and
	 * reruns onStop once the count reaches zero, so each marker triggers at most one deferred
	 * reset.
	 */
	private AtomicBoolean requiresResetWhenNoneVisible = new AtomicBoolean(
			false);

	/**
	 * True between onStart and a completed reset; onStop returns early while it is false, so it
	 * never reads stateDuringMeditation before a session has set it.
	 */
	private AtomicBoolean activated = new AtomicBoolean(false);

	private Context applicationContext;
	private PrefsUtils prefsUtils;
	private AudioManager audioManager;
	private KeyguardManager.KeyguardLock keyGuardLock;
	private BroadcastReceiver visibilityReceiver;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Snapshot taken at the first onStart after a reset; set back to null at the end of onStop so
	 * the next session takes a fresh one.
	 */
	private State stateBeforeMeditation;
	/**
	 * Snapshot taken after onStart applied its changes; onStop compares the current state with it
	 * to tell whether the user changed a setting by hand.
	 */
	private State stateDuringMeditation;

	/**
	 * getInstance delegates to this holder, whose createInstance hook builds the controller and
	 * calls init() on it before returning it.
	 */
	private static final Singleton<PhoneStateController> SINGLETON = new Singleton<PhoneStateController>() {
		@Override
		protected PhoneStateController createInstance(Context context) {
			PhoneStateController phoneStateController = new PhoneStateController(
					context);
			phoneStateController.init();
			return phoneStateController;
		};
	};

	public static PhoneStateController getInstance(Context context) {
		return SINGLETON.getInstance(context);
	}

	private PhoneStateController(Context context) {
		// Keeps the application context, which every receiver and system service below is obtained
		// through.
		this.applicationContext = context.getApplicationContext();
		this.prefsUtils = PrefsUtils.getInstance(context);
		audioManager = (AudioManager) applicationContext
				.getSystemService(Context.AUDIO_SERVICE);
		keyGuardLock = ((KeyguardManager) applicationContext
				.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("keyguard");
		// Created once here but registered only for the span of a session: onStart registers it
		// and onStop unregisters it. Screen-off raises visibleCount and screen-on lowers it, and
		// each passes the new count to visibilityUpdated.
		this.visibilityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					visibilityUpdated(visibleCount.incrementAndGet());
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					visibilityUpdated(visibleCount.decrementAndGet());
				}
			}
		};
	}

	/**
	 * Registers six local receivers through LocalBroadcastUtils. The four session events map
	 * straight to onStart, onPause, onResume and onStop, and the visible and hidden actions move
	 * visibleCount.
	 */
	public PhoneStateController init() {
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onStart();
			}
		}, MeditationController.MEDITATION_STARTED_FILTER, applicationContext);
		
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onPause();
			}
		}, MeditationController.MEDITATION_PAUSED_FILTER, applicationContext);
		
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onResume();
			}
		}, MeditationController.MEDITATION_RESUMED_FILTER, applicationContext);
		
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onStop();
			}
		}, MeditationController.MEDITATION_FINISHED_FILTER, applicationContext);
		
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				visibilityUpdated(visibleCount.incrementAndGet());
			}
		}, new IntentFilter(MEDITATION_ACTIVITY_VISIBLE_ACTION), applicationContext);
		
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				visibilityUpdated(visibleCount.decrementAndGet());
				
			}
		}, new IntentFilter(MEDITATION_ACTIVITY_HIDDEN_ACTION), applicationContext);
		
		return this;
	}

	private void registerScreenOnOffReceiver() {
		Log.v("visible - registering screen off receiver");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		applicationContext.registerReceiver(visibilityReceiver, filter);
	}

	private void unregisterScreenOffReceiver() {
		Log.v("visible - unregistering screen off receiver");
		applicationContext.unregisterReceiver(visibilityReceiver);
	}

	/**
	 * Example: onStop put off the reset while one activity was visible; a hidden broadcast takes
	 * the count from 1 to 0, compareAndSet flips the marker from true to false, and onStop runs
	 * again, now finds the count at 0 and resets. Any other count, or a cleared marker, does
	 * nothing.
	 */
	private void visibilityUpdated(int newVisibleCount) {
		Log.v("visible count = " + newVisibleCount);
		if (newVisibleCount == 0 && requiresResetWhenNoneVisible.compareAndSet(true, false)) {
			Log.v("Resetting phone state now that count is 0");
			onStop();
		}
	}

	/**
	 * Called when the timer is started, not necessarily when the MeditationActivity
	 * is set to visible
	 */
	private void onStart() {
		activate();
		registerScreenOnOffReceiver();
		// Clearing the marker drops any deferred reset left from an earlier session, because this
		// session now owns the phone state.
		requiresResetWhenNoneVisible.set(false);

		// Keeps an older snapshot when a session starts again before a reset ran, so the reset
		// still returns to the settings from before the first session.
		if (stateBeforeMeditation == null) {
			stateBeforeMeditation = getCurrentState();
		}
		Log.verbose("State before meditation: " + stateBeforeMeditation);
		// Volume is adjusted before saveLastVolume runs below, so the remembered value is the one
		// the session actually starts with.
		configureStartVolume();

		if (prefsUtils.isAutoAirplaneModeEnabled()) {
			setAirplaneMode(true);
		}

		if (prefsUtils.isAutoSilenceModeEnabled()) {
			setSilenceMode(AudioManager.RINGER_MODE_SILENT);
		}

		acquireWakeLock();

		saveLastVolume(BELL_VOLUME_PREF);
		
		setMeditationInProgress(true);

		// Taken after the airplane, silence and volume changes, so onStop can tell its own changes
		// apart from later manual ones.
		stateDuringMeditation = getCurrentState();
		Log.verbose("State during meditation: "
				+ stateDuringMeditation);
		// Cancels the notification with id TimerActivity.REMINDER_NOTIFICATION.
		cancelReminderNotification();
	}

	private void cancelReminderNotification() {
		NotificationManager notificationManager = (NotificationManager) applicationContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager
				.cancel(TimerActivity.REMINDER_NOTIFICATION);
	}

	private void activate() {
		// compareAndSet means only the first call after a reset flips the flag; later calls only
		// log.
		boolean wasActivated = activated.compareAndSet(false, true);
		if (wasActivated) {
			Log.v("activated PhoneStateController");
		} else {
			Log.v("activate() called but PhoneStateController already active");
		}
	}

	private void deactivate() {
		boolean wasActivated = activated.compareAndSet(true, false);
		if (wasActivated) {
			Log.v("Deactivated PhoneStateController");
		} else {
			Log.v("deactivate() called but PhoneStateController not active");
		}
	}

	private boolean isActivated() {
		return activated.get();
	}

	/**
	 * Both parts depend on preferences read at call time. A call creates and acquires a new wake
	 * lock when keep-screen-on is enabled and none is held.
	 */
	private void acquireWakeLock() {
		if (prefsUtils.isDisableKeyGuardOn()) {
			Log.verbose("Disabling keyguard lock...");
			// The keyguard is disabled on each call while the preference is on; releaseWakeLock
			// re-enables it under the same check.
			keyGuardLock.disableKeyguard();
		}
		if (prefsUtils.isKeepScreenOnEnabled() && wakeLock == null) {
			PowerManager pm = (PowerManager) applicationContext
					.getSystemService(Context.POWER_SERVICE);
			Log.verbose("Acquiring screen dim wake lock while timer running...");
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"Meditation Timer");
			wakeLock.acquire();
		}
	}

	private void releaseWakeLock() {
		if (prefsUtils.isDisableKeyGuardOn()) {
			Log.verbose("Re-enabling key guard");
			keyGuardLock.reenableKeyguard();
		}
		// The null check lets both onPause and onStop call this; nulling the field lets
		// acquireWakeLock create a new lock later.
		if (wakeLock != null) {
			Log.verbose("Releasing screen lock");
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void setAirplaneMode(boolean on) {
		// Acts only below API level 17, as decided by PrefsUtils.isToggleAirplaneModeAllowed; on
		// newer systems the call does nothing.
		if (prefsUtils.isToggleAirplaneModeAllowed()) {
			try {
				State state = getCurrentState();
				// A match is only logged; the setting is still written and broadcast.
				if (state.isInAirplaneMode() == on) {
					Log.verbose("Current state matches requested state for airplane mode: "
							+ state);
				}
				int airplaneMode;
				if (on) {
					airplaneMode = 1;
				} else {
					airplaneMode = 0;
				}
				Log.verbose("Setting airplane mode to: "
						+ (on ? "On" : "Off"));
				// Writes 1 for on and 0 for off, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with
				// a boolean state extra. A SecurityException from either step is logged and the
				// caller carries on.
				Settings.System.putInt(applicationContext.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, airplaneMode);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", on);
				applicationContext.sendBroadcast(intent);
			} catch (SecurityException ex) {
				Log.verbose("Toggle airplane mode failed: " + ex);
			}
		}

	}

	private void configureStartVolume() {
		AudioManager audioManager = (AudioManager) applicationContext
				.getSystemService(Context.AUDIO_SERVICE);

		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// -100 marks no saved value. Example: saved 7, current 4 and bell memory on sets the music
		// stream to 7 and shows the volume UI; saved 4, saved -100 or memory off leaves the volume
		// alone.
		int noSavedVolume = -100;
		int lastStartVolume = prefsUtils.getSharedPreferences()
				.getInt(BELL_VOLUME_PREF, noSavedVolume);

		if (lastStartVolume != currentVolume && lastStartVolume != noSavedVolume
				&& prefsUtils.isBellVolumeMemoryEnabled()) {
			Log.verbose("Restoring previously used volume " + lastStartVolume
					+ " for " + BELL_VOLUME_PREF);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					lastStartVolume, AudioManager.FLAG_SHOW_UI);
		}
	}

	private void saveLastVolume(String key) {
		AudioManager audioManager = (AudioManager) applicationContext
				.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		Log.verbose("Saving volume " + currentVolume + " for key " + key);

		// Writes to the default shared preferences, the same store configureStartVolume reads
		// through PrefsUtils; commit writes synchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				applicationContext).edit();
		editor.putInt(key, currentVolume);
		editor.commit();
	}

	private void setSilenceMode(int so) {
		Log.verbose("Setting ringer mode to: " + getSilentModeString(so));
		audioManager.setRingerMode(so);
	}

	/**
	 * Builds a log label. With AudioManager's silent 0, vibrate 1 and normal 2: 0 gives Silent, 2
	 * matches the normal mask and gives Ring, and 1 matches the vibrate mask and gives Vibrate.
	 */
	private static String getSilentModeString(int ringerMode) {
		StringBuilder sb = new StringBuilder();
		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
			sb.append("Silent ");
		}

		if ((ringerMode & AudioManager.RINGER_MODE_NORMAL) == AudioManager.RINGER_MODE_NORMAL) {
			sb.append("Ring ");
		}

		if ((ringerMode & AudioManager.RINGER_MODE_VIBRATE) == AudioManager.RINGER_MODE_VIBRATE) {
			sb.append("Vibrate");
		}

		return sb.toString();
	}

	private void onStop() {
		if (!isActivated()) {
			Log.v("PhoneStateController is not active - not running onStop()...");
			return;
		} else {
			Log.verbose("PhoneStateController.onStop() called");
		}
		// With stay-silent on and a tracked activity still visible, only the marker is set and the
		// controller stays active; visibilityUpdated reruns onStop once the count drops to 0.
		if (prefsUtils.isStaySilentEnabled() && visibleCount.get() > 0) {
			Log.v("Setting reset marker as still visible activities");
			requiresResetWhenNoneVisible.set(true);
		} else {
			Log.v("Resetting phone state...");
			// Each setting returns to stateBeforeMeditation only if its current value still equals
			// stateDuringMeditation. Example: airplane mode off before, on during and off now
			// means the user turned it off by hand, so it is left alone.
			State stateAfterMeditation = getCurrentState();

			WifiManager wifiManager = (WifiManager) applicationContext
					.getSystemService(Context.WIFI_SERVICE);
			// Wifi is restored without any preference check, unlike airplane mode and the ringer
			// below.
			if (stateAfterMeditation.isWifiEnabled() == stateDuringMeditation
					.isWifiEnabled()) {
				// the wifi state remained the same during the meditation, so
				// go ahead and change
				Log.v("Setting wifi enabled to: "
						+ stateBeforeMeditation.isWifiEnabled());
				wifiManager
						.setWifiEnabled(stateBeforeMeditation.isWifiEnabled());
			} else {
				Log.verbose("Wifi state seems to have been changed manually - not switching back");
			}

			if (prefsUtils.isAutoAirplaneModeEnabled()) {
				if (stateAfterMeditation.isInAirplaneMode() == stateDuringMeditation
						.isInAirplaneMode()) {
					setAirplaneMode(stateBeforeMeditation.isInAirplaneMode());
				} else {
					Log.verbose("The airplane mode state appears to have been changed manually - not switching back");
				}
			} else {
				Log.verbose("Auto airplane mode not enabled - nothing to do...");
			}

			if (prefsUtils.isAutoSilenceModeEnabled()) {
				if (stateAfterMeditation.getRingerMode() == stateDuringMeditation
						.getRingerMode()) {
					setSilenceMode(stateBeforeMeditation.getRingerMode());
				} else {
					Log.verbose("The ringer state appears to have been changed manually - not switching back");
				}
			} else {
				Log.verbose("Auto silence mode not enabled - nothing to do");
			}

			// Saves the end-of-session volume so the next start can restore it.
			saveLastVolume(BELL_VOLUME_PREF);

			setMeditationInProgress(false);
			releaseWakeLock();
			
			// After this, a second onStop, such as a finish broadcast arriving after a deferred
			// reset, returns at the top.
			deactivate();
			unregisterScreenOffReceiver();

			stateBeforeMeditation = null;
			Log.v("State after PhoneStateController.onStop(): "
					+ getCurrentState());
		}
	}

	private State getCurrentState() {
		// The ringer read has no guard; the airplane and wifi reads fall back to false if their
		// lookups throw.
		int ringerMode = audioManager.getRingerMode();
		boolean inAirplaneMode = false;
		boolean wifiEnabled = false;
		try {
			inAirplaneMode = Settings.System.getInt(
					applicationContext.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} catch (Exception ex) {
			Log.e("Error while checking airplane mode", ex);
		}
		try {
			WifiManager wifiManager = (WifiManager) applicationContext
					.getSystemService(Context.WIFI_SERVICE);
			wifiEnabled = wifiManager.isWifiEnabled();
		} catch (Exception ex) {
			Log.e("Error while checking wifi mode", ex);
		}
		return new State(ringerMode, inAirplaneMode, wifiEnabled);
	}

	private void setMeditationInProgress(boolean inProgress) {
		SharedPreferences prefs = prefsUtils.getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(MEDITATION_IN_PROGRESS_PREFERENCE, inProgress);
		// commit writes the flag before the method returns.
		editor.commit();
		Log.verbose("Set meditationInProgress to " + inProgress);
	}
	
	/**
	 * Pause and resume only release and retake the wake lock and keyguard; airplane mode, the
	 * ringer and the active flag stay as they are.
	 */
	public void onPause() {
		releaseWakeLock();
	}
	
	public void onResume() {
		acquireWakeLock();
	}

	/**
	 * Immutable snapshot of the three settings the controller restores.
	 */
	static class State {
		private final int ringerMode;
		private final boolean inAirplaneMode;
		private final boolean wifiEnabled;

		public State(int ringerMode, boolean inAirplaneMode, boolean wifiEnabled) {
			this.ringerMode = ringerMode;
			this.inAirplaneMode = inAirplaneMode;
			this.wifiEnabled = wifiEnabled;
		}

		public int getRingerMode() {
			return ringerMode;
		}

		public boolean isInAirplaneMode() {
			return inAirplaneMode;
		}

		public boolean isWifiEnabled() {
			return wifiEnabled;
		}

		@Override
		public String toString() {
			return "State [ringerMode=" + ringerMode + ", inAirplaneMode="
					+ inAirplaneMode + ", wifiEnabled=" + wifiEnabled + "]";
		}

	}
}
