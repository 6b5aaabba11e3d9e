package freeedition;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the free edition's content provider, which belongs to another app that can't be had
 * here. It serves content://AUTHORITY/profiles, /sittings and /preferences from the export files
 * (meditation-profiles.txt and so on) in the folder it is given: one "exportable" column, one row a
 * line. Register it under AUTHORITY, as installing the other app would.
 */
public class FreeEditionProvider extends ContentProvider {

    public static final String AUTHORITY = "com.quadelio.com.quadelio.meditation.provider";

    private final File folder;

    public FreeEditionProvider(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(folder, "meditation-" + uri.getLastPathSegment() + ".txt");
        if (!file.exists()) {
            return null;
        }
        MatrixCursor rows = new MatrixCursor(new String[] { "exportable" });
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                rows.addRow(new String[] { line });
            }
        } catch (IOException e) {
            return null;
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
