/*
 * Shows a time picker control in an AlertDialog and reports the edited Interval to a Listener when
 * Ok is pressed. The same control and dialog are reused across pickTime calls, and each call loads
 * initialTime into the control before showing it.
 */
package com.quadelio.meditation.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quadelio.meditation.model.Interval;

public class IntervalPickerDialog {

    private String title;
    private TimePickerControl control;
    private Dialog dialog;
    private Listener listener;

    public IntervalPickerDialog(String title) {
        // With no control given, the first pickTime call creates a plain TimePickerControl.
        this(title, null);
    }

    public IntervalPickerDialog(String title, TimePickerControl control) {
        this.title = title;
        this.control = control;
    }

    public void pickTime(Context context, Interval initialTime, final Listener listener) {
        this.listener = listener;
        // The dialog and control are built once. Later calls only reload the control and show the
        // dialog again; Ok notifies the listener of the latest call.
        if (dialog == null) {
            // The title, control and context in use when the dialog is first built stay fixed for
            // every later call.
            if (control == null) {
                control = new TimePickerControl(context);
            }
            control.setInterval(initialTime);
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(title);
            ad.setView(control);
            ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // getInterval edits the loaded interval in place, so when initialTime is not
                    // null, the listener receives that same object with its length and unit
                    // updated.
                    IntervalPickerDialog.this.listener.onTimeChosen(control.getInterval());
                }
            });
            ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog = ad.show();
        } else {
            control.setInterval(initialTime);
            dialog.show();
        }
    }

    public static interface Listener {
        public void onTimeChosen(Interval interval);
    }
}
