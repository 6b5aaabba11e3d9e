/*
 * Writes objects of one ImportExportable type to a text file, one exportable string per line, and
 * reads them back by having a prototype parse each line. Export and import each run as an
 * AsyncTask. Before the work it shows an indeterminate progress dialog, the file I/O happens in
 * doInBackground, and onPostExecute dismisses the dialog and toasts the result message; export
 * also runs its success callback first. The synchronous variants call doInBackground directly on
 * the caller's thread. Both directions find the file through getExportFile, and import takes its
 * lines from a DataLoader, by default one reading that same file.
 */
package com.quadelio.meditation.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.quadelio.meditation.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ImportExportService<T extends ImportExportable<T>> {

  private String exportFilename;
  private String label;
  private T prototype;

  /**
   * No-op callback used when the caller gives no success task, so onPostExecute can run it without
   * a null check.
   */
  private static final Runnable NULL_TASK = new Runnable() {
    @Override
    public void run() {}
  };

  public ImportExportService(final String exportFile, final String label, T prototype) {
    this.exportFilename = exportFile;
    this.label = label;
    this.prototype = prototype;
  }

  public void doExport(Context parentActivity, T... objectsToExport) {
    doExport(parentActivity, NULL_TASK, objectsToExport);
  }

  public void doExportSynchronously(Context context, T... objectsToExport) {
    //invoking the task directly will execute it on this thread as opposed to the ui thread
    // Only doInBackground runs, so there is no progress dialog, no toast and no success callback,
    // and the result is dropped.
    ExportTask task = new ExportTask(context, NULL_TASK);
    task.doInBackground(objectsToExport);
  }

  public void doExport(Context parentActivity, Runnable onSuccessTask, T... objectsToExport) {
    ImportExportTask task = new ExportTask(parentActivity, onSuccessTask);
    // execute hands the varargs array to doInBackground on a background thread, while onPreExecute
    // and onPostExecute run on the UI thread.
    task.execute(objectsToExport);
  }

  public void doImport(Context parentActivity, ImportProcessor<T> importProcessor) {
    doImport(parentActivity, importProcessor, new FileDataLoader());
  }

  /**
   * The DataLoader lets a caller supply lines from another source; the two-argument overload uses
   * the file-backed loader.
   */
  public void doImport(Context parentActivity, ImportProcessor<T> importProcessor, DataLoader dataLoader) {
    ImportTask task = new ImportTask(parentActivity, importProcessor, dataLoader);
    task.execute();
  }

  public ImportExportResult<T> doSynchronousImport(Context parentActivity, ImportProcessor<T> importProcessor) {
    return doSynchronousImport(parentActivity, importProcessor, new FileDataLoader());
  }

  public ImportExportResult<T> doSynchronousImport(Context parentActivity, ImportProcessor<T> importProcessor, DataLoader dataLoader) {
    ImportTask task = new ImportTask(parentActivity, importProcessor, dataLoader);
    // Runs on the calling thread with no progress dialog or toast, and returns the result instead
    // of showing it.
    return task.doInBackground();
  }

  private abstract class ImportExportTask extends AsyncTask<T, Integer, ImportExportResult<T>> {
    private Context parentActivity;

    ImportExportTask(Context parentActivity) {
      this.parentActivity = parentActivity;
    }

    Context getParentActivity() {
      return parentActivity;
    }
  }
  
  private class ExportTask extends ImportExportTask {

    private ProgressDialog progress;
    private Runnable onSuccessTask;

    ExportTask(Context parentActivity, Runnable onSuccessTask) {
      super(parentActivity);
      this.onSuccessTask = onSuccessTask;
    }

    @Override
    protected void onPreExecute() {
      progress = ProgressDialog.show(getParentActivity(), "Exporting " + label, "Please wait...", true);
    }
    
    @Override
    protected ImportExportResult<T> doInBackground(T... objectsToExport) {

      StringBuilder exportString = new StringBuilder();
      // Puts a newline between items but none after the last, so objects "a" and "b" give "a\nb",
      // and an empty array writes an empty file.
      for (int i = 0; i < objectsToExport.length; i++) {
        exportString.append(objectsToExport[i].toExportableString());
        if (i + 1 < objectsToExport.length) {
          exportString.append("\n");
        }
      }

      //..then attempt to write to file
      BufferedWriter out = null;
      try {
        // Throws IOException when external storage is not mounted, which the catch below turns
        // into a failed result.
        File exportFile = ImportExportService.this.getExportFile();
        // FileWriter without an append flag truncates, so each export replaces the previous file
        // contents.
        out = new BufferedWriter(new FileWriter(exportFile));
        out.write(exportString.toString());
        // Closing flushes the buffer, so a write that fails there fails the export.
        out.close();
        // The count is the number of objects passed in, for example "Exported 3 sittings" for
        // label "sittings".
        return ImportExportResult.successful("Exported " + objectsToExport.length + " " + label);
      } catch (IOException e) {
        Log.error("Could not write file: " + e.getMessage());
        return ImportExportResult.failed("Failed to export " + label);
      } finally {
        // Closes the writer after a failed write. An IOException from this close is only printed.
        if (out != null) {
          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }

    /**
     * Runs on the UI thread after doInBackground; the success task runs before the toast and is
     * skipped on failure.
     */
    protected void onPostExecute(ImportExportResult<T> result) {
      progress.dismiss();
      if (result.isSuccessful()) {
        onSuccessTask.run();
      }
      Toast.makeText(this.getParentActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  private class ImportTask extends ImportExportTask {
    private ProgressDialog progress;
    private ImportProcessor<T> importProcessor;
    private DataLoader dataLoader;

    ImportTask(Context parentActivity, ImportProcessor<T> importProcessor, DataLoader dataLoader) {
      super(parentActivity);
      this.importProcessor = importProcessor;
      this.dataLoader = dataLoader;
    }

    @Override
    protected void onPreExecute() {
      progress = ProgressDialog.show(this.getParentActivity(), "Importing " + label, "Please wait...", true);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ImportExportResult<T> doInBackground(T... ignored) {
      //try to read the file
      List<T> imported = new ArrayList<>();
      try {
        // Reads until the loader returns null. Lines the prototype cannot parse come back as null
        // and are skipped, so the processor never sees them.
        for (String line = dataLoader.loadNext(); line != null; line = dataLoader.loadNext()) {
          T importedObject = prototype.fromExportableString(line);
          if (importedObject != null) {
            imported.add(importedObject);
          }
        }
        // The processor receives the whole parsed list once the loader is exhausted; an
        // IOException from the loader midway means it is never called.
        importProcessor.processImported(imported);
      } catch (IOException e) {
        Log.error("Could not read file " + e.getMessage());
        return ImportExportResult.failed("Failed to import " + label);
      }
      // Counts parsed objects, not lines read, so five lines with two unparseable ones report
      // "Imported 3".
      return ImportExportResult.successful("Imported " + imported.size() + " " + label);
    }

    protected void onPostExecute(ImportExportResult<T> result) {
      progress.dismiss();
      Toast.makeText(this.getParentActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  public interface ImportProcessor<T> {
    void processImported(Collection<T> importedObjects);
  }

  /**
   * If a file already exists at the name as given, that path is used. Otherwise the name is
   * resolved under the external storage directory, whether or not that file exists yet.
   */
  private File getExportFile() throws IOException {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      throw new IOException("SD Card is not mounted");
    }
    File file = new File(exportFilename);
    if (!file.exists()) {
      file = new File(Environment.getExternalStorageDirectory(), exportFilename);
    }
    return file;
  }

  /**
   * Opens the file on the first call and closes it when readLine reports end of file; the reader
   * is then null again, so a further call reopens the file at its first line.
   */
  private class FileDataLoader implements DataLoader {
    private BufferedReader reader;

    @Override
    public String loadNext() throws IOException {
      if (reader == null) {
        File exportedFile = getExportFile();
        if (!exportedFile.exists()) {
          throw new IOException("No file found");
        }
        reader = new BufferedReader(new FileReader(exportedFile));
      }
      String line = reader.readLine();
      if (line == null) {
        reader.close();
        reader = null;
      }
      return line;
    }
  }

  public interface DataLoader {
    /**returns null if there is no more data*/
    String loadNext() throws IOException;
  }

  /**
   * Outcome with a final message and success flag, built only through the successful and failed
   * factories.
   */
  public static class ImportExportResult<T> {
    private final String message;
    private final boolean success;

    private ImportExportResult(String message, boolean success) {
      this.message = message;
      this.success = success;
    }

    public static <T> ImportExportResult<T> successful(String message) {
      return new ImportExportResult<>(message, true);
    }

    public static <T> ImportExportResult<T> failed(String message) {
      return new ImportExportResult<>(message, false);
    }

    public boolean isSuccessful() {
      return success;
    }

    public String getMessage() {
      return message;
    }
  }
}
