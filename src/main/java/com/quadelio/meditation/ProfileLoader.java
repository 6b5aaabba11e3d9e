package com.quadelio.meditation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.actionbarsherlock.app.ActionBar;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.service.ImportExportService;

import java.util.Collection;
import java.util.List;

/**
 * Class responsible for managing the loading and saving of user profiles.
 * 
 * Saved profiles may be loaded using the {@link #initActionBar} and {@link #loadProfile}
 */
public class ProfileLoader implements ImportExportService.ImportProcessor<Profile> {

	/**
	 * Default file name for exported profiles.
	 */
	public static final String EXPORTED_PROFILES_FILE = "meditation-profiles.txt";

	private ProfilesDao profilesDao;
	private ImportExportService<Profile> importExportService;

	public interface ProfileLoadedListener {
		/**
		 * Will be notified that a profile has been
		 * successfully loaded.
		 * 
		 * @param profile Loaded profile.
		 */
		public void onProfileLoaded(Profile profile);
	}

	/**
	 * @param fileToImport
	 * @param profilesDao
	 */
	public ProfileLoader(String fileToImport, ProfilesDao profilesDao) {
		this.profilesDao = profilesDao;
		this.importExportService = new ImportExportService<Profile>(fileToImport, "profiles", new Profile());
	}

	/**
	 * Initialise the Actionbar to be used for profile loading.
	 * 
	 * Profiles data will be retrieved from the DAO associated with 
	 * this instance. Any profile loaded will be notified
	 * via the provided profileLoadedListener callback.
	 * 
	 * @param callback callback to use to notify when a profile is loaded
	 * @param actionBar the action bar widget to set up
	 * @param currentProfile profile currently being used
	 * @return a handle to the created DynamicAdapter.
	 */
	public DynamicAdapter initActionBar(final ProfileLoadedListener callback, Context context, ActionBar actionBar, Profile currentProfile) {

		//1. Retrieve all Profiles
		final List<Profile> profiles = profilesDao.getAllProfiles();

		//2. Initialise the Adapter for the ActionBar
		int selectedProfilePosition = -1;
		// Profiles are matched to the current profile by name. If no name matches, the position
		// stays -1; if names repeat, the last match is selected.
		String[] profileNames = new String[profiles.size()];
		for(int i = 0; i < profileNames.length; i++) {
			profileNames[i] = profiles.get(i).getName();
			if(profileNames[i].equals(currentProfile.getName())) {
				selectedProfilePosition = i;
			}
		}
		// The adapter gets the same list in the same order, so list positions line up with adapter
		// positions.
		final DynamicAdapter dynamicAdapter = new DynamicAdapter(profiles, context);

		//3. Set the callback and inform the UI that we have data.
		actionBar.setListNavigationCallbacks(
				dynamicAdapter, 
				new ActionBar.OnNavigationListener(){
					@Override
					public boolean onNavigationItemSelected(int itemPosition, long itemId) {
						// Returning true marks the navigation event as handled once the listener
						// has the profile at that position.
						callback.onProfileLoaded(dynamicAdapter.getProfile(itemPosition));
						return true;
					}
				});
		actionBar.setSelectedNavigationItem(selectedProfilePosition);
		return dynamicAdapter;
	}

	/**
	 * Show a dialog listing all profiles to choose from.
	 * 
	 * Profiles data will be retrieved via the DAO associated with 
	 * this instance. Any profile loaded will be notified
	 * via the provided profileLoadedListener callback.
	 * 
	 * @param callback
	 * @param context
	 */
	public void loadProfile(final ProfileLoadedListener callback, Context context) {

		//1. Retrieve all profiles
		final List<Profile> profiles = profilesDao.getAllProfiles();

		// 2. Initialise the profile list
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose Profile");
		// The names array follows the order of profiles, so the clicked index maps straight back
		// to a profile.
		String[] profileNames = new String[profiles.size()];
		for(int i = 0; i < profileNames.length; i++) {
			profileNames[i] = profiles.get(i).getName();
		}
		builder.setItems(profileNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The index comes from the dialog item list built from profileNames, so it is
				// always within profiles.
				callback.onProfileLoaded(profiles.get(item));
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Exports to the user all profiles found in the profilesDao asynchronously.
	 * @param parentActivity the parent activity to use when notifying the UI.
	 */
	public void backupProfiles(Context parentActivity) {
		Log.verbose("Backing up profiles...");
		// The profile list is snapshotted into an array sized to match it before the export
		// starts.
		importExportService.doExport(parentActivity, profilesDao.getAllProfiles().toArray(new Profile[0]));
	}

	/**
	 * Exports to the user all profiles found in the profilesDao synchronously.
	 */
	public void backupProfilesSynchronously(Context context) {
		importExportService.doExportSynchronously(context, profilesDao.getAllProfiles().toArray(new Profile[0]));
	}

	/**
	 * Restores previously imported profiles asynchronously.
	 * @param parentActivity the parent activity to use when notifying the UI.
	 */
	public void restoreProfiles(Context parentActivity) {	
		Log.verbose("Restoring profiles...");
		// This loader is passed as the ImportProcessor, so processImported receives whatever the
		// import reads.
		importExportService.doImport(parentActivity, this);
	}	

	/**
	 * Restores previously imported profiles synchronously.
	 */
	public ImportExportService.ImportExportResult<Profile> restoreProfilesSynchronously(Context context) {
		return importExportService.doSynchronousImport(context, this);
	}

	/**
	 * Reset the ids of imported profiles and save.
	 */
	@Override
	public void processImported(Collection<Profile> imported) {
		// Null entries in the import are skipped. Each remaining profile is saved with its id
		// reset to -1, so the id it was exported with is not reused.
		for(Profile p : imported) {
			if(p != null) {
				p.setId(-1L);
				profilesDao.saveProfile(p);
			}
		}
	}

}
