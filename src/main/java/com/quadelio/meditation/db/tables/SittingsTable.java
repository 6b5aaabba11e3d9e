/*
 * Defines the sittings table and its schema migration. create builds the table. When moving to
 * version 9, or from any version below 9, upgrade permanently removes the rows whose deleted flag
 * is 1.
 */
package com.quadelio.meditation.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;

public class SittingsTable implements DatabaseTable {

	public static final String SITTINGS_TABLE = "sittings";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";
	public static final String KEY_CONFIGURED_LENGTH = "configured_length";
	public static final String KEY_ACTUAL_LENGTH = "actual_length";
	public static final String KEY_DELETED = "deleted";
	
	/**
	 * Start and end times are text, with the end time the only nullable column; deleted is an
	 * integer flag where 1 marks a soft-deleted row that the version 9 upgrade removes.
	 */
	private static final String CREATE_SITTINGS_TABLE = 
		"create table " +
		SITTINGS_TABLE +
		" (" +
        KEY_ID + " integer primary key autoincrement, " +
        KEY_START_TIME + " text not null, " +
        KEY_END_TIME + " text null, " +
        KEY_CONFIGURED_LENGTH + " integer not null, " +
        KEY_ACTUAL_LENGTH + " integer not null, " +
        KEY_DELETED + " integer not null" +
        ");";
	
	@Override
	public void create(SQLiteDatabase db) {
		db.execSQL(CREATE_SITTINGS_TABLE);
	}

	@Override
	public void upgrade(Context ctx, SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (newVersion == 9 || oldVersion < 9) {
			Log.v("Getting rid of soft deleted sittings");
			db.execSQL("delete from " + SITTINGS_TABLE + " where " + KEY_DELETED + " = 1");
		}
		else {
			Log.v("No upgrade required for version: " + newVersion);
		} 

	}

}
