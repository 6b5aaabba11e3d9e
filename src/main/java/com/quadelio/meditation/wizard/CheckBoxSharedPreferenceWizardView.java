package com.quadelio.meditation.wizard;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A wizard view which uses a check box and a shared preference. It writes the
 * checked state of the check box to the shared preference denoted by the
 * key when onNext() is called.
 */
public class CheckBoxSharedPreferenceWizardView extends SharedPreferenceWizardView<Boolean,CheckBox> {

	public CheckBoxSharedPreferenceWizardView(Context context, String text,
			CheckBox view, int preferenceId, Boolean defaultValue, String textForCheckBox) {

		// The preference is read as Boolean. The check box label is set here rather than by the
		// caller.
		super(context, text, view, preferenceId, Boolean.class, defaultValue);
		view.setText(textForCheckBox);
	}

	@Override
	protected void setInitialViewValue(Boolean value, CheckBox viewToSet) {
		viewToSet.setChecked(value);
	}

	@Override
	protected String getValueFromView(CheckBox view) {
		// The value is stored as the text "true" or "false", and that string is what goes to the
		// Boolean preference.
		return Boolean.toString(view.isChecked());
	}

}
