/*
 * Reads and writes the app's settings in the default shared preferences, looking up each key from
 * string resources at call time, so no value is cached. Most flags default to false when unset;
 * the first-run and automatic backup flags default to true. It also derives numbers from stored
 * strings, such as the daily target in seconds and the bell gap in milliseconds, and resolves the
 * bell ringtone or sound file URI.
 */
package com.quadelio.meditation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.pelretor.meditation.R;

public class PrefsUtils {

	/**
	 * getInstance delegates to this holder, whose hook builds an instance with the given context.
	 */
	private static final Singleton<PrefsUtils> SINGLETON = new Singleton<PrefsUtils>() {
		@Override
		protected PrefsUtils createInstance(Context context) {
			return new PrefsUtils(context);
		};
	};

	public static PrefsUtils getInstance(Context context) {
		return SINGLETON.getInstance(context);
	}

	private Context context;

	/**
	 * Stores the context as passed, while PhoneStateController keeps the application context.
	 */
	protected PrefsUtils(Context context) {
		this.context = context;
	}

	public boolean isAutoSilenceModeEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(
				context.getResources().getString(R.string.KEY_AUTO_SILENT_MODE),
				false);
	}

	public boolean isBellVolumeMemoryEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(context.getResources().getString(
				R.string.KEY_ENABLE_BELL_MEMORY), false);
	}

	public boolean isAutoAirplaneModeEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs
				.getBoolean(context.getResources().getString(
						R.string.KEY_AUTO_AIRPLANE_MODE), false);
	}

	public boolean isKeepScreenOnEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs
				.getBoolean(
						context.getResources()
								.getString(R.string.KEY_KEEP_SCREEN_ON), false);
	}

	public boolean isToggleAirplaneModeAllowed() {
		// Depends only on the OS level: true below API 17, where PhoneStateController may write
		// the airplane setting.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public boolean isFirstTimeRunningApp() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(
				context.getResources().getString(R.string.KEY_FIRST_TIME_RUNNING),
				true);
	}

	/**
	 * An unset last version reads as -1, so any installed version code counts as new the first
	 * time. When the code is newer, it is passed as a string to StaticUtils.updateSharedPreference
	 * with Integer.class; the method returns whether it was newer.
	 */
	public boolean isFirstTimeRunningThisVersion() {
		SharedPreferences prefs = getSharedPreferences();

		int lastRunVersion = prefs.getInt(context.getResources().getString(
				R.string.KEY_LAST_VERSION_RUN), -1);
		int currentVersion = getCurrentVersion();

		boolean isNewVersion = currentVersion > lastRunVersion;
		if (isNewVersion) {
			StaticUtils.updateSharedPreference(context, R.string.KEY_LAST_VERSION_RUN,
					Integer.toString(currentVersion), Integer.class);
		}
		return isNewVersion;
	}

	public int getCurrentVersion() {
		PackageManager manager = context.getPackageManager();
		try {
			// If the installed package is not MeditationHelperApp.PACKAGE_NAME, a RuntimeException
			// is thrown.
			PackageInfo info = manager.getPackageInfo(MeditationHelperApp.PACKAGE_NAME,
					0);
			int currentVersion = info.versionCode;
			return currentVersion;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"Programmer error! Failed to load package information");
		}
	}

	/**
	 * Looks up the key through the passed context rather than the stored one; commit writes
	 * synchronously.
	 */
	public void setFirstTimeRunning(boolean firstTime, Context context) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(context.getResources().getString(R.string.KEY_FIRST_TIME_RUNNING), firstTime);
		edit.commit();
	}

	public boolean isDisableKeyGuardOn() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(context.getResources().getString(R.string.DISABLE_KEY_GUARD),
				false);
	}
	
	public boolean isAutomaticBackupEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(context.getResources().getString(R.string.KEY_ENABLE_AUTO_BACKUP), true);
	}
	
	public void setAutomaticBackupEnabled(boolean autoBackupEnabled) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(context.getResources().getString(R.string.KEY_ENABLE_AUTO_BACKUP), autoBackupEnabled);
		edit.commit();
	}

	public boolean isStaySilentEnabled() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getBoolean(
				context.getResources().getString(
						R.string.KEY_KEEP_SILENT_UNTIL_EXITED), false);
	}
	

	public int getDailyTargetInSeconds() {
		// Format of value. Number in minutes
		SharedPreferences prefs = getSharedPreferences();
		Resources resources = context.getResources();
		String dailyTargetString = prefs.getString(resources.getString(R.string.KEY_TARGET_DAILY_TIME), resources.getString(R.string.DEFAULT_TARGET_TIME_MINS));
		// A blank value counts as 0. Example: 20 gives 1200 seconds, whitespace only gives 0, and
		// a non-numeric value makes Integer.parseInt throw.
		if (dailyTargetString.trim().length() == 0) {
			dailyTargetString = "0";
		}
		int dailyTarget = Integer.parseInt(dailyTargetString) * 60;
		return dailyTarget;
	}
	
	public SharedPreferences getSharedPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs;
	}
	
	/**
	 * Returns milliseconds. The resource default is used unless the specify flag is set; then the
	 * stored string is parsed, with 3.0 used both when it is missing and when parsing fails.
	 * Example: 2.5 gives 2500.
	 */
	public long getGapBetweenBells() {
		SharedPreferences preferences = getSharedPreferences();
		Resources resources = context.getResources();
		boolean specifyGap = preferences.getBoolean(resources.getString(R.string.KEY_SPECIFY_BELL_DELAY), false);
		float gap = Float.valueOf(resources.getString(R.string.DEFAULT_BELL_DELAY_IN_SECONDS));
		if (specifyGap) {
			try {
				gap = Float.valueOf(preferences.getString(resources.getString(R.string.KEY_BELL_DELAY), "3.0"));
			} catch (NumberFormatException ex) {
				Log.e("Error parsing float", ex);
				gap = 3.0f;
			}
		}
		return (long)(1000 * gap);
	}

	public Uri getRingtoneUri() {
		SharedPreferences prefs = getSharedPreferences();
		String ringtoneUriPref = prefs.getString(context.getResources().getString(R.string.KEY_CHOOSE_RINGTONE), null);
		Log.verbose("Ringtone uri pref: " + ringtoneUriPref);
		Uri ringtoneUri;
		// Unset means the system's default notification URI. If RingtoneManager cannot load the
		// chosen URI, the first notification ringtone in its list is used instead.
		if (ringtoneUriPref == null) {
			ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		} else {
			ringtoneUri = Uri.parse(ringtoneUriPref);
		}
		Log.verbose("Ringtone uri: " + ringtoneUri);
		if (RingtoneManager.getRingtone(context, ringtoneUri) == null) {
			Log.verbose("Falling back to any old ringtone uri");
			RingtoneManager ringtoneManager = new RingtoneManager(context);
			ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
			ringtoneUri = ringtoneManager.getRingtoneUri(0);
		}
		return ringtoneUri;
	}
	
	//For Bell
	public String getBellTypePreference() {
		Resources resources = context.getResources();
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getString(resources.getString(R.string.KEY_BELL_TYPE), resources.getString(R.string.BELL_TYPE_DEFAULT));
	}
	
	/**
	 * Both compare the stored bell type, or its resource default, with a single resource value, so
	 * at most one of them can be true.
	 */
	public boolean isRingtoneModeEnabled() {
		Resources resources = context.getResources();
		return getBellTypePreference().equals(resources.getString(R.string.BELL_TYPE_RINGTONE));
	}
	
	public boolean isSoundFileModeEnabled() {
		Resources resources = context.getResources();
		return getBellTypePreference().equals(resources.getString(R.string.BELL_TYPE_FILE));
	}
	
	public Uri getSoundFileUriPref() {
		Resources resources = context.getResources();
		SharedPreferences prefs = getSharedPreferences();
		String mediaUri = prefs.getString(resources.getString(R.string.KEY_CHOOSE_MEDIA_FILE), null);
		// Stays null when no file has been chosen.
		Uri uri = null;
		if (mediaUri != null) {
			uri = Uri.parse(mediaUri);
		}
		return uri;
	}
	
}
