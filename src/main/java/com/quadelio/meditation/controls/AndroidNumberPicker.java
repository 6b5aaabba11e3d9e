package com.quadelio.meditation.controls;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * Number picker over a range of whole numbers. Until setRange narrows it, the range is 0 to 1440,
 * which holds any number of minutes in a day.
 */
public class AndroidNumberPicker extends NumberPicker {

	public AndroidNumberPicker(Context context) {
		super(context);
		setRange(0, 1440);
	}

	public void setRange(int start, int end) {
		setMinValue(start);
		setMaxValue(end);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}
}
