/*
 * Works like the text-labelled ButtonDialog, but the launcher is an ImageButton whose picture
 * comes from a ButtonDrawableDelegate. A tap builds an AlertDialog once, using the title text and
 * the view from setView at that moment, and later taps show the same dialog again. Ok replaces the
 * button image with the delegate's current drawable, and Cancel just closes the dialog. A dialog
 * handed to setDialog before the first tap is shown in place of a built one.
 */
package com.quadelio.meditation.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretor.meditation.R;

/**
 * Offers a button and delegate to handle the setting of drawables
 */
public class ImageButtonDialog extends LinearLayout {
    private TextView titleView;
    private ImageButton launcherButton;
    private View view;
    /**
     * Stays null until the first tap or setDialog. After that, the title, view and delegate
     * changes no longer alter the dialog's title or content.
     */
    private Dialog dialog;
    private ButtonDrawableDelegate buttonDelegate;

    public ImageButtonDialog(Context context) {
        this(context, null);
    }

    public ImageButtonDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    private void inflate(final Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_button_dialog, this, true);
        titleView = (TextView) findViewById(R.id.titleView);

        launcherButton = (ImageButton) findViewById(R.id.button);
        launcherButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog == null) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(context);
                    ad.setTitle(titleView.getText());
                    ad.setView(view);
                    ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Only Ok updates the image, and only when a delegate is attached;
                            // cancelling leaves the current picture in place.
                            if (buttonDelegate != null)
                                launcherButton.setImageDrawable(buttonDelegate.getDrawable());
                        }
                    });
                    ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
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

    public void refresh() {
        // Needs a non-null delegate. setButtonDrawableDelegate calls this right after storing it,
        // so the image is correct from the moment the delegate is attached.
        launcherButton.setImageDrawable(buttonDelegate.getDrawable());
    }

    public void setButtonDrawableDelegate(ButtonDrawableDelegate l) {
        buttonDelegate = l;
        refresh();
    }

    public interface OnValueChangedListener {
        void valueChanged();
    }

    public interface ButtonDrawableDelegate {
        Drawable getDrawable();
    }
}
