/*
 * Collects the steps for building a new meditation profile as an ordered list of wizard pages, and
 * each page's onNext writes its input into one shared Profile instance. The profile survives
 * activity recreation by being serialized under the "profile" key and read back in onCreate before
 * the pages are rebuilt. Some pages override getNextView with fixed offsets into the list, so the
 * interval summary and add-interval pages form a loop. The last page saves the profile through the
 * profiles DAO and returns it to the caller. Later pages read values that earlier pages set, so
 * the order of the views.add calls matters.
 */
package com.quadelio.meditation.wizard;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelretor.meditation.R;
import com.quadelio.meditation.activity.NewEditProfileActivity;
import com.quadelio.meditation.controls.AndroidNumberPicker;
import com.quadelio.meditation.controls.IntervalPickerControl;
import com.quadelio.meditation.controls.OpenEndedIntervalPickerControl;
import com.quadelio.meditation.controls.TimePickerControl;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard for creating new profiles.
 * 
 */
public class NewProfileWizardActivity extends WizardActivity {

	/**
	 * Views that make up this wizard.
	 */
	private List<WizardView> views;

	/**
	 * Profile we are building.
	 */
	private Profile newProfile;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		views = new ArrayList<WizardView>();
		// On a restore the profile comes from the bundle written by onSaveInstanceState, so
		// answers given before recreation are kept; otherwise a blank Profile is started.
		newProfile = savedInstanceState != null ? (Profile) savedInstanceState.getSerializable("profile") : new Profile();
		
