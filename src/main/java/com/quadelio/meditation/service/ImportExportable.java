package com.quadelio.meditation.service;

/**
 * An object that can be written as one line of an export and read back from it.
 */
public interface ImportExportable<T> {

	/**
	 * Returns a new object parsed from the line, or null when the line is malformed.
	 */
	T fromExportableString(String exported);

	String toExportableString();
}
