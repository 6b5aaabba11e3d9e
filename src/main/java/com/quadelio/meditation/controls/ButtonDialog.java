/*
 * Shows a title and a launcher button in a LinearLayout, and on a tap opens an AlertDialog that
 * wraps a content view supplied by the caller. The dialog is built on the first tap from the
 * current title text and the view given to setView. It is then kept and shown again on later taps,
 * so setView and setTitle must be called before that first tap to affect it. Pressing Ok relabels
 * the button from the ButtonTextDelegate, while Cancel only closes the dialog.
 */
package com.quadelio.meditation.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretor.meditation.R;

public class ButtonDialog extends LinearLayout {
    private TextView titleView;
    private Button launcherButton;
    private View view;
    /**
     * Null until the first tap or a setDialog call. Once it is set, taps only show it again, so a
     * dialog passed to setDialog is used instead of one being built.
     */
    private Dialog dialog;
    private ButtonTextDelegate buttonTextDelegate;

    public ButtonDialog(Context context) {
        this(context, null);
    }

    public ButtonDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(final Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.button_dialog, this, true);
        titleView = (TextView) findViewById(R.id.titleView);

        launcherButton = (Button) findViewById(R.id.button);
        launcherButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog == null) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle(titleView.getText());
                    ad.setView(view);
                    ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The label is refreshed only on Ok, so changes made in the content
                            // view and then cancelled leave the button text as it was.
                            dialog.cancel();
                            if (buttonTextDelegate != null)
                                launcherButton.setText(buttonTextDelegate.getButtonText());
                        }
                    });
                    ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    // show() both creates and displays the dialog, and the returned instance is
                    // stored so the next tap reuses it.
                    dialog = ad.show();
                } else
                    dialog.show();
            }

        });

    }

    public void setView(View view) {
        this.view = view;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Requires a delegate to have been set. setButtonTextDelegate calls this straight away, so the
     * label matches the delegate as soon as it is attached.
     */
    public void refresh() {
        launcherButton.setText(buttonTextDelegate.getButtonText());
    }

    public void setButtonTextDelegate(ButtonTextDelegate l) {
        buttonTextDelegate = l;
        refresh();
    }

    public interface OnValueChangedListener {
        void valueChanged();
    }

    public interface ButtonTextDelegate {
        String getButtonText();
    }
}
