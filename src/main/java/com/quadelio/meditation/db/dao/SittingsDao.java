/*
 * Records meditation sittings in the sittings table and computes totals from them. Each public
 * method wraps its SQL in a DaoSupport read or write task, so a reference-counted connection is
 * opened before the SQL runs and closed after it. Every read counts only rows with deleted = 0 and
 * a positive actual_length. Day-based statistics shift start_time by a minute offset from
 * StaticUtils before taking the SQLite date, which moves the day boundary by that offset. Full
 * timestamps are written and read through StaticUtils.TIME_FORMAT, and day keys are parsed with
 * DAY_FORMAT.
 */
package com.quadelio.meditation.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.StaticUtils;
import com.quadelio.meditation.Stopwatch;
import com.quadelio.meditation.db.DbHelper;
import com.quadelio.meditation.db.dao.DaoSupport.DbReadTask;
import com.quadelio.meditation.db.dao.DaoSupport.DbWriteTask;
import com.quadelio.meditation.model.SequenceData;
import com.quadelio.meditation.model.Sitting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class SittingsDao {

    private final DaoSupport daoSupport;

    public SittingsDao(final DbHelper dbHelper) {
        daoSupport = new DaoSupport(dbHelper);
    }


    public long insertEntry(final Sitting sitting) {

        // Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
        return daoSupport.withWriteAccess(new DbWriteTask<Long>() {
            @Override
            public Long doWrite(SQLiteDatabase db) {
                final ContentValues sittingValues = createValuesForSitting(sitting);
                return db.insert("sittings", null, sittingValues);
            }
        });
    }

    public void insertEntries(final Collection<Sitting> sittings) {
        daoSupport.withWriteAccess(new DbWriteTask<Void>() {
            @Override
            public Void doWrite(SQLiteDatabase db) {

                // All inserts share one transaction, so the batch commits once. An exception from
                // any insert skips setTransactionSuccessful, and endTransaction then rolls back
                // the whole batch.
                db.beginTransaction();
                try {
                    for (Sitting sitting : sittings) {
                        final ContentValues sittingValues = createValuesForSitting(sitting);
                        db.insert("sittings", null, sittingValues);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }
        });
    }

    public long getTotalMeditationTime() {

        return daoSupport.withReadAccess(new DbReadTask<Long>() {
            @Override
            public Long doRead(final SQLiteDatabase db) {

                // Sums actual_length over every non-deleted sitting with a positive length.
                // Without a group by, the aggregate yields a single row.
                final Cursor cursor = db.rawQuery(
                        "select sum(actual_length) from sittings where deleted = 0 " +
                                "and actual_length > 0 ", null);

                long totalTime;
                if (cursor.moveToFirst()) {
                    totalTime = cursor.getLong(0);
                } else {
                    totalTime = 0;
                }

                cursor.close();
                return totalTime;
            }
        });
    }

    public long getTodaysMeditationTime(final Context context) {

        // The offset is computed on the calling thread before the read task runs, and is then
        // captured in the query strings.
        final int offsetInMinutes = StaticUtils.calculateStatsOffsetInMinutes(context);

        return daoSupport.withReadAccess(new DbReadTask<Long>() {
            @Override
            public Long doRead(final SQLiteDatabase db) {

                // Both sides are shifted by the same offset before taking the date, so a sitting
                // counts toward today only if its shifted date equals the shifted current date.
                // For example, with an offset of -120, a sitting started at 01:30 becomes 23:30 of
                // the previous day and counts for that day.
                final String nowDateTime = "date('now', \"" + offsetInMinutes + " minutes\") ";
                final String startTimeDateColumn = "date(start_time, \"" + offsetInMinutes +
                        " minutes\")";

                Log.verbose(startTimeDateColumn);
                final Cursor cursor = db.rawQuery(
                        "select " + startTimeDateColumn + ", sum(actual_length) from sittings " +
                                "where deleted = 0 and actual_length > 0 and " +
                                startTimeDateColumn + " = " + nowDateTime +
                                "group by " + startTimeDateColumn, null);

                long totalTime;
                // Grouping on the single matching day gives at most one row, and no sittings today
                // give none, so the total is 0. Column 0 holds the day and column 1 the sum.
                if (cursor.moveToFirst()) {
                    totalTime = cursor.getLong(1);
                } else {
                    totalTime = 0;
                }

                cursor.close();
                return totalTime;
            }
        });
    }

    public ContentValues createValuesForSitting(final Sitting sitting) {

        final ContentValues sittingValues = new ContentValues();
        sittingValues.put("start_time", convertDateToString(sitting.getStartDate()));
        sittingValues.put("end_time", convertDateToString(sitting.getEndDate()));
        sittingValues.put("configured_length", sitting.getConfiguredLength());
        sittingValues.put("actual_length", sitting.getActualLength());
        // deleted is always written as 0, so updateEntry also marks its row as not deleted.
        sittingValues.put("deleted", 0);
        return sittingValues;
    }

    public boolean removeEntry(final long rowIndex) {

        Log.verbose("Doing hard delete of row: " + rowIndex);

        return daoSupport.withWriteAccess(new DbWriteTask<Boolean>() {
            @Override
            public Boolean doWrite(SQLiteDatabase db) {
                // True only when exactly one row was removed; an unknown id deletes nothing and
                // returns false.
                return db.delete("sittings", "_id = " + rowIndex, null) == 1;
            }
        });
    }

    public boolean removeAllEntries() {

        Log.verbose("Doing hard delete of all rows");
        return daoSupport.withWriteAccess(new DbWriteTask<Boolean>() {
            @Override
            public Boolean doWrite(SQLiteDatabase db) {
                // False when the table was already empty.
                return db.delete("sittings", null, null) > 0;
            }
        });
    }

    public Sitting[] getAllEntriesAsSittings(final Context context) {

        final Stopwatch stopwatch = Stopwatch.newInstance("GET_ALL_ENTRIES", 1).start();
        final int offsetInMinutes = StaticUtils.calculateStatsOffsetInMinutes(context);

        stopwatch.lap("Calculated offset in:");

        return daoSupport.withReadAccess(new DbReadTask<Sitting[]>() {
            @Override
            public Sitting[] doRead(final SQLiteDatabase db) {

                stopwatch.lap("Call to doRead in:");

                // chain_lengths holds one row per shifted day with that day's total length. The
                // join below attaches this total to each sitting of the day. Both queries use the
                // same filter and the same shifted date, so every selected sitting finds its day.
                final String startTimeDateColumn =
                        "date(start_time, \"" + offsetInMinutes + " minutes\")";
                db.execSQL("create temp table chain_lengths as select " +
                        startTimeDateColumn + " as chain_day2, sum(actual_length) as chain_length from sittings " +
                        "where deleted = 0 and actual_length > 0 group by chain_day2");

                stopwatch.lap("Created temp table chain_lengths in:");

                // Newest sittings come first. The column order here is what the indexes 0 to 6
                // below rely on.
                final Cursor cursor = db.rawQuery(
                        "select _id,start_time,end_time,configured_length,actual_length, " +
                                startTimeDateColumn + " as chain_day1, chain_length from sittings " +
                                "inner join chain_lengths on chain_day1 = chain_day2 " +
                                "where deleted = 0 and actual_length > 0 order by start_time desc", null);

                stopwatch.lap("Constructed query in:");

                final List<Sitting> allSittings = new ArrayList<Sitting>(cursor.getCount());
                // When no rows match, the do-while is skipped and an empty array is returned.
                if (cursor.moveToFirst()) {
                    stopwatch.lap("Executed query in:");

                    do {
                        final Sitting sitting = new Sitting();
                        sitting.setId(cursor.getLong(0));
                        sitting.setStartDate(convertStringToDateTime(cursor.getString(1),
                                StaticUtils.TIME_FORMAT));
                        sitting.setEndDate(convertStringToDateTime(cursor.getString(2),
                                StaticUtils.TIME_FORMAT));
                        sitting.setConfiguredLength(cursor.getLong(3));
                        sitting.setActualLength(cursor.getLong(4));
                        sitting.setChainDate(convertStringToDateOnly(cursor.getString(5), StaticUtils.DAY_FORMAT));
                        sitting.setChainDayLength(cursor.getLong(6));

                        allSittings.add(sitting);

                    } while (cursor.moveToNext());

                }

                stopwatch.lap("Created List of " + allSittings.size() + " Sittings in:");

                cursor.close();

                Sitting[] sittings = allSittings.toArray(new Sitting[0]);

                stopwatch.lap("Converted Sittings toArray in:");

                return sittings;
            }
        });

    }

    public boolean updateEntry(final long rowIndex, final Sitting sitting) {

        return daoSupport.withWriteAccess(new DbWriteTask<Boolean>() {
            @Override
            public Boolean doWrite(SQLiteDatabase db) {

                final ContentValues sittingValues = createValuesForSitting(sitting);
                Log.verbose("Updating row " + rowIndex + " to new values: " + sittingValues);
                // True when at least one row matched rowIndex.
                return (db.update("sittings", sittingValues, "_id=" + rowIndex, null) > 0);
            }
        });
    }

    public SequenceData[] getSequenceData(final String dayStartTime) {

        Log.verbose("Day start time = " + dayStartTime);
        // Unlike the other statistics, this offset comes from a day start time string rather than
        // from a Context.
        final int offsetInMinutes = StaticUtils.calculateStatsOffsetInMinutes(dayStartTime);
        Log.verbose("Offset in minutes = " + offsetInMinutes);

        return daoSupport.withReadAccess(new DbReadTask<SequenceData[]>() {
            @Override
            public SequenceData[] doRead(final SQLiteDatabase db) {

                final String startTimeDateColumn = "date(start_time, \"" + offsetInMinutes + " minutes\")";

                Log.verbose(startTimeDateColumn);
                // Returns one row per shifted day, newest day first, with the summed
                // actual_length.
                final Cursor cursor = db.rawQuery(
                        "select " + startTimeDateColumn + ", sum(actual_length) from sittings " +
                                "where deleted = 0 and actual_length > 0 " +
                                "group by " + startTimeDateColumn + " " +
                                "order by " + startTimeDateColumn + " desc", null);

                final SequenceData[] data = new SequenceData[cursor.getCount()];

                // The cursor starts before the first row, so each moveToNext advances to row i,
                // and the loop stops at getCount. getInt narrows the summed length to an int.
                for (int i = 0; i < data.length; i++) {
                    cursor.moveToNext();
                    data[i] = new SequenceData(cursor.getInt(1),
                            convertStringToDateOnly(cursor.getString(0), StaticUtils.DAY_FORMAT));
                }

                cursor.close();

                return data;
            }
        });
    }


    private String convertDateToString(final DateTime date) {
        // A null date is stored as a null column.
        return ((date == null) ? null : StaticUtils.TIME_FORMAT.print(date));
    }

    private DateTime convertStringToDateOnly(final String strDate,
                                             final DateTimeFormatter formatter) {
        DateTime date = null;
        if (strDate != null) {
            try {
                // The day string is parsed as a local date and turned into a DateTime at the start
                // of that day in the default time zone. Unparsable text is only logged and yields
                // null, as does a null string.
                date = formatter.parseLocalDate(strDate).toDateTimeAtStartOfDay();
            } catch (IllegalArgumentException e) {
                Log.e("Failed to parse date: " + strDate, e);
            }
        }
        return date;
    }

    private DateTime convertStringToDateTime(final String strDate,
                                             final DateTimeFormatter formatter) {
        DateTime date = null;
        if (strDate != null) {
            try {
                // Returns null for null input or for text the formatter cannot parse; the parse
                // error is only logged.
                date = formatter.parseDateTime(strDate);
            } catch (IllegalArgumentException e) {
                Log.e("Failed to parse date: " + strDate, e);
            }
        }
        return date;
    }

}
