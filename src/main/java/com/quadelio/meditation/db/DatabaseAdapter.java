/*
 * Holds one DbHelper for the named database and version, and hands out the data access objects
 * built on it. The constructor is private, so instances come only through the SINGLETON holder.
 * Each DAO is created on its first request and then reused.
 */
package com.quadelio.meditation.db;

import android.content.Context;

import com.quadelio.meditation.Singleton;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.db.dao.SittingsDao;

/**
 * Adapter for providing all DB operations.
 */
public class DatabaseAdapter {

    /**
     * Singleton instance.
     */
    private static final Singleton<DatabaseAdapter> SINGLETON = new Singleton<DatabaseAdapter>() {
        @Override
        protected DatabaseAdapter createInstance(Context context) {
            return new DatabaseAdapter(context);
        }
    };

    private static final int DATABASE_VERSION = 9;
    private static final String DATABASE_NAME = "meditationHelper.db";

    /**
     * Created once in the constructor and shared by every DAO this adapter creates.
     */
    private DbHelper dbHelper;

    private SittingsDao sittingsDao;

    private ProfilesDao profilesDao;


    private DatabaseAdapter(final Context context) {

        // Assign a db helper.
        dbHelper = new DbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Provides the correct instance of this object, constructing as required.
     *
     * @param context Context.
     * @return DatabaseAdapter.
     */
    public static DatabaseAdapter getInstance(final Context context) {
        return SINGLETON.getInstance(context);
    }

    /**
     * Built on the first call and kept. It wraps the same dbHelper as the profiles DAO, each
     * through its own DaoSupport.
     */
    public SittingsDao getSittingsDao() {
        if (sittingsDao == null) {
            sittingsDao = new SittingsDao(dbHelper);
        }
        return sittingsDao;
    }

    public ProfilesDao getProfilesDao() {
        if (profilesDao == null) {
            profilesDao = new ProfilesDao(dbHelper);
        }
        return profilesDao;
    }

}