		// Pages must be built after newProfile is assigned, because each ProfileWizardView is
		// handed that reference when it is constructed. They are also built before super.onCreate,
		// so getViews() already returns the full list.
		initViews();
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("profile", newProfile);
	}
	
	/* (non-Javadoc)
	 * @see com.quadelio.meditation.wizard.WizardActivity#getViews()
	 */
	@Override
	protected List<WizardView> getViews() {
		return views;
	}


	private void initViews() {
		final Resources resources = getResources();
		
		// Layout id 0 makes LayoutWizardView inflate nothing, so this welcome page shows only its
		// text.
		views.add(new
				LayoutWizardView(this, resources.getString(R.string.newProfileWelcome), 0));
		
		views.add(new ProfileWizardView<EditText>(this, resources.getString(R.string.newProfileWizardName),
				setWidthFillParent(new EditText(this), EditText.class), newProfile) {
			@Override
			protected void onNext(Profile profile, EditText input) {
				profile.setName(input.getText().toString());
			}
		});
		
		final TimePickerControl prepTimePicker = new TimePickerControl(this);
		prepTimePicker.setInterval(new Interval(0L, TimeUnit.SECONDS, 0));
		views.add(new ProfileWizardView<TimePickerControl>(this, resources.getString(R.string.newProfileWizardPrepTime),
				prepTimePicker, newProfile) {
				@Override
				protected void onNext(Profile profile, TimePickerControl view) {
					profile.setPreparationTime(view.getInterval());
				}
				
		});
		final AndroidNumberPicker prepBellsPicker = new AndroidNumberPicker(this);
		prepBellsPicker.setRange(0,3);
		views.add(new ProfileWizardView<AndroidNumberPicker>(this, resources.getString(R.string.newProfileWizardNumPrepBells),
				prepBellsPicker, newProfile) {
				@Override
				protected void onNext(Profile profile, AndroidNumberPicker view) {
					// Calls setNumTimes on the Interval returned by getPreparationTime(), which
					// the preceding page's onNext set, so this page must stay after the
					// preparation time page.
					profile.getPreparationTime().setNumTimes(view.getCurrent());
				}
				
		});
		
		final TimePickerControl sittingTimerPicker = new OpenEndedIntervalPickerControl(this);
		sittingTimerPicker.setInterval(new Interval(0L, TimeUnit.SECONDS, 0));
		views.add(new ProfileWizardView<TimePickerControl>(this, resources.getString(R.string.newProfileWizardSittingTime),
				sittingTimerPicker, newProfile) {
				@Override
				protected void onNext(Profile profile, TimePickerControl view) {
					profile.setSittingTime(view.getInterval());
				}
				
		});
		

		// This page sits at index 5 in the list. "No more" starts checked, so by default the
		// wizard jumps over the add-interval page.
		RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton addMoreButton = new RadioButton(this);
		addMoreButton.setText("Add another interval bell");
		radioGroup.addView(addMoreButton);
		RadioButton noMore = new RadioButton(this);
		noMore.setText("No more interval bells.");
		radioGroup.addView(noMore);
		noMore.setChecked(true);
		views.add(new ComponentWizardView<RadioGroup>(this, "", radioGroup) {
			
			@Override
			public String getViewText() {
				return resources.getString(R.string.newProfileWizardIntervalSummary) +
					NewProfileWizardActivity.this.buildIntervalBellSummary();
			}
			
			
			// skip the "add interval" view unless another bell is wanted
			@Override
			protected int getNextView(int currentViewIndex) {
				// Worked example: this page is index 5, so with "No more" checked it returns 7,
				// the end-bells page, and passes over index 6.
				return addMoreButton.isChecked() ? super.getNextView(currentViewIndex) : currentViewIndex + 2;
			}
			
		
		});
		
		views.add(new ProfileWizardView<IntervalPickerControl>(this, resources.getString(R.string.newProfileWizardAddInterval),
				new IntervalPickerControl(this, true), newProfile) {
				// go back to the interval summary after adding a bell
				@Override
				protected int getNextView(int currentViewIndex) {
					// The add-interval page is index 6, so this returns 5 and the summary page is
					// shown again with an updated bell count. The loop ends only when "No more" is
					// chosen on the summary page.
					return currentViewIndex - 1;
				}
			
				@Override
				protected void onNext(Profile profile, IntervalPickerControl view) {
					// Each pass through this page appends one more interval bell to the profile,
					// and buildIntervalBellSummary then counts it.
					profile.addIntervalBell(new Interval(view.getInterval().prepare()));
				}
				
		});
		
		final AndroidNumberPicker endBellsPicker = new AndroidNumberPicker(this);
		endBellsPicker.setRange(0,3);
		endBellsPicker.setCurrent(0);
		views.add(new ProfileWizardView<AndroidNumberPicker>(this, resources.getString(R.string.newProfileWizardNumSittingBells),
				endBellsPicker, newProfile) {
				@Override
				protected void onNext(Profile profile, AndroidNumberPicker view) {
					// Calls setNumTimes on the Interval that the sitting time page (index 4) set,
					// so this page must stay after that page.
					profile.getSittingTime().setNumTimes(view.getCurrent());
				}
				
		});

		// The last page has no input view. Its onNext saves the profile, returns the profile given
		// back by saveProfile under BUNDLE_PROFILE_KEY with RESULT_OK, and closes the wizard.
		views.add(new ProfileWizardView<View>(this, "", null, newProfile) {
			@Override
			protected void onNext(Profile profile, View view) {
				ProfilesDao profilesDao = DatabaseAdapter.getInstance(NewProfileWizardActivity.this).getProfilesDao();
				// The profile returned by saveProfile, not the in-memory newProfile, is the one
				// placed in the result Intent.
				Profile savedProfile = profilesDao.saveProfile(profile);
				
				Intent data = new Intent();
				data.putExtra(NewEditProfileActivity.BUNDLE_PROFILE_KEY, savedProfile);
				NewProfileWizardActivity.this.setResult(RESULT_OK, data);
				NewProfileWizardActivity.this.finish();
			}
			
			@Override
			public String getViewText() {
				// The summary is built each time getViewText is called, so it reflects whatever
				// the earlier pages have written into newProfile.
				return resources.getString(R.string.newProfileWizardNumSummary) + NewProfileWizardActivity.this.buildProfileSummary();
			}
		});
		
	
	}

	/**
	 * Builds a brief summary of a specified meditation profile.
	 * 
	 * @return
	 * 		String summarising the meditation profile
	 */
	private String buildProfileSummary() {
		// Lines are separated with <br/> and sections with <p/>. The bell lines list the
		// preparation bells first, then each interval bell in array order, then the closing
		// sitting bells.
		StringBuilder summary = new StringBuilder();
		summary.append("Name: " + newProfile.getName() + "<br/>");
		summary.append("Preparation Time: " + newProfile.getPreparationTime().toPlainString() + "<br/>");
		summary.append("Sitting Time: " + newProfile.getSittingTime().toPlainString() + "<p/>");
		
		summary.append(buildPrefix(newProfile.getPreparationTime()) + "to begin<br/>");
		
		Interval[] intervalBellTimes = newProfile.getIntervalBellTimes();
		for (int i = 0; i < intervalBellTimes.length; i++) {
			summary.append(buildPrefix(intervalBellTimes[i]) + intervalBellTimes[i].toLongString() + "<br/>");
		}
		
		summary.append(buildPrefix(newProfile.getSittingTime()) + "to finish<p/>");
		
		return summary.toString();
	}

	/**
	 * Helper method for use with building summaries. Simply returns an
	 * appropriate prefix string based on a specified interval.
	 * 
	 * @param interval
	 * 		Interval to use
	 * @return
	 * 		Human readable prefix.
	 */
	private String buildPrefix(Interval interval) {
		// For example, getNumTimes of 1 gives "Ring 1 bell ", and 0 or 3 give "Ring 0 bells " or
		// "Ring 3 bells ". The trailing space lets callers append text directly.
		StringBuilder details = new StringBuilder("Ring ").append(interval.getNumTimes()).append(" ");
		details.append(interval.getNumTimes() == 1 ? "bell" : "bells").append(" ");
		return details.toString();
	}
	protected String buildIntervalBellSummary() {
		Interval[] intervalBellTimes = newProfile.getIntervalBellTimes();
		// For example, two configured bells give "Currently you have 2 bells configured to ring
		// during the meditation."; exactly one uses the singular "bell".
		StringBuilder summary = new StringBuilder("Currently you have ").
				append(intervalBellTimes.length).append(intervalBellTimes.length == 1 ? " bell" : " bells");
		summary.append(" configured to ring during the meditation.");
		return summary.toString();
	}

}
