/*
 * Exports all stored sittings to a text file and, as the ImportProcessor for ImportExportService,
 * inserts imported sittings into the database. After inserting it broadcasts
 * TimerActivity.SITTINGS_CHANGED and then runs a success callback, on the UI thread when the
 * context is an Activity.
 */
package com.quadelio.meditation.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quadelio.meditation.TimerActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Sitting;

import java.util.Collection;

public class SittingsExporter implements ImportExportService.ImportProcessor<Sitting> {

  public static final String EXPORTED_SITTINGS_FILE = "meditation-sittings.txt";
  private SittingsDao sittingsDao;
  private ImportExportService<Sitting> importExportService;
  private Runnable callbackOnSuccess;
  private Context context;

  /**
   * No-op default for the two-argument constructor, so processImported always has a callback to
   * run unless null is passed explicitly.
   */
  private static final Runnable NULL_CALLBACK = new Runnable() {
    @Override
    public void run() {}
  };

  public SittingsExporter(String fileToImport, Context parentActivity) {
    this(fileToImport, parentActivity, NULL_CALLBACK);
  }

  public SittingsExporter(String fileToImport, Context parentActivity, Runnable callbackOnSuccess) {
    sittingsDao = DatabaseAdapter.getInstance(parentActivity).getSittingsDao();
    this.callbackOnSuccess = callbackOnSuccess;
    this.context = parentActivity;
    importExportService = new ImportExportService<>(fileToImport, "sittings", new Sitting());
  }

  public void doExport(Context context) {
    // The sittings are read here, on the caller's thread, before the export task starts.
    importExportService.doExport(context, sittingsDao.getAllEntriesAsSittings(context));
  }

  public void doExportSynchronously(Context context) {
    importExportService.doExportSynchronously(context, sittingsDao.getAllEntriesAsSittings(context));
  }

  public void doImport() {
    importExportService.doImport(context, this);
  }

  public ImportExportService.ImportExportResult<Sitting> doImportSynchronously() {
    return importExportService.doSynchronousImport(context, this);
  }

  /**
   * Called from the import task's doInBackground, which runs on a background thread for doImport
   * and on the caller's thread for doImportSynchronously, hence the switch to the UI thread below.
   */
  @Override
  public void processImported(Collection<Sitting> importedSittings) {
    sittingsDao.insertEntries(importedSittings);
    //fire a broadcast that sittings data have been modified. we don't know if we're on the UI thread so fire it regardless.
    context.sendBroadcast(new Intent(TimerActivity.SITTINGS_CHANGED));
    if (context instanceof Activity && callbackOnSuccess != null) {
      ((Activity) context).runOnUiThread(callbackOnSuccess);
    } else {
      // Without an Activity there is no way to reach the UI thread here, so the callback runs on
      // whichever thread did the import.
      if (callbackOnSuccess != null) {
        callbackOnSuccess.run();
      }
    }
  }
}
