/*
 * Builds the app's SQLite schema by letting each table from Tables.getAll() create itself in the
 * new database. On a version change, it passes each table the context and both version numbers so
 * the table can migrate itself. SQLiteOpenHelper decides which of the two callbacks runs.
 */
package com.quadelio.meditation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelio.meditation.db.tables.DatabaseTable;
import com.quadelio.meditation.db.tables.Tables;

/**
 * Creates and upgrades every table listed in Tables.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Kept only to be handed to every table's upgrade, which receives more than the database.
	 */
	private final Context context;

	public DbHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are created in the order Tables.getAll() returns them.
		for (DatabaseTable table : Tables.getAll()) {
			table.create(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (DatabaseTable table : Tables.getAll()) {
			table.upgrade(context, db, oldVersion, newVersion);
		}
	}
}
