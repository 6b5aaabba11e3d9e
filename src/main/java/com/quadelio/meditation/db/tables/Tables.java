package com.quadelio.meditation.db.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds list of all tables in the database
 */
public class Tables {

	/**
	 * Shared, mutable list in the order sittings then profiles; callers should not modify it.
	 */
	private static final List<DatabaseTable> TABLES = new ArrayList<DatabaseTable>() {
	{
		add(new SittingsTable());
		add(new ProfilesTable());
	}};
	
	public static List<DatabaseTable> getAll() {
		return TABLES;
	}

}
