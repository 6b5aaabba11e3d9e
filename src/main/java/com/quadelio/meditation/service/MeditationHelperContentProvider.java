/*
 * Read-only ContentProvider that serves the app's preferences, profiles and sittings as cursors.
 * query maps the URI path through a UriMatcher to one of three loaders. Each loader turns its
 * items into their exportable strings in a single-column MatrixCursor, the same strings the
 * import/export files hold. getType uses the same matching, and insert, update and delete always
 * throw.
 */
package com.quadelio.meditation.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.quadelio.meditation.db.DatabaseAdapter;

import java.util.Arrays;

/**A ContentProvider implementation which exposes the app's data to external clients*/
public class MeditationHelperContentProvider extends ContentProvider {
  /**
   * Each MIME type below is this root with the table name appended as is.
   */
  private static final String MIME_TYPE_ROOT = "vnd.android.cursor.dir/vnd.com.pelretor.meditation";
  public static final String PREFERENCES_MIME = MIME_TYPE_ROOT + "preferences";
  public static final String PROFILES_MIME = MIME_TYPE_ROOT + "profiles";
  public static final String SITTINGS_MIME = MIME_TYPE_ROOT + "sittings";

  public static final String AUTHORITY = "com.pelretor.meditation.provider";
  private static final String PACKAGE = "com.pelretor.meditation";

  private static final String PREFERENCES_TABLE = "preferences";
  private static final String PROFILES_TABLE = "profiles";
  private static final String SITTINGS_TABLE = "sittings";

  /**
   * These only need to differ from each other and from UriMatcher.NO_MATCH.
   */
  private static final int PREFERENCES_CODE = 25;
  private static final int PROFILES_CODE = 23;
  private static final int SITTINGS_CODE = 24;

  private static final UriMatcher URI_MATCHER;
  static {
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    URI_MATCHER.addURI(AUTHORITY, PREFERENCES_TABLE, PREFERENCES_CODE);
    URI_MATCHER.addURI(AUTHORITY, PROFILES_TABLE, PROFILES_CODE);
    URI_MATCHER.addURI(AUTHORITY, SITTINGS_TABLE, SITTINGS_CODE);
  }

  private DatabaseAdapter dbAdapter;
  private SharedPreferenceExporter sharedPreferencesExporter;

  @Override
  public boolean onCreate() {
    // Both data sources are created once here and reused by every query.
    dbAdapter = DatabaseAdapter.getInstance(getContext());
    sharedPreferencesExporter = new SharedPreferenceExporter(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, getContext());
    return true;
  }

  /**
   * Projection, selection, arguments and sort order are ignored; an unmatched URI falls through
   * the switch and returns null.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    Cursor response = null;
    switch(URI_MATCHER.match(uri)) {
      case PREFERENCES_CODE:
        response = getPreferences();
        break;
      case PROFILES_CODE:
        response = getProfiles();
        break;
      case SITTINGS_CODE:
        response = getSittings();
        break;
    }
    return response;
  }

  @Override
  public String getType(Uri uri) {
    String response = null;
    switch(URI_MATCHER.match(uri)) {
    case PREFERENCES_CODE:
      response = PREFERENCES_MIME;
      break;
    case PROFILES_CODE:
      response = PROFILES_MIME;
      break;
    case SITTINGS_CODE:
      response = SITTINGS_MIME;
      break;
    }
    return response;
  }

  private Cursor getPreferences() {
    return convertToCursor(sharedPreferencesExporter.getExportablePreferences());
  }

  private Cursor getSittings() {
    // The sittings DAO returns an array here, so it is wrapped as a list to fit convertToCursor's
    // Iterable parameter.
    return convertToCursor(Arrays.asList(dbAdapter.getSittingsDao().getAllEntriesAsSittings(this.getContext())));
  }

  private Cursor getProfiles() {
    return convertToCursor(dbAdapter.getProfilesDao().getAllProfiles());
  }

  /**
   * Each item becomes one row under the single column "exportable"; an empty iterable gives a
   * cursor with no rows.
   */
  private Cursor convertToCursor(Iterable<? extends ImportExportable<?>> exportable) {
    MatrixCursor exported = new MatrixCursor(new String[]{"exportable"});
    for (ImportExportable<?> importExportable : exportable) {
      exported.addRow(new String[] {importExportable.toExportableString()});
    }
    return exported;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    //not supported: only read
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    //not supported: only read
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    // Like delete and insert, update is rejected because the provider allows no writes.
    throw new UnsupportedOperationException();
  }

}
