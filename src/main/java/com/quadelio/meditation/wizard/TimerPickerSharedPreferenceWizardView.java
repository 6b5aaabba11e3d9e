/*
 * Stores a TimePicker's time in a string preference as hour and minute joined by a colon, and
 * parses that form back into the picker when the page is shown.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.widget.TimePicker;

import java.util.StringTokenizer;

public class TimerPickerSharedPreferenceWizardView extends SharedPreferenceWizardView<String, TimePicker>{

	public TimerPickerSharedPreferenceWizardView(Context context,
			String text, TimePicker view, int preferenceId, String defaultValue) {
		
		super(context, text, view, preferenceId, String.class, defaultValue);
	}

	@Override
	protected String getValueFromView(TimePicker view) {
		// The parts are not zero-padded, so 07:05 is written as "7:5", which setInitialViewValue
		// still reads back as 7 and 5.
		return view.getCurrentHour() + ":" + view.getCurrentMinute();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void setInitialViewValue(String value, TimePicker viewToSet) {
		// A value with no colon makes the second nextToken call throw NoSuchElementException.
		StringTokenizer tok = new StringTokenizer(value, ":");
		viewToSet.setCurrentHour(Integer.parseInt(tok.nextToken()));
		viewToSet.setCurrentMinute(Integer.parseInt(tok.nextToken()));
	}

	

}
