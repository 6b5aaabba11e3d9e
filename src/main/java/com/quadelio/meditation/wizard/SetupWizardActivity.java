/*
 * Runs application setup as a fixed sequence of wizard pages. Most of these pages load a shared
 * preference into a control when shown and write the control's value back as a string in onNext.
 * The reminder checkbox page steers navigation by list position, so the order of the views.add
 * calls decides which pages are skipped.
 */
package com.quadelio.meditation.wizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import com.pelretor.meditation.R;
import com.quadelio.meditation.controls.AndroidNumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard for initial setup of the meditation application.
 * 
 */
public class SetupWizardActivity extends WizardActivity {

	private List<WizardView> views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built before super.onCreate, so getViews() already returns the full list.
		views = new ArrayList<WizardView>();
		initViews();

		super.onCreate(savedInstanceState);
	}

	private void initViews() {
		Resources resources = getResources();
		views.add(new LayoutWizardView(this, resources.getString(R.string.welcome), 0));
		AndroidNumberPicker anp = new AndroidNumberPicker(this);
		// The target daily time is kept as a string preference with a default of "30". The page
		// converts it with parseInt and toString, so a stored non-numeric value would make
		// parseInt throw NumberFormatException.
		views.add(new SharedPreferenceWizardView<String,AndroidNumberPicker>(this, resources.getString(R.string.targetDailyTimeExplanation), anp, R.string.KEY_TARGET_DAILY_TIME, String.class, "30") {

			@Override
			protected void setInitialViewValue(String value, AndroidNumberPicker viewToSet) {
				viewToSet.setCurrent(Integer.parseInt(value));
			}

			@Override
			protected String getValueFromView(AndroidNumberPicker view) {
				return Integer.toString(view.getCurrent());
			}
		});
		
		TimePicker timerPicker = new TimePicker(this);
		timerPicker.setIs24HourView(true);
		views.add(new TimerPickerSharedPreferenceWizardView(this, resources.getString(R.string.dayStartTimeExplanation),
				timerPicker, R.string.KEY_DAY_START_TIME, resources.getString(R.string.DEFAULT_DAY_START_TIME)));
				
		// The checkbox is declared final so the anonymous page below can read its checked state
		// during navigation.
		final CheckBox reminderEnabledBox = new CheckBox(this);
		views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.reminderExplanation), reminderEnabledBox, 
				R.string.KEY_ENABLE_REMINDERS, true, "Reminders Enabled") {
			
			// skip the reminder time and message views when reminders are off
			@Override
			protected int getNextView(int currentViewIndex) {
				// This page is index 3, so when reminders are unchecked it returns 6, the auto
				// silent page, and passes over reminder time (4) and reminder message (5). Adding
				// or removing pages in that range means this offset must change.
				return reminderEnabledBox.isChecked() ? super.getNextView(currentViewIndex) : currentViewIndex + 3;
			}
			
		});
		
		TimePicker reminderTimePicker = new TimePicker(this);
		reminderTimePicker.setIs24HourView(true);
		views.add(new TimerPickerSharedPreferenceWizardView(this, resources.getString(R.string.reminderTimeExplanation),
				reminderTimePicker, R.string.KEY_REMINDER_TIME, resources.getString(R.string.DEFAULT_REMINDER_TIME)));
		
		EditText reminderMessage = new EditText(this);
		views.add(new EditTextSharedPreferenceWizardView(this, resources.getString(R.string.reminderMessageExplanation),
				setWidthFillParent(reminderMessage, EditText.class), R.string.KEY_REMINDER_TEXT, resources.getString(R.string.DEFAULT_REMINDER_TEXT)));
		
		views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.autoSilentExplanation), new CheckBox(this), 
				R.string.KEY_AUTO_SILENT_MODE, true, "Auto Silent Mode Enabled"));
		
		views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.autoAirplaneExplanation), new CheckBox(this), 
				R.string.KEY_AUTO_AIRPLANE_MODE, true, "Auto Airplane Mode Enabled"));
		
		views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.keepSilentExplanation), new CheckBox(this), 
				R.string.KEY_KEEP_SILENT_UNTIL_EXITED, true, "Stay Silent at End Enabled"));
		
		views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.keepScreenOnExplanation),new CheckBox(this),  
				R.string.KEY_KEEP_SCREEN_ON, true, "Keep Screen On Enabled"));
		
		views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.disableKeyGuardExplanation), new CheckBox(this), 
				R.string.DISABLE_KEY_GUARD, true, "Disable Screen Lock Enabled"));
		
		// Layout id 0, so the closing page inflates nothing and shows only its text.
		views.add(new LayoutWizardView(this, resources.getString(R.string.setupFinished), 0));

	}
	
	@Override
	protected List<WizardView> getViews() {
		return views;
	}

	
	
	
}
