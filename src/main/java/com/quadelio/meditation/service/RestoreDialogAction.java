/*
 * Shows the backups found for a given type in a dialog and restores whichever one the user taps,
 * or warns when there are none.
 */
package com.quadelio.meditation.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.quadelio.meditation.StaticUtils;

public class RestoreDialogAction {
  private Activity parentActivity;

  public RestoreDialogAction(Activity parent) {
    this.parentActivity = parent;
  }

  public void promptRestoreAndRun(String message, BackupService.BackupType backupType) {
    final BackupService backupService = new BackupService();
    // Each row of this table has its column 0 shown as the item label, and the tapped item's index
    // selects the same row's column 1, which is passed to restore.
    final String[][] availableBackups = backupService.getAvailableBackups(parentActivity, backupType);
    if (availableBackups.length == 0) {
      StaticUtils.displayWarningMessage(parentActivity, "No backup files found");
    } else {
      final CharSequence[] items = new CharSequence[availableBackups.length];
      for (int i = 0; i < items.length; i++) {
        items[i] = availableBackups[i][0];
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
      builder.setTitle(message);
      builder.setItems(items, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
          backupService.restore(parentActivity, availableBackups[item][1], backupType, false);
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }

  }
}
