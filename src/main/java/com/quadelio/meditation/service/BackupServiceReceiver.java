/*
 * Runs a full synchronous backup of all three types when automatic backup is enabled in
 * preferences, and otherwise does nothing.
 */
package com.quadelio.meditation.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.PrefsUtils;

public class BackupServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
	{
	PrefsUtils prefsUtils = PrefsUtils.getInstance(context);
	if(prefsUtils.isAutomaticBackupEnabled())
	    {
	    Log.v("Triggering backup");
	    BackupService backupService = new BackupService();
	    // This call blocks onReceive until every export has finished.
	    backupService.backup(context);
	    }
	}
    }
