/*
 * Edits an Interval's length and unit with a number field, step buttons and minutes/seconds radio
 * buttons, and serves as a base for pickers that add their own widgets. The constructor inflates
 * the layout from getLayout and then calls finishInflating, so subclasses build their extra views
 * during construction. setInterval loads the interval into the widgets and then calls
 * setValuesFromInterval. getInterval writes the widgets back and then calls finishSettingInterval.
 * When time editing is off, the time widgets are hidden and getInterval leaves length and unit
 * alone.
 */
package com.quadelio.meditation.controls;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.pelretor.meditation.R;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.TimeUnit;

public class TimePickerControl extends LinearLayout {
    private Interval intervalToEdit;
    private EditText timeField;
    private Button upButton, downButton;
    private RadioButton minButton, secButton;
    private boolean editTimeAllowed = true;

    public TimePickerControl(Context context) {
        super(context);
        inflate(context);
    }

    public TimePickerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getLayout is called from the constructor, so an override must not depend on the
        // subclass's own fields, which are not yet set.
        inflater.inflate(getLayout(), this, true);

        timeField = (EditText) findViewById(R.id.timeInput);
        timeField.setSingleLine();
        timeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Moving the cursor to the end on focus lets the user keep typing after the
                // current number.
                if (hasFocus)
                    timeField.setSelection(timeField.getText().length());
            }

        });
        timeField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true for an Enter key-down consumes it, so Enter does nothing in the
                // single-line field; all other key events are passed on.
                return ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER));
            }

        });

        upButton = (Button) findViewById(R.id.upButton);
        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTime(1);
            }

        });

        downButton = (Button) findViewById(R.id.downButton);
        downButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateTime(-1);
            }

        });

        minButton = (RadioButton) findViewById(R.id.minsRadio);
        secButton = (RadioButton) findViewById(R.id.secsRadio);

        finishInflating();
    }

    protected void setEditTimeAllowed(boolean editTimeAllowed) {
        this.editTimeAllowed = editTimeAllowed;

        // Hiding only goes one way: passing true later does not make the hidden widgets visible
        // again.
        if (!editTimeAllowed) {
            minButton.setVisibility(View.GONE);
            secButton.setVisibility(View.GONE);
            upButton.setVisibility(View.GONE);
            downButton.setVisibility(View.GONE);
            timeField.setVisibility(View.GONE);
        }
    }

    public void setInterval(Interval interval) {
        intervalToEdit = interval;
        if (interval.getUnit() == TimeUnit.MINUTES)
            minButton.setChecked(true);
        else
            secButton.setChecked(true);
        // setTextKeepState replaces the text while keeping the field's cursor and selection state.
        timeField.setTextKeepState(Long.toString(interval.getLength()));
        setValuesFromInterval(interval);
    }

    public boolean isEditTimeAllowed() {
        return editTimeAllowed;
    }

    public Interval getInterval() {
        if (isEditTimeAllowed()) {
            long time = parseTime(timeField.getText());
            // parseTime returns 0 for empty or unparsable text, so such input becomes a zero
            // length. Only a typed negative number skips the update and keeps the old length and
            // unit.
            if (time > -1) {
                TimeUnit unit;
                if (minButton.isChecked()) {
                    unit = TimeUnit.MINUTES;
                } else {
                    unit = TimeUnit.SECONDS;
                }
                Log.v("Setting time to " + time + " " + unit);
                // With no interval loaded, a new one is created with the R.raw.longer_bell_ogg
                // sound; otherwise the loaded interval is changed in place.
                if (intervalToEdit == null) {
                    intervalToEdit = new Interval(time, unit, R.raw.longer_bell_ogg);
                } else {
                    intervalToEdit.updateInterval(time, unit);
                }
            }
        }
        // This runs even when time editing is off, so subclasses still write their own fields into
        // the interval.
        finishSettingInterval(intervalToEdit);
        return intervalToEdit;
    }

    protected int getLayout() {
        return R.layout.time_picker;
    }

    protected void finishInflating() {
    }

    protected void setValuesFromInterval(Interval interval) {
    }

    protected void finishSettingInterval(Interval interval) {
    }

    /**
     * OpenEndedIntervalPickerControl uses this to lock the time inputs. Focusability is toggled
     * along with the enabled state, so a disabled field cannot take the cursor.
     */
    protected void setSelectable(boolean selectable) {
        downButton.setEnabled(selectable);
        upButton.setEnabled(selectable);
        timeField.setEnabled(selectable);
        timeField.setFocusable(selectable);
        timeField.setFocusableInTouchMode(selectable);
        minButton.setEnabled(selectable);
        secButton.setEnabled(selectable);
    }

    private long parseTime(Editable text) {
        String strText = text.toString();
        long l = 0;
        // Surrounding spaces are trimmed before parsing. An empty string skips parsing and gives
        // 0, and spaces alone fail to parse, are logged, and also give 0.
        if (strText.length() > 0) {
            try {
                l = Long.parseLong(strText.trim());
            } catch (NumberFormatException ex) {
                Log.e("Number format exception for: " + strText, ex);
            }
        }
        return l;
    }

    private void updateTime(int change) {
        long time = parseTime(timeField.getText());
        // Example: the text "7" with +1 becomes "8", and "0" with -1 is clamped back to "0".
        // Unparsable text counts as 0, so the up button turns it into "1".
        time += change;
        if (time < 0)
            time = 0;
        timeField.setTextKeepState(Long.toString(time));
    }
}
