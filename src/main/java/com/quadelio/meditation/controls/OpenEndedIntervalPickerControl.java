/*
 * A time picker whose checkbox marks an interval as open-ended. While the box is checked, the time
 * field, step buttons and unit buttons are disabled through setSelectable.
 */
package com.quadelio.meditation.controls;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelretor.meditation.R;
import com.quadelio.meditation.model.Interval;

public class OpenEndedIntervalPickerControl extends TimePickerControl {
    private CheckBox openEndedCheckbox;

    public OpenEndedIntervalPickerControl(Context context) {
        super(context);
    }

    @Override
    protected int getLayout() {
        return R.layout.unlimited_picker;
    }

    @Override
    protected void finishInflating() {
        openEndedCheckbox = (CheckBox) findViewById(R.id.openEnded);
        openEndedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                setSelectable(!isChecked);
            }

        });

    }

    @Override
    protected void setValuesFromInterval(Interval interval) {
        // setChecked fires the change listener when the state flips, so loading an open-ended
        // interval also disables the time inputs.
        openEndedCheckbox.setChecked(interval.getType() == Interval.Type.OPEN_ENDED);
    }

    @Override
    protected void finishSettingInterval(Interval interval) {
        if (isEditTimeAllowed()) {
            // Unchecked always writes AT, so an interval of any other type comes back as AT.
            interval.setType(openEndedCheckbox.isChecked() ? Interval.Type.OPEN_ENDED : Interval.Type.AT);
        }
    }
}
