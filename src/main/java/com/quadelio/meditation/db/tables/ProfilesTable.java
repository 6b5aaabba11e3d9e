/*
 * Defines the profiles table and migrates its rows across schema versions. create issues the
 * CREATE TABLE statement. upgrade picks one action from the new and old version numbers. For
 * versions before 8, it rewrites each row's stored sitting-time interval so that its repeat count
 * matches the finishing-bell preference. Intervals are stored as text in the colon-separated form
 * produced by Interval.prepare and read back by the Interval string constructor.
 */
package com.quadelio.meditation.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.pelretor.meditation.R;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.model.Interval;

public class ProfilesTable implements DatabaseTable {

	public static final String TABLE_NAME = "profiles";
	public static final String KEY_NAME = "name";
	public static final String KEY_PREPARATION_TIME = "preparationTime";
	public static final String KEY_SITTING_TIME = "sittingTime";
	public static final String KEY_INTERVAL_BELLS = "intervalBells";
	
	/**
	 * Every interval column is text holding a serialized Interval, not a number of seconds.
	 */
	private static final String CREATE_TABLE_SQL = 
		"create table " +
		TABLE_NAME +
		" (" +
        KEY_ID + " integer primary key autoincrement, " +
        KEY_NAME + " text not null, " +
        KEY_PREPARATION_TIME + " text not null, " +
        KEY_SITTING_TIME + " text not null, " +
        KEY_INTERVAL_BELLS + " text not null" +
        ");";

	@Override
	public void create(SQLiteDatabase db) {
		Log.v("Creating profiles table");
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void upgrade(Context ctx, SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// The branches are exclusive: an upgrade to version 5 only creates the table, even when
		// oldVersion is below 8, so the bell rewrite does not run in that call.
		if (newVersion == 5) {
			create(db);
		}
		else if (newVersion == 8 || oldVersion < 8) {
			Log.verbose("Updating the end interval according to previously set user preference...");
			// now update all the profiles so that they have the correct end bell
			updateEndBellBasedOnPreference(ctx, db);
		}
		else {
			Log.v("No upgrade required for version: " + newVersion);
		}
	}

	// Replace the end interval bells based on previous preference settings
	private void updateEndBellBasedOnPreference(Context ctx, SQLiteDatabase db) {
		// Only the id and sitting-time columns are read, in ascending id order; the cursor is
		// closed after the loop.
		Cursor profileCursor = db.query(TABLE_NAME, new String[] { KEY_ID, KEY_SITTING_TIME }, null, null, null, null, KEY_ID + " asc");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Resources resources = ctx.getResources();
		// The preference is stored as a string and parsed to an int, defaulting to 1 when unset; a
		// stored value of 5 becomes 3 after the cap below.
		int numFinishingBells = Integer.parseInt(prefs.getString(resources.getString(R.string.KEY_NUMBER_OF_FINISHING_BELLS), "1"));
		if (numFinishingBells > 3) {
			numFinishingBells = 3;
		}
		
		while (profileCursor.moveToNext()) {
			String id = profileCursor.getString(0);
			String persistedEndInterval = profileCursor.getString(1);
			Log.verbose("Ready to check id " + id + " [" + persistedEndInterval + "]");
			
			// Round-trips the stored string: parse it, replace only the repeat count, then
			// serialize it again, so length, unit, bell and type keep their stored values.
			Interval endInterval = new Interval(persistedEndInterval);
			endInterval.setNumTimes(numFinishingBells);
			persistedEndInterval = endInterval.prepare();
			Log.verbose("Ready to persist new Interval: " + persistedEndInterval);
			ContentValues vals = new ContentValues();
			vals.put(KEY_SITTING_TIME, persistedEndInterval);
			// The row is matched by its own id, so each update is expected to touch one row.
			int updatedRows = db.update(TABLE_NAME, vals, KEY_ID + "=" + id, null);
			Log.verbose("Updated " + updatedRows + " rows");
		}

		profileCursor.close();
	}

}
