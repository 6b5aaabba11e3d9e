/*
 * Edits a Profile passed in the launching intent, showing its name, preparation time, sitting time
 * and interval bells as four rows. Each edit changes profileToEdit and then calls
 * createDataFromProfile, which rebuilds the rows and saves the profile through ProfilesDao, so
 * changes are stored as they happen. The action bar runs in list navigation mode and is filled by
 * ProfileLoader; picking a profile there calls onProfileLoaded, which saves the outgoing profile
 * before switching. Bell editing is handed to ViewIntervalsActivity, and its returned profile
 * arrives in onActivityResult. Back and home put the current profile in the result with RESULT_OK.
 */
package com.quadelio.meditation.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelretor.meditation.R;
import com.quadelio.meditation.DynamicAdapter;
import com.quadelio.meditation.LocalBroadcastUtils;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.ProfileLoader;
import com.quadelio.meditation.StaticUtils;
import com.quadelio.meditation.controls.IntervalPickerDialog;
import com.quadelio.meditation.controls.OpenEndedIntervalPickerControl;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewEditProfileActivity extends SherlockListActivity implements ProfileLoader.ProfileLoadedListener {

	/**
	 * Extra key shared for the incoming profile, this activity's result, and the round trip to
	 * ViewIntervalsActivity.
	 */
	public static final String BUNDLE_PROFILE_KEY = "profile";

	/**
	 * Request code for ViewIntervalsActivity, matched in onActivityResult.
	 */
	private static final int EDIT_INTERVALS = 0;

	private static final String KEY = "key";
	private static final String VALUE = "value";

	/**
	 * The profile currently shown. It is replaced on load, on creating a new profile, after
	 * deletion, and when edited bells come back.
	 */
	private Profile profileToEdit;

	private IntervalPickerDialog preparationTimePicker;
	private IntervalPickerDialog sittingTimePicker;
	private ProfilesDao profilesDao;
	private ProfileLoader profileLoader;
	private DynamicAdapter actionBarAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		preparationTimePicker = new IntervalPickerDialog("Preparation Time");
		// Only the sitting picker is given an OpenEndedIntervalPickerControl; the preparation
		// picker is built from its title alone.
		sittingTimePicker = new IntervalPickerDialog("Sitting Time", new OpenEndedIntervalPickerControl(this));
		profilesDao = DatabaseAdapter.getInstance(this).getProfilesDao();
		profileLoader = new ProfileLoader(ProfileLoader.EXPORTED_PROFILES_FILE, profilesDao);
		// The launching intent must carry extras with a Profile under BUNDLE_PROFILE_KEY;
		// otherwise getExtras() or the cast fails here.
		profileToEdit = (Profile) getIntent().getExtras().getSerializable(BUNDLE_PROFILE_KEY);
		Log.v("onCreate() called in NewEditProfileActivity");
		setContentView(R.layout.newprofile);
		// Builds the rows and, through createDataFromProfile, saves the incoming profile before
		// the action bar adapter exists; createDataFromProfile does not use actionBarAdapter.
		createDataFromProfile();
		initProfileLoader();
		registerForContextMenu(getListView());
	}

	private void initProfileLoader() {
		ActionBar actionBar = getSupportActionBar();
		actionBarAdapter = profileLoader.initActionBar(this, this, actionBar, profileToEdit);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Visibility is broadcast as true in onStart and false in onStop, so the flag follows
		// whether this screen is shown.
		LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions follow the row order in createDataFromProfile: name, preparation, sitting,
		// bells.
		if (position == 0) {
			renameProfile(false);
		} else if (position == 1) {
			editPreparationTime();
		} else if (position == 2) {
			editSittingTime();
		} else if (position == 3) {
			editIntervalBells();
		}
	}

	@Override
	public void onBackPressed() {
		// The result must be set before super finishes the activity, or the caller would not
		// receive the profile.
		saveChanges();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case (EDIT_INTERVALS): {
			// Only RESULT_OK replaces the profile; a cancelled edit keeps the current one
			// unchanged.
			if (resultCode == RESULT_OK) {
				Log.v("Received updated profile for activity");
				Bundle extras = data.getExtras();
				// The returned profile is a new deserialized object. It replaces the old reference
				// and is then saved by createDataFromProfile.
				profileToEdit = (Profile) extras.get(BUNDLE_PROFILE_KEY);
				createDataFromProfile();
			}
			break;
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.edit_profile_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			saveChanges();
			finish();
			break;
		case R.id.createNewProfileMenuItem:
			newProfile();
			break;
		case R.id.deleteProfileMenuItem:
			deleteProfile();
			break;
		default:
			// Unmatched items report false here rather than being passed to the superclass.
			handled = false;
			break;
		}
		return handled;
	}

	private void newProfile() {
		// Saves the outgoing profile before it is replaced. The new profile is made, and joins the
		// action bar, only after the name dialog is confirmed.
		saveCurrentProfile();
		renameProfile(true);
	}

	private void deleteProfile() {
		// Reloads the stored profiles and resets the navigation adapter so the count check and the
		// deletion index match the database.
		List<Profile> allProfiles = profilesDao.getAllProfiles();
		actionBarAdapter.reInit(allProfiles);
		// At least one profile must remain, so deletion is refused when only one is stored.
		if (allProfiles.size() > 1) {
			StaticUtils.ConfirmationCallback onConfirm = new StaticUtils.ConfirmationCallback() {
				@Override
				public void onConfirm() {
					profilesDao.delete(profileToEdit);
					int deleted = actionBarAdapter.deleteProfile(profileToEdit);
					int newPosition;
					// Moves to the entry before the deleted one, or to index 0 when the first was
					// deleted. For example, deleting index 2 selects 1, and deleting index 0
					// selects the profile that now sits at 0.
					if (deleted == 0) {
						newPosition = 0;
					} else {
						newPosition = deleted - 1;
					}
					onProfileLoaded(actionBarAdapter.getProfile(newPosition));
					getSupportActionBar().setSelectedNavigationItem(newPosition);
				}
			};
			StaticUtils.displayConfirmationDialog("Are you sure you want to delete this profile?", this, onConfirm);
		} else {
			StaticUtils.displayWarningMessage(this, "Unable to delete - you must have at least one profile");
		}
	}

	/**
	 * Shares one name dialog for renaming and creating. Nothing changes until Ok is pressed;
	 * Cancel leaves profileToEdit as it was.
	 */
	private void renameProfile(final boolean isNew) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		if (isNew) {
			builder.setTitle("Name of New Profile");
			input.setText("New Profile");
		} else {
			builder.setTitle("Rename Profile To");
			input.setText(profileToEdit.getName());
		}
		builder.setView(input);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String newName = input.getText().toString();
				if (isNew) {
					// A new profile starts with a 30-minute sitting time and is appended to the
					// navigation list; the last navigation item is then selected.
					profileToEdit = new Profile(newName, new Interval(30, TimeUnit.MINUTES, 0));
					actionBarAdapter.addProfile(profileToEdit);
					getSupportActionBar().setSelectedNavigationItem(actionBarAdapter.getCount() - 1);
				} else {
					// The rename goes through actionBarAdapter, and createDataFromProfile below
					// then saves profileToEdit.
					actionBarAdapter.renameProfile(profileToEdit, newName);
				}
				createDataFromProfile();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	private void editIntervalBells() {
		Intent editIntervalsIntent = new Intent(this, ViewIntervalsActivity.class);
		editIntervalsIntent.putExtra(BUNDLE_PROFILE_KEY, profileToEdit);
		// The edited profile comes back through onActivityResult under EDIT_INTERVALS.
		startActivityForResult(editIntervalsIntent, EDIT_INTERVALS);
	}

	private void editSittingTime() {
		sittingTimePicker.pickTime(this, profileToEdit.getSittingTime(), new IntervalPickerDialog.Listener() {

			@Override
			public void onTimeChosen(Interval time) {
				// The setter changes profileToEdit in place, and the rebuild that follows stores
				// it.
				profileToEdit.setSittingTime(time);
				createDataFromProfile();
			}
		});
	}

	private void editPreparationTime() {
		preparationTimePicker.pickTime(this, profileToEdit.getPreparationTime(), new IntervalPickerDialog.Listener() {
			@Override
			public void onTimeChosen(Interval time) {
				profileToEdit.setPreparationTime(time);
				createDataFromProfile();
			}
		});

	}

	private void createDataFromProfile() {
		String[] from = { KEY, VALUE };
		List<Map<String, String>> profileData = new ArrayList<Map<String, String>>();
		SimpleAdapter adapter = new SimpleAdapter(this, profileData, R.layout.profile_list_item, from, new int[] { R.id.profileItemKey,
				R.id.profileItemValue });
		profileData.add(createData("Name", profileToEdit.getName()));
		profileData.add(createData("Preparation Time", profileToEdit.getPreparationTime().toPlainString()));
		profileData.add(createData("Sitting Time", profileToEdit.getSittingTime().toPlainString()));
		// Joins the bells' short strings with ", " and then cuts off the trailing two characters.
		// Bells A and B give "A, B, " and then "A, B"; with no bells the string stays empty and
		// nothing is cut.
		StringBuilder intervalBellString = new StringBuilder();
		for (Interval interval : profileToEdit.getIntervalBellTimes()) {
			intervalBellString.append(interval.toShortString()).append(", ");
		}
		if (intervalBellString.length() > 0) {
			intervalBellString.delete(intervalBellString.length() - 2, intervalBellString.length());
		}
		profileData.add(createData("Bells", intervalBellString.toString()));
		setListAdapter(adapter);
		// Saving on every rebuild means every edit path, and onCreate itself, writes the profile
		// to the database.
		saveCurrentProfile();
	}

	/**
	 * Only sets the result; callers finish the activity themselves or through super.onBackPressed.
	 */
	private void saveChanges() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(BUNDLE_PROFILE_KEY, profileToEdit);
		setResult(RESULT_OK, resultIntent);
	}

	private Map<String, String> createData(String k, String v) {
		return new HashMap<String, String>(2) {
			{
				put(KEY, k);
				put(VALUE, v);
			}
		};
	}

	@Override
	public void onProfileLoaded(Profile loadedProfile) {
		// The outgoing profile is saved before the reference is replaced, so its edits are kept.
		saveCurrentProfile();
		profileToEdit = loadedProfile;
		createDataFromProfile();
	}

	private void saveCurrentProfile() {
		profilesDao.saveProfile(profileToEdit);
	}
}
