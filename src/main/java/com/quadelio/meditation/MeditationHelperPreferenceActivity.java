/*
 * Runs the app's settings screen. onCreate seeds the reminder and day-start times when absent and
 * inflates the settings XML through the overridden addPreferencesFromResource, which sets
 * summaries and enabled state from stored values. While the activity is resumed, any
 * shared-preference change rebuilds the whole screen on the UI thread, so every change (including
 * writes made here) re-runs that setup. Clicks are routed by preference key to backup, restore,
 * import, log sending, release notes or the sound-file picker. The picker's result comes back
 * through onActivityResult, which stores the chosen URI and reloads the screen.
 */
package com.quadelio.meditation;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelretor.meditation.R;
import com.quadelio.meditation.releasenotes.ReleaseNoteController;
import com.quadelio.meditation.service.BackupService;
import com.quadelio.meditation.service.ConfirmableAction;
import com.quadelio.meditation.service.DataImporter;
import com.quadelio.meditation.service.RestoreDialogAction;

import java.util.EnumSet;

public class MeditationHelperPreferenceActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Request codes for the two picker paths; onActivityResult tells them apart only by these
	 * values, so they must differ from each other and from any code the ringtone preference uses.
	 */
	private static final int 	GALLERY_INTENT_CALLED 		= 5849645;
	private static final int 	GALLERY_KITKAT_INTENT_CALLED 	= 995533;
	private BackupService 		backupService;
	private RingtonePreference 	ringtonePreference;
	private Preference 			fileModePreference;
	/**
	 * Looked up again on every inflation, like the two bell preferences above, because a reload
	 * replaces all preference objects.
	 */
	private Preference dataImporterPreference;
	private DataImporter dataImporter;
	
	private ReleaseNoteController releaseNoteController;

	private PrefsUtils prefsUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();

		backupService 			= new BackupService();
		dataImporter 			= DataImporter.getInstance(this);
		prefsUtils 				= PrefsUtils.getInstance(this);
		releaseNoteController 	= new ReleaseNoteController();
		
		Resources res = getResources();
		setDefaultPreferenceIfNotSet(res.getString(R.string.KEY_REMINDER_TIME), 
				res.getString(R.string.DEFAULT_REMINDER_TIME));
		setDefaultPreferenceIfNotSet(res.getString(R.string.KEY_DAY_START_TIME),
				res.getString(R.string.DEFAULT_DAY_START_TIME));
		
		// Runs the overridden version below, so the summary and enablement setup happens here as
		// well as on each reload.
		addPreferencesFromResource(R.xml.settings);
	}
	
	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		super.addPreferencesFromResource(preferencesResId);

		Resources res = getResources();
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// The cast requires the XML element for this key to be a RingtonePreference, or a
		// ClassCastException is thrown during inflation.
		ringtonePreference =  (RingtonePreference) preferenceScreen.findPreference(res.getString(R.string.KEY_CHOOSE_RINGTONE));
		fileModePreference = preferenceScreen.findPreference(res.getString(R.string.KEY_CHOOSE_MEDIA_FILE));

		this.setUriSummary(ringtonePreference, prefsUtils.getRingtoneUri(), "ringtone");
		this.setUriSummary(fileModePreference, prefsUtils.getSoundFileUriPref(), "file");
		// The stored bell type decides which of the two sound-source preferences can be used; the
		// other is greyed out.
		updateBellTypePreferences(prefsUtils.getBellTypePreference());
		
		//Only allow data import if there is data available to import
		dataImporterPreference = preferenceScreen.findPreference(res.getString(R.string.KEY_IMPORT_DATA));
		boolean dataAvailable = dataImporter.isDataAvailable();
		dataImporterPreference.setEnabled(dataAvailable);
		dataImporterPreference.setSelectable(dataAvailable);
		
		// When the helper reports airplane-mode toggling is not allowed, the option is disabled
		// and made unselectable rather than removed.
		if ( ! PrefsUtils.getInstance(this).isToggleAirplaneModeAllowed() ) {
			Preference toggleAirplaneMode = preferenceScreen.findPreference(res.getString(R.string.KEY_AUTO_AIRPLANE_MODE));
			toggleAirplaneMode.setEnabled(false);
			toggleAirplaneMode.setSelectable(false);
		}
		
		
	}

	

	private void setUriSummary(final Preference pref, Uri uri, String type) {
		String summary = null;
		if (uri == null) {
			summary = "<" + type + " not set>";
		} else if (uri.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
			summary = "Default notification sound";
		} else if (!StaticUtils.uriExists(uri, this)) {
			summary = "<Chosen " + type + " not found>";
		} else {
			summary = uri.getPath();
		}
		Log.v("uri summary for " + pref + ": " + summary);
		final String s = summary;
		runOnUiThread(new Runnable(){@Override public void run() {
			pref.setSummary(s);
		}});
	}
	
	private void updateBellTypePreferences(String bellType) {
		updateBellTypePreference(ringtonePreference, R.string.BELL_TYPE_RINGTONE, bellType);
		updateBellTypePreference(fileModePreference, R.string.BELL_TYPE_FILE, bellType);
	}
	
	/**
	 * Enables the preference only when the stored bell type equals this preference's resource
	 * string, so a bell type matching BELL_TYPE_FILE enables the file preference and disables the
	 * ringtone one.
	 */
	private void updateBellTypePreference(Preference pref, int bellTypeId, String bellType) {
		Log.v("Update bell type preference: " + pref + ", " + bellTypeId + ", " + bellType);
		boolean enabled = bellType.equals(getResources().getString(bellTypeId));
		pref.setEnabled(enabled);
		pref.setSelectable(enabled);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Announces that the settings screen is visible; onStop sends the matching false
		// broadcast.
		LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
	}

	/**
	 * Only a missing key (getString returning null) gets the default; an existing value, even an
	 * empty string, is kept.
	 */
	private void setDefaultPreferenceIfNotSet(String preference, String defaultValueStr) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		String pref = shared.getString(preference, null);
		if ( pref == null ) {
			setSharedPreferenceValue(preference, defaultValueStr);
		}
	}
	
	

	/**
	 * commit writes synchronously, and when the listener is registered it fires
	 * onSharedPreferenceChanged, which reloads the screen.
	 */
	private void setSharedPreferenceValue(String preference, String value) {
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = shared.edit();
		editor.putString(preference, value);
		editor.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Resources res = getResources();
		if ( key.equals(res.getString(R.string.KEY_ENABLE_LOGGING))) {
			Log.setLoggingEnabled(preferences.getBoolean(res.getString(R.string.KEY_ENABLE_LOGGING), false));
		} else if ( key.equals(res.getString(R.string.KEY_TARGET_DAILY_TIME) )) {
			String val = preferences.getString(key, "0");
			if ( val.trim().length() == 0 ) {
				Log.verbose("Invalid value for daily time - setting to zero");
				val = "0";
				preferences.edit().putString(key, val).commit();
			}
		}
		runOnUiThread(new Runnable(){@Override public void run() {
			reloadPreferences();
		}});
	}
	
    private void reloadPreferences() {
		// Clearing first keeps the re-inflation from appending a second copy of every preference.
		getPreferenceScreen().removeAll();
		addPreferencesFromResource(R.xml.settings);
    }

	/**
	 * The home button closes the screen; other items go to the superclass.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		switch (item.getItemId()) { 
    	case android.R.id.home:
    		finish();
    	    break;
    	default:
    		itemHandled = super.onOptionsItemSelected(item);
    	}
		return itemHandled;
	}


    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

		Resources res = getResources();
    	String backupProfilesKey 	= res.getString(R.string.KEY_BACKUP_PROFILES);
    	String restoreProfilesKey 	= res.getString(R.string.KEY_RESTORE_PROFILES);
    	String backupSittingsKey 	= res.getString(R.string.KEY_BACKUP_SITTINGS);
    	String restoreSittingsKey	= res.getString(R.string.KEY_RESTORE_SITTINGS);
    	String backupPreferencesKey	= res.getString(R.string.KEY_BACKUP_PREFERENCES);
    	String restorePreferencesKey= res.getString(R.string.KEY_RESTORE_PREFERENCES);
    	String reportBugKey			= res.getString(R.string.SEND_LOGS_KEY);
    	String chooseMediaFileKey	= res.getString(R.string.KEY_CHOOSE_MEDIA_FILE);
    	String importDataKey		= res.getString(R.string.KEY_IMPORT_DATA);
    	String viewReleaseNotesKey	= res.getString(R.string.KEY_VIEW_RELEASE_NOTES);

    	// One ConfirmableAction serves the three backup branches, and each backup runs only after
    	// the user confirms the overwrite warning; restores instead prompt for a backup to pick.
    	ConfirmableAction action = new ConfirmableAction(this);
    	if 				( backupProfilesKey.equals(		preference.getKey()) ) {
    		action.confirmAndRun("Backup profiles? Any existing file will be overwritten.", "Backup Profiles", new Runnable() {@Override public void run() {
    			backupService.backup(MeditationHelperPreferenceActivity.this, false, EnumSet.of(BackupService.BackupType.PROFILES));
    		}});
    	} else if 		( restoreProfilesKey.equals(	preference.getKey()) ) {
    		new RestoreDialogAction(this).promptRestoreAndRun("Choose Profile to Restore", BackupService.BackupType.PROFILES);
    	} else if 		( backupSittingsKey.equals(		preference.getKey()) ) {
    		action.confirmAndRun("Backup sittings? Any existing file will be overwritten.", "Backup Sittings", new Runnable() {@Override public void run() {
    			backupService.backup(MeditationHelperPreferenceActivity.this, false, EnumSet.of(BackupService.BackupType.SITTINGS));
    		}});
    	} else if 		( restoreSittingsKey.equals(	preference.getKey()) ) {
    		new RestoreDialogAction(this).promptRestoreAndRun("Choose Sittings to Restore", BackupService.BackupType.SITTINGS);
    	} else if 		( backupPreferencesKey.equals(	preference.getKey()) ) {
    		action.confirmAndRun("Backup preferences? Any existing file will be overwritten.", "Backup Preferences", new Runnable() {@Override public void run() {
   			backupService.backup(MeditationHelperPreferenceActivity.this, false, EnumSet.of(BackupService.BackupType.PREFERENCES));
    		}});
    	} else if		( restorePreferencesKey.equals(	preference.getKey()) ) {
    		new RestoreDialogAction(this).promptRestoreAndRun("Choose Preferences to Restore", BackupService.BackupType.PREFERENCES);
    	} else if		( reportBugKey.equals(			preference.getKey()) ) {
    		sendEmail();
    	} else if 		( chooseMediaFileKey.equals(	preference.getKey()) ) {
    		chooseMediaFile();
    	} else if		( importDataKey.equals(			preference.getKey()) ) {
    		dataImporter.promptForImport(this);
    	} else if		( viewReleaseNotesKey.equals(			preference.getKey()) ) {
    		releaseNoteController.viewReleaseNotes(this, this, null);
    	}
    	return true;
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void chooseMediaFile() {
    	try {
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	    		  Intent i = new Intent();
	    		  i.setType("audio/*");
	    		  i.setAction(Intent.ACTION_GET_CONTENT);
	    		  startActivityForResult(Intent.createChooser(i,"Select Sound for Bells"), GALLERY_INTENT_CALLED); 
	    	} else {
	    		  Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); 
	    		  i.addCategory(Intent.CATEGORY_OPENABLE);
	    		  i.setType("audio/*"); 
	    		  startActivityForResult(i, GALLERY_KITKAT_INTENT_CALLED);
	    	}
    	} catch (Exception e) {
    		Toast.makeText(this, "Sorry - unable to open sound file chooser.", Toast.LENGTH_LONG).show();
    	}
	}
    
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		if (resultCode == RESULT_OK) {
			if (requestCode != 100) {
				if (data == null) { 
					return; 
				} 
				Uri originalUri = null;
				if (requestCode == GALLERY_INTENT_CALLED) {
					originalUri = data.getData(); 
				} else if (requestCode == GALLERY_KITKAT_INTENT_CALLED) { 
					originalUri = data.getData(); 
					// Only the read and write grants actually present on the result are persisted,
					// so access to the document can outlive this session.
					final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
				}
				// Storing the URI string lets addPreferencesFromResource show its summary on the
				// rebuilt screen.
				setSharedPreferenceValue(getResources().getString(R.string.KEY_CHOOSE_MEDIA_FILE), originalUri.toString());
				reloadPreferences();
			} else {
				// The ringtone preference saved its pick in super.onActivityResult.
				reloadPreferences();
			}
		}
	}

    /**
     * Opens a plain-text send intent addressed to the support address, with a subject built from
     * the app name; startActivity is called directly, without a chooser.
     */
    private void sendEmail() {
    	Log.verbose("Launching intent to send logs...");
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helper.example"});
		email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(com.WazaBe.HoloEverywhere.R.string.app_name) + " Bug Report");
		startActivity(email);
	}
    
	@Override
	protected void onResume() {
	    super.onResume();
	    // The listener is active only between onResume and onPause, so changes made while the
	    // screen is hidden trigger no reload.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
