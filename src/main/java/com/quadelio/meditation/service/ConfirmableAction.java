/*
 * Shows an OK/Cancel dialog over the given activity and runs the action only when OK is pressed.
 * Cancel does nothing.
 */
package com.quadelio.meditation.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConfirmableAction
    {
    private Activity parentActivity;

    public ConfirmableAction(Activity parentActivity)
	{
	this.parentActivity = parentActivity;
	}

    public void confirmAndRun(String message, String title, final Runnable action)
	{
	AlertDialog.Builder ad = new AlertDialog.Builder(parentActivity);
	ad.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	    {
	    public void onClick(DialogInterface dialog, int whichButton)
		{
		// The action runs inside the dialog's click callback, on the same thread that delivers the
		// click.
		action.run();
		}
	    });
	ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    {
	    public void onClick(DialogInterface dialog, int whichButton)
		{
		}
	    });
	ad.setTitle(title);
	ad.setMessage(message);
	ad.create().show();

	}
    }
