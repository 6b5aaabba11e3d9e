/*
 * Keeps rolling, timestamped backups of three exported files (sittings, preferences, profiles) in
 * a directory on external storage, and restores data from a chosen backup. Before exporting,
 * backup moves the current exported file into the backups directory under a 17-digit timestamp
 * prefix and trims the older copies to seven per type. It then runs each exporter, either
 * synchronously or through its asynchronous method. getAvailableBackups lists the current export
 * plus the archived copies, newest first, as label/path pairs whose paths restore accepts. When
 * the directory is first created, any existing exports are moved into it with a ".bak" suffix.
 */
package com.quadelio.meditation.service;

import android.content.Context;
import android.os.Environment;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.ProfileLoader;
import com.quadelio.meditation.StaticUtils;
import com.quadelio.meditation.db.DatabaseAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BackupService
    {
    /**
     * Directory name under the root of external storage.
     */
    public static final String BACKUPS_DIRECTORY = "meditation-helper-backups";

    /**
     * The limit applies separately to each backup type.
     */
    public static final int NUM_BACKUPS_TO_KEEP = 7;

    /**
     * Produces exactly 17 digits, so name order matches time order and the filter's \d{17} pattern
     * matches.
     */
    public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyyMMddHHmmssSSS");

    public static enum BackupType
	{
	SITTINGS, PREFERENCES, PROFILES
	}

    /**
     * Backs up all three types synchronously.
     */
    public void backup(Context context)
	{
	backup(context, true);
	}

    public void backup(Context context, boolean synchronous)
	{
	backup(context, synchronous, EnumSet.allOf(BackupType.class));
	}

    public void backup(Context context, boolean synchronous, EnumSet<BackupType> types)
	{
	// On first creation, the directory gets existing exports moved in as ".bak" files. In that
	// case rollFiles then finds nothing to move for those types.
	File backupsDir = initializeDirectory();

	// Rolling happens before exporting. The previous export becomes an archive, and the new export
	// is written to the original location.
	rollFiles(backupsDir, new DateTime(), types);

	if(synchronous)
	    {
	    if(types.contains(BackupType.SITTINGS))
	        {
		new SittingsExporter(SittingsExporter.EXPORTED_SITTINGS_FILE, context).doExportSynchronously(context);
	        }
    	    if(types.contains(BackupType.PREFERENCES))
    	        {
    		new SharedPreferenceExporter(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, context).doExportSynchronously();
    	        }
    	    if(types.contains(BackupType.PROFILES))
    	        {
    		new ProfileLoader(ProfileLoader.EXPORTED_PROFILES_FILE, DatabaseAdapter.getInstance(context).getProfilesDao()).backupProfilesSynchronously(context);
    	        }
	    }
	else
	    {
	    if(types.contains(BackupType.SITTINGS))
	        {
		new SittingsExporter(SittingsExporter.EXPORTED_SITTINGS_FILE, context).doExport(context);
	        }
	    if(types.contains(BackupType.PREFERENCES))
	        {
		new SharedPreferenceExporter(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, context).doExport();
	        }
	    if(types.contains(BackupType.PROFILES))
	        {
		new ProfileLoader(ProfileLoader.EXPORTED_PROFILES_FILE, DatabaseAdapter.getInstance(context).getProfilesDao()).backupProfiles(context);
	        }
	    }
	}

    /**
     * The time is passed in rather than read here, so every type in one call shares the same
     * prefix. This produces names such as <17 digits>-<exported file name>.
     */
    void rollFiles(File backupsDir, DateTime now, EnumSet<BackupType> types)
	{
	String datePrefix = TIME_FORMAT.print(now);
	if(types.contains(BackupType.SITTINGS))
	    {
	    copyOriginalIfExists(SittingsExporter.EXPORTED_SITTINGS_FILE, backupsDir, datePrefix + "-" + SittingsExporter.EXPORTED_SITTINGS_FILE);
	    trimFiles(SittingsExporter.EXPORTED_SITTINGS_FILE, backupsDir);
	    }
	if(types.contains(BackupType.PREFERENCES))
	    {
	    copyOriginalIfExists(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, backupsDir, datePrefix + "-" + SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE);
	    trimFiles(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, backupsDir);
	    }
	if(types.contains(BackupType.PROFILES))
	    {
	    copyOriginalIfExists(ProfileLoader.EXPORTED_PROFILES_FILE, backupsDir, datePrefix + "-" + ProfileLoader.EXPORTED_PROFILES_FILE);
	    trimFiles(ProfileLoader.EXPORTED_PROFILES_FILE, backupsDir);
	    }
	}

    /**
     * Lists the timestamped copies for this base name. If there are more than seven, it sorts them
     * newest first and deletes from index 7 onward. For example, nine files means the two oldest
     * are deleted. Delete results are not checked.
     */
    private void trimFiles(final String baseFile, File backupsDir)
	{
	FilenameFilter filter = createFilenameFilter(baseFile);

	File[] filesToTrim = backupsDir.listFiles(filter);
	if(filesToTrim.length > NUM_BACKUPS_TO_KEEP)
	    {
	    sortFilesDesc(filesToTrim);
	    for(int i = NUM_BACKUPS_TO_KEEP; i < filesToTrim.length; ++i)
	        {
		filesToTrim[i].delete();
	        }
	    }

	}

    /**
     * Sorting names in descending order puts the newest first, because every matching name starts
     * with a fixed-width timestamp.
     */
    private void sortFilesDesc(File[] filesToTrim)
	{
	Arrays.sort(filesToTrim, new Comparator<File>()
	    {
	    public int compare(File object1, File object2)
		{
		return object2.getName().compareTo(object1.getName());
		}
	    });
	}

    private FilenameFilter createFilenameFilter(final String baseFile)
	{
	FilenameFilter filter = new FilenameFilter()
	    {
	    public boolean accept(File dir, String filename)
		{
		// ".bak" copies and the current export do not match, so they are never trimmed or listed
		// as archives.
		return filename.matches("\\d{17}-" + baseFile);
		}
	    };
	return filter;
	}

    private File initializeDirectory()
	{
	File backupsDir = getBackupsDirectory();
	if(!backupsDir.exists())
	    {
	    createBackupsDirectory(backupsDir);
	    }
	return backupsDir;
	}

    public static File getBackupsDirectory()
	{
	File backupsDir = getRelativeFile(BACKUPS_DIRECTORY);
	return backupsDir;
	}

    private static File getRelativeFile(String filename)
	{
	return new File(Environment.getExternalStorageDirectory(), filename);
	}

    /**
     * The ".bak" names lack a timestamp prefix, so the filter excludes them and they are kept
     * indefinitely.
     */
    private void createBackupsDirectory(File backupsDir)
	{
	backupsDir.mkdir();

	copyOriginalIfExists(SittingsExporter.EXPORTED_SITTINGS_FILE, backupsDir, SittingsExporter.EXPORTED_SITTINGS_FILE + ".bak");
	copyOriginalIfExists(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE, backupsDir, SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE + ".bak");
	copyOriginalIfExists(ProfileLoader.EXPORTED_PROFILES_FILE, backupsDir, ProfileLoader.EXPORTED_PROFILES_FILE + ".bak");
	}

    /**
     * The file is renamed rather than copied, so the original export is gone afterwards.
     */
    private void copyOriginalIfExists(String exportedFileName, File backupsDir, String newName)
	{
	File exportedFile = getRelativeFile(exportedFileName);

	if(exportedFile.exists())
	    {
	    moveFile(exportedFile, new File(backupsDir, newName));
	    }
	}

    private void moveFile(File original, File backupFile)
	{
	if(!original.renameTo(backupFile))
	    {
	    // A failed move is only logged, and the backup goes on.
	    Log.v("Failed to move file " + original.getAbsolutePath() + " to " + backupFile.getAbsolutePath());
	    }
	}

    /**
     * Returns false if the file does not exist. In synchronous mode it returns the importer's
     * isSuccessful result. In asynchronous mode it returns true once the import has been started,
     * which says nothing about the outcome.
     */
    public boolean restore(Context context, String pathToBackup, BackupType type, boolean synchronous)
	{
	boolean success = false;

	File backupFile = new File(pathToBackup);
	if(!backupFile.exists())
	    {
	    success = false;
	    }
	else
	    {
	    if(synchronous)
	        {
		switch(type)
		    {
		    case SITTINGS: success = new SittingsExporter(pathToBackup, context).doImportSynchronously().isSuccessful();
			break;
		    case PREFERENCES: success = new SharedPreferenceExporter(pathToBackup, context).doImportSynchronously().isSuccessful();
			break;
		    case PROFILES: success = new ProfileLoader(pathToBackup, DatabaseAdapter.getInstance(context).getProfilesDao()).restoreProfilesSynchronously(context).isSuccessful();
			break;
		    }
	        }
	    else
	        {
		success = true;
		switch(type)
		    {
		    case SITTINGS: new SittingsExporter(pathToBackup, context).doImport();
			break;
		    case PREFERENCES: new SharedPreferenceExporter(pathToBackup, context).doImport();
			break;
		    case PROFILES: new ProfileLoader(pathToBackup, DatabaseAdapter.getInstance(context).getProfilesDao()).restoreProfiles(context);
			break;
		    }
	        }
	    }

	return success;
	}

    /**
     * Imports synchronously, so the result reflects the import's success.
     */
    public boolean restore(Context context, String pathToBackup, BackupType type)
	{
	return restore(context, pathToBackup, type, true);
	}

    /**
     * Each row is {label, absolute path}. With the current export present and two archives, the
     * rows are: "Latest" for the current file, then the newer archive, then the older one.
     */
    public String[][] getAvailableBackups(Context context, BackupType type)
	{
	File backupsDir = initializeDirectory();

	File[] archived;
	File currentFile;
	FilenameFilter filter;
	switch(type)
	    {
	    case SITTINGS: currentFile = getRelativeFile(SittingsExporter.EXPORTED_SITTINGS_FILE);
		filter = createFilenameFilter(SittingsExporter.EXPORTED_SITTINGS_FILE);
		break;
	    case PREFERENCES: currentFile = getRelativeFile(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE);
		filter = createFilenameFilter(SharedPreferenceExporter.EXPORTED_PREFERENCES_FILE);
		break;
	    case PROFILES: currentFile = getRelativeFile(ProfileLoader.EXPORTED_PROFILES_FILE);
		filter = createFilenameFilter(ProfileLoader.EXPORTED_PROFILES_FILE);
		break;
	    // None of the three constants reaches this line, but it is needed so that currentFile and
	    // filter are definitely assigned.
	    default: throw new IllegalArgumentException("Unrecognized type: " + type);
	    }
	archived = backupsDir.listFiles(filter);
	sortFilesDesc(archived);
	if(currentFile.exists())
	    {
	    // Puts the current export at index 0, ahead of the archives.
	    File[] all = new File[archived.length + 1];
	    System.arraycopy(archived, 0, all, 1, archived.length);
	    all[0] = currentFile;
	    archived = all;
	    }

	String[][] available = new String[archived.length][];
	for(int i = 0; i < available.length; ++i)
	    {
	    available[i] = new String[] { formatLabel(archived[i], i), archived[i].getAbsolutePath() };
	    }

	return available;
	}

    private String formatLabel(File file, int i)
	{
	String label;
	if(i == 0)
	    {
	    // Index 0 is labelled "Latest" even when the current export is absent and index 0 is the
	    // newest archive.
	    label = "Latest";
	    }
	else
	    {
	    // Takes the timestamp before the first '-', parses it with TIME_FORMAT, and reformats it
	    // for display with StaticUtils.TIME_FORMAT.
	    String datePart = file.getName().split("-")[0];
	    DateTime date = TIME_FORMAT.parseDateTime(datePart);
	    label = StaticUtils.TIME_FORMAT.print(date);
	    }
	return label;
	}
    }
