/*
 * Exports all default shared preferences through ImportExportService and, as that service's
 * ImportProcessor, writes imported ones back into the same preferences. Each preference records
 * its value's simple class name. Export writes "type\tkey\tvalue", and import uses the type to
 * choose the typed put call that restores the value. The service is built once in the constructor,
 * with a blank ExportablePreference as the parsing prototype.
 */
package com.quadelio.meditation.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadelio.meditation.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SharedPreferenceExporter
    implements ImportExportService.ImportProcessor<SharedPreferenceExporter.ExportablePreference> {
  
  public static final String EXPORTED_PREFERENCES_FILE = "meditation-preferences.txt";
  
  private ImportExportService<ExportablePreference> importExportService;
  private Context parentActivity;

  public SharedPreferenceExporter(String fileToImport, Context parentActivity) {
    this.parentActivity = parentActivity;
    // The empty instance serves only as the prototype whose fromExportableString parses each
    // imported line.
    importExportService = new ImportExportService<ExportablePreference>(fileToImport, "preferences", new ExportablePreference());
  }

  public void doExport() {
    List<ExportablePreference> exportablePrefs = getExportablePreferences();
    importExportService.doExport(parentActivity, exportablePrefs.toArray(new ExportablePreference[0]));
  }

  public void doExportSynchronously() {
    List<ExportablePreference> exportablePrefs = getExportablePreferences();
    importExportService.doExportSynchronously(parentActivity, exportablePrefs.toArray(new ExportablePreference[0]));
  }

  /**
   * Takes every entry in the default preferences, with the type taken from the value's runtime
   * class; a boolean true gives type "Boolean" and the line "Boolean\tkey\ttrue".
   */
  public List<ExportablePreference> getExportablePreferences() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
    Map<String, ?> allPrefs = prefs.getAll();
    List<ExportablePreference> exportablePrefs = new ArrayList<ExportablePreference>();
    for (Map.Entry<String, ?> pref : allPrefs.entrySet()) {
      exportablePrefs.add(new ExportablePreference(pref.getKey(), pref.getValue()));
    }
    return exportablePrefs;
  }

  public void doImport() {
    importExportService.doImport(parentActivity, this);
  }

  public ImportExportService.ImportExportResult<ExportablePreference> doImportSynchronously() {
    return importExportService.doSynchronousImport(parentActivity, this);
  }

  @Override
  public void processImported(Collection<ExportablePreference> imported) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(parentActivity);
    SharedPreferences.Editor editor = prefs.edit();
    for (ExportablePreference exportablePreference : imported) {
      exportablePreference.updateInEditor(editor);
    }
    editor.commit();
  }

  public static class ExportablePreference implements ImportExportable<ExportablePreference> {
    private String key;
    private Object value;
    private String type;

    public ExportablePreference() {}

    private ExportablePreference(String key, Object value) {
      this(key, value, value.getClass().getSimpleName());
    }

    private ExportablePreference(String key, Object value, String type) {
      this.key = key;
      this.value = value;
      this.type = type;
    }

    /**
     * Imported values arrive as Strings, so each is parsed according to the recorded type; a type
     * outside the five handled names is logged and that key is left unchanged.
     */
    private void updateInEditor(SharedPreferences.Editor editor) {
      if (Boolean.class.getSimpleName().equals(type)) {
        editor.putBoolean(key, Boolean.parseBoolean((String)value));
      } else if (Long.class.getSimpleName().equals(type)) {
        // Surrounding whitespace is trimmed before parsing in this branch.
        editor.putLong(key, Long.parseLong(((String)value).trim()));
      } else if (Integer.class.getSimpleName().equals(type)) {
        editor.putInt(key, Integer.parseInt((String)value));
      } else if (String.class.getSimpleName().equals(type)) {
        editor.putString(key, (String)value);
      } else if (Float.class.getSimpleName().equals(type)) {
        editor.putFloat(key, Float.parseFloat((String)value));
      } else {
        Log.e("Unrecognized preference type: " + type);
      }
    }

    public String toExportableString() {
      // Fields are joined with tabs, so a key or value that contains a tab produces more than
      // three tokens and is rejected on import.
      return getType() + '\t' + key + '\t' + value.toString();
    }

    public ExportablePreference fromExportableString(String exported) {
      ExportablePreference pref = null;
      // StringTokenizer skips empty tokens, so consecutive tabs merge and an empty value leaves
      // only two tokens. Any count other than three returns null, which the import loop drops.
      StringTokenizer tok = new StringTokenizer(exported, "\t");
      if (tok.countTokens() == 3) {
        String type, key, value;
        type = tok.nextToken();
        key = tok.nextToken();
        value = tok.nextToken();
        pref = new ExportablePreference(key, value, type);
      } else {
        Log.v("Incorrect format for preference: " + exported);
      }
      return pref;
    }

    public String getKey() {
      return key;
    }

    public Object getValue() {
      return value;
    }

    public String getType() {
      return type;
    }

    @Override
    public String toString() {
      return "ExportablePreference [key=" + key + ", value=" + value
          + ", type=" + type + "]";
    }
  }


}
