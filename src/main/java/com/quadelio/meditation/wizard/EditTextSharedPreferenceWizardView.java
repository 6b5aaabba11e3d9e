package com.quadelio.meditation.wizard;

import android.content.Context;
import android.widget.EditText;

/**
 * A wizard view which uses a EditText and a shared preference. It writes the
 * contents of the EditText to the shared preference denoted by the
 * key when onNext() is called.
 */
public class EditTextSharedPreferenceWizardView extends SharedPreferenceWizardView<String, EditText> {

	public EditTextSharedPreferenceWizardView(Context context, String text,
			EditText view, int preferenceId, String defaultValue) {

		super(context, text, view, preferenceId, String.class, defaultValue);
	}

	@Override
	protected void setInitialViewValue(String value, EditText viewToSet) {
		// The preference and the view are both strings, so no conversion happens in either
		// direction.
		viewToSet.setText(value);
	}

	@Override
	protected String getValueFromView(EditText view) {
		return view.getText().toString();
	}
}
