/*
 * Contract for a database table: create builds its schema and upgrade migrates it between
 * versions, with KEY_ID as the shared primary key column name.
 */
package com.quadelio.meditation.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Represents a table in the database
 */
public interface DatabaseTable {

	public static final String KEY_ID = "_id";
	
	public void create(SQLiteDatabase db);
	public void upgrade(Context ctx, SQLiteDatabase db, int oldVersion, int newVersion);
	
}
