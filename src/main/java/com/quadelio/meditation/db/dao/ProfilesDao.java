/*
 * Stores meditation profiles as rows of the profiles table. Each read or write runs inside a
 * DaoSupport task, which opens a reference-counted connection and closes it afterwards. Interval
 * fields are written as the string from Interval.prepare and rebuilt with the Interval string
 * constructor. All interval bells share one column: createContentValues joins them with spaces and
 * buildProfile splits them back with a StringTokenizer, so a prepared interval must not contain a
 * space. Query projections list the columns in the order buildProfile reads them by index.
 */
package com.quadelio.meditation.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.db.DbHelper;
import com.quadelio.meditation.db.dao.DaoSupport.DbReadTask;
import com.quadelio.meditation.db.dao.DaoSupport.DbWriteTask;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Methods for saving meditation profiles.
 */
public class ProfilesDao {

    private DaoSupport daoSupport;

    public ProfilesDao(final DbHelper dbHelper) {
        daoSupport = new DaoSupport(dbHelper);
    }

    /**
     * An id of -1 marks a profile that is not yet stored, so it is inserted and given the new row
     * id. SQLiteDatabase.insert returns -1 on failure, which leaves the id at -1. Any other id
     * updates the matching row instead. The same object is returned in both cases.
     */
    public Profile saveProfile(final Profile profile) {

        // New profile.
        if (profile.getId() == -1) {

            Log.v("Saving new profile: " + profile);

            daoSupport.withWriteAccess(new DbWriteTask<Void>() {
                @Override
                public Void doWrite(SQLiteDatabase db) {
                    final ContentValues profileValues = createContentValues(profile);
                    profile.setId(db.insert("profiles", null, profileValues));
                    return null;
                }
            });

        } else {

            Log.v("Updating profile: " + profile);
            updateProfile(profile);
        }

        return profile;
    }

    public void deleteAllProfiles() {

        daoSupport.withWriteAccess(new DbWriteTask<Void>() {
            @Override
            public Void doWrite(SQLiteDatabase db) {
                // A null where clause removes every profile row.
                db.delete("profiles", null, null);
                return null;
            }
        });
    }

    /**
     * Returns null when no row has this id; only the first matching row is read.
     */
    public Profile loadProfile(final long id) {

        return daoSupport.withReadAccess(new DbReadTask<Profile>() {
            @Override
            public Profile doRead(SQLiteDatabase db) {

                final Cursor cursor = db.query("profiles",
                        new String[] {
                                "_id",
                                "name",
                                "preparationTime",
                                "sittingTime",
                                "intervalBells"
                        },
                        "_id= ?",
                        new String[] { Long.toString(id) },
                        null,
                        null,
                        null);

                Profile profile = null;

                if (cursor.moveToFirst()) {
                    profile = buildProfile(cursor);
                } else {
                    Log.v("No profile found for id: " + id);
                }

                cursor.close();

                return profile;
            }
        });
    }

    private void updateProfile(final Profile profile) {

        daoSupport.withWriteAccess(new DbWriteTask<Void>() {
            @Override
            public Void doWrite(SQLiteDatabase db) {
                // Updates nothing when no row has the profile's id.
                db.update("profiles", createContentValues(profile), "_id=" + profile.getId(), null);
                return null;
            }
        });
    }

    private ContentValues createContentValues(final Profile profile) {

        final ContentValues values = new ContentValues();
        values.put("name", profile.getName());
        values.put("preparationTime", profile.getPreparationTime().prepare());

        final StringBuilder intervalBellString = new StringBuilder();

        final Interval[] intervalBells = profile.getIntervalBellTimes();
        // Each bell is followed by a space, so bells prepared as a and b give "a b ". The trailing
        // space is ignored when tokenizing, and an empty bell array gives an empty string, which
        // loads back as no bells.
        for (Interval interval : intervalBells) {
            intervalBellString.append(interval.prepare()).append(" ");
        }
        values.put("intervalBells", intervalBellString.toString());
        values.put("sittingTime", profile.getSittingTime().prepare());

        return values;
    }

    public void delete(final Profile profile) {

        daoSupport.withWriteAccess(new DbWriteTask<Void>() {
            @Override
            public Void doWrite(SQLiteDatabase db) {
                // Logs the number of removed rows; an unknown id removes zero.
                final int numRows = db.delete("profiles", "_id= ?",
                        new String[] { Long.toString(profile.getId()) });
                Log.v("Deleted " + numRows + " from profiles where id = " + profile.getId());
                return null;
            }
        });
    }

    /**
     * Retrieves all profiles.
     *
     * @return List of current profiles. Never returns null.
     */
    public List<Profile> getAllProfiles() {

        return daoSupport.withReadAccess(new DbReadTask<List<Profile>>() {
            @Override
            public List<Profile> doRead(final SQLiteDatabase db) {

                // Ordered by name ascending. With no rows the loop below never runs and the list
                // stays empty.
                final Cursor cursor = db.query("profiles",
                        new String[] {
                                "_id",
                                "name",
                                "preparationTime",
                                "sittingTime",
                                "intervalBells"
                        },
                        null,
                        null,
                        null,
                        null,
                        "name asc");

                final List<Profile> profileList = new ArrayList<Profile>(cursor.getCount());

                while (cursor.moveToNext()) {
                    profileList.add(buildProfile(cursor));
                }

                cursor.close();

                return profileList;
            }
        });

    }

    /**
     * Builds a <code>Profile</code> based on the current cursor position.
     *
     * @param cursor Cursor.
     * @return Profile.
     */
    private Profile buildProfile(final Cursor cursor) {

        // Indexes 0 to 4 follow the projection order in loadProfile and getAllProfiles: id, name,
        // preparation time, sitting time, interval bells.
        final Profile profile = new Profile();
        profile.setId(cursor.getLong(0));
        profile.setName(cursor.getString(1));
        profile.setPreparationTime(new Interval(cursor.getString(2)));
        profile.setSittingTime(new Interval(cursor.getString(3)));

        final String intervalBellsString = cursor.getString(4);

        // Loop through adding the intervals.
        final StringTokenizer tok = new StringTokenizer(intervalBellsString, " ");
        // An empty or all-space bells string adds no bells. Each token becomes one Interval, in
        // stored order.
        while (tok.hasMoreTokens()) {
            profile.addIntervalBell(new Interval(tok.nextToken()));
        }

        return profile;
    }
}
