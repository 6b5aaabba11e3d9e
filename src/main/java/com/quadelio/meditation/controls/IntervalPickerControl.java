/*
 * Extends the time picker with a choice between a bell at a set time and a repeating bell, plus a
 * spinner for the number of bells. The base constructor inflates R.layout.interval_picker and
 * calls finishInflating, so the radio buttons and spinner exist before this constructor applies
 * editTimeAllowed.
 */
package com.quadelio.meditation.controls;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.pelretor.meditation.R;
import com.quadelio.meditation.model.Interval;

/**
 * TimePickerControl with interval-specific controls
 */
public class IntervalPickerControl extends TimePickerControl {
    /**
     * Assigned in finishInflating while the superclass constructor runs. These fields therefore
     * take no initializers, since those would run afterwards and reset them to null.
     */
    private RadioButton everyButton, afterButton;
    private Spinner spinner;

    public IntervalPickerControl(Context context, boolean editTimeAllowed) {
        super(context);
        setEditTimeAllowed(editTimeAllowed);
    }

    @Override
    protected int getLayout() {
        return R.layout.interval_picker;
    }

    @Override
    protected void finishInflating() {
        everyButton = (RadioButton) findViewById(R.id.typeRadioEvery);
        afterButton = (RadioButton) findViewById(R.id.typeRadioAfter);
        spinner = (Spinner) findViewById(R.id.numBellPicker);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                getContext(), R.array.bell_num_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    @Override
    protected void setEditTimeAllowed(boolean editTimeAllowed) {
        super.setEditTimeAllowed(editTimeAllowed);
        // Without time editing, the type buttons are hidden as well, and finishSettingInterval
        // keeps the interval's existing type.
        if (!editTimeAllowed) {
            everyButton.setVisibility(View.GONE);
            afterButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setValuesFromInterval(Interval interval) {
       // Only AT selects the after button; every other type selects the every button.
       if (interval.getType() == Interval.Type.AT)
           afterButton.setChecked(true);
       else
           everyButton.setChecked(true);
       // The spinner position is used directly as the bell count, so position 3 stands for
       // numTimes 3, and finishSettingInterval reads it back the same way.
       spinner.setSelection(interval.getNumTimes());
    }

    @Override
    protected void finishSettingInterval(Interval interval) {
        if (isEditTimeAllowed())
            interval.setType(afterButton.isChecked() ? Interval.Type.AT : Interval.Type.EVERY);
        interval.setNumTimes(spinner.getSelectedItemPosition());
    }
}
