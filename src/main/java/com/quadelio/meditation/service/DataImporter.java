/*
 * Imports sittings, profiles and preferences from another app's content provider. The instance
 * comes from a Singleton and holds one ImportExportService per data type. Each import method pairs
 * that service with a local exporter or loader and a ContentResolverLoader for the matching
 * provider URI. promptForImport lets the user choose which types to import, and the Sync variants
 * differ only in calling doSynchronousImport. isDataAvailable reports whether the provider answers
 * a query.
 */
package com.quadelio.meditation.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import com.quadelio.meditation.ProfileLoader;
import com.quadelio.meditation.Singleton;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.Sitting;

import java.io.IOException;

public class DataImporter
    {
    private static final String OTHER_APP_AUTHORITY = "com.quadelio.com.quadelio.meditation.provider";

    private static final Singleton<DataImporter> SINGLETON = new Singleton<DataImporter>()
	{
	protected DataImporter createInstance(Context context)
	    {
	    return new DataImporter(context);
	    }
	};

    public static final Uri SITTINGS_URI = new Uri.Builder().scheme("content").authority(OTHER_APP_AUTHORITY).path("sittings").build();
    public static final Uri PROFILES_URI = new Uri.Builder().scheme("content").authority(OTHER_APP_AUTHORITY).path("profiles").build();
    public static final Uri PREFERENCES_URI = new Uri.Builder().scheme("content").authority(OTHER_APP_AUTHORITY).path("preferences").build();

    /**
     * The context passed to the constructor. It supplies the content resolver and the profiles
     * DAO.
     */
    private Context context;
    private ImportExportService<Profile> profileImportExportService;
    private ImportExportService<SharedPreferenceExporter.ExportablePreference> preferenceImportExportService;
    private ImportExportService<Sitting> sittingsImportExportService;

    public static final DataImporter getInstance(Context context)
	{
	return SINGLETON.getInstance(context);
	}

    private DataImporter(Context context)
	{
	this.context = context;
	// Each service receives the exported file name, a label, and an empty instance of its item
	// type.
	profileImportExportService = new ImportExportService<Profile>(ProfileLoader.EXPORTED_PROFILES_FILE, "profiles", new Profile());
	preferenceImportExportService = new ImportExportService<SharedPreferenceExporter.ExportablePreference>(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, "preferences", new SharedPreferenceExporter.ExportablePreference());
	sittingsImportExportService = new ImportExportService<Sitting>(SittingsExporter.EXPORTED_SITTINGS_FILE, "sittings", new Sitting());
	}

    public void promptForImport(final Activity parent)
	{
	// The order of these items must match switch cases 0 to 3 below.
	final CharSequence[] items = { "Sittings, Profiles and Preferences", "Sittings Only", "Profiles Only", "Preferences Only" };

	AlertDialog.Builder builder = new AlertDialog.Builder(parent);
	builder.setTitle("What to Import?");
	builder.setItems(items, new DialogInterface.OnClickListener()
	    {
	    public void onClick(DialogInterface dialog, int item)
		{
		switch(item)
		    {
		    case 0: importAll(parent);
			break;
		    case 1: importSittings(parent);
			break;
		    case 2: importProfiles(parent);
			break;
		    case 3: importPreferences(parent);
			break;
		    }
		}
	    });
	AlertDialog alert = builder.create();
	alert.show();
	}

    /**
     * Runs the imports in order: sittings, profiles, then preferences.
     */
    public void importAll(Activity parent)
	{
	importSittings(parent);
	importProfiles(parent);
	importPreferences(parent);
	}

    public void importAllSync(Activity parent)
	{
	importSittingsSync(parent);
	importProfilesSync(parent);
	importPreferencesSync(parent);
	}

    public void importSittings(Activity parent)
	{
	// Each call builds a new loader, so the provider is queried again at this point.
	sittingsImportExportService.doImport(parent, new SittingsExporter(SittingsExporter.EXPORTED_SITTINGS_FILE, parent), new ContentResolverLoader(SITTINGS_URI));
	}

    public void importProfiles(Activity parent)
	{
	// The DAO comes from the stored context, not from parent.
	profileImportExportService.doImport(parent, new ProfileLoader(ProfileLoader.EXPORTED_PROFILES_FILE,
		DatabaseAdapter.getInstance(context).getProfilesDao()), new ContentResolverLoader(PROFILES_URI));
	}

    public void importPreferences(Activity parent)
	{
	preferenceImportExportService.doImport(parent, new SharedPreferenceExporter(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, parent),
		new ContentResolverLoader(PREFERENCES_URI));
	}

    public void importSittingsSync(Activity parent)
	{
	sittingsImportExportService.doSynchronousImport(parent, new SittingsExporter(SittingsExporter.EXPORTED_SITTINGS_FILE, parent), new ContentResolverLoader(
		SITTINGS_URI));
	}

    public void importProfilesSync(Activity parent)
	{
	profileImportExportService.doSynchronousImport(parent, new ProfileLoader(ProfileLoader.EXPORTED_PROFILES_FILE,
		DatabaseAdapter.getInstance(context).getProfilesDao()), new ContentResolverLoader(PROFILES_URI));
	}

    public void importPreferencesSync(Activity parent)
	{
	preferenceImportExportService.doSynchronousImport(parent, new SharedPreferenceExporter(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, parent),
		new ContentResolverLoader(PREFERENCES_URI));
	}

    public boolean isDataAvailable()
	{
	boolean exists = false;

	// Setting the system property testMode to "yes" skips the query, and the method returns false.
	if(!"yes".equals(System.getProperty("testMode", "no")))
	    {
	    ContentResolver contentResolver = context.getContentResolver();
	    // Any non-null cursor counts, even one with no rows.
	    Cursor query = contentResolver.query(PROFILES_URI, null, null, null, null);
	    if(query != null)
	        {
	        exists = true;
	        query.close();
	        }
	    }

	return exists;
	}

    /**
     * Queries the URI once, on construction. loadNext returns column 0 of each row in turn and
     * then returns null. At the end of the rows it closes and drops the cursor, so later calls
     * return null. A null cursor from the query gives null immediately.
     */
    private class ContentResolverLoader implements ImportExportService.DataLoader
	{
	private Cursor cursor;

	private ContentResolverLoader(Uri uri)
	    {
	    ContentResolver contentResolver = context.getContentResolver();
	    cursor = contentResolver.query(uri, null, null, null, null);
	    }

	public String loadNext() throws IOException
	    {
	    String next = null;
	    if(cursor != null)
	        {
	        if(cursor.moveToNext())
	            {
	            // Only the first column of each row is read.
	            next = cursor.getString(0);
	            }
	        else
	    	{
	    	cursor.close();
	    	cursor = null;
	    	}
	        }
	    return next;
	    }
	}
    }
