package com.quadelio.meditation.db.dao;

import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.db.DbHelper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides common methods for opening and closing db connections with reference counting. The
 * actual database handle used is <code>SQLiteDatabase</code>. The database connections are
 * maintained in the static connectionReferences map which is a synchronizedMap wrapping an
 * IdentityHashMap.
 */
public class DaoSupport {

    /**
     * Map of connections with reference count as the value.
     */
    private static Map<SQLiteDatabase, AtomicInteger> connectionReferences = Collections
            .synchronizedMap(new IdentityHashMap<SQLiteDatabase, AtomicInteger>());

    private DbHelper dbHelper;

    /**
     * The helper belongs to this instance, but the reference counts are static, so every
     * DaoSupport shares them.
     */
    public DaoSupport(final DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }


    /**
     * Executes the passed write task within the context of an open database connection.
     *
     * @param dbWriteTask Task to run.
     * @return The result from <code>doWrite</code> on the instance passed in.
     */
    public <T> T withWriteAccess(final DbWriteTask<T> dbWriteTask) {
        // The finally pairs each open with exactly one close even when doWrite throws; otherwise
        // the count would never return to zero.
        final SQLiteDatabase db = open(true);
        try {
            return dbWriteTask.doWrite(db);
        } finally {
            close(db);
        }
    }

    /**
     * Executes the passed read task within the context of an open database connection.
     *
     * @param dbReadTask Task to run.
     * @return The result from <code>doRead</code> on the instance passed in.
     */
    public <T> T withReadAccess(final DbReadTask<T> dbReadTask) {
        final SQLiteDatabase db = open(false);
        try {
            return dbReadTask.doRead(db);
        } finally {
            close(db);
        }
    }


    /**
     * Opens a {@link SQLiteDatabase} connection.
     *
     * @param writable Whether or not the connection should be writable.
     * @return {@link SQLiteDatabase}
     */
    private SQLiteDatabase open(final boolean writable) {

        // Getting the handle and counting it happen under one lock, so a concurrent close cannot
        // close this handle between the two steps.
        synchronized (connectionReferences) {

            // Assign the db connection.
            final SQLiteDatabase db = (writable ? dbHelper.getWritableDatabase()
                : dbHelper.getReadableDatabase());

            // If the connection doesn't already exist in the map, add it.
            if (!(connectionReferences.containsKey(db))) {
                // IdentityHashMap compares keys by reference, so each distinct SQLiteDatabase
                // object has its own count. The count starts at 0 and is incremented just below.
                connectionReferences.put(db, new AtomicInteger(0));
            }

            // Grab and increment the reference count.
            final int refCount = connectionReferences.get(db).incrementAndGet();
            Log.v("DaoSupport - open: number of handles using db connection = " + refCount);

            return db;
        }
    }

    /**
     * Closes a {@link SQLiteDatabase} connection.
     *
     * @param db {@link SQLiteDatabase} to close.
     */
    private void close(final SQLiteDatabase db) {

        // This uses the same lock as open, so reaching zero, closing and removing the entry happen
        // together. For example, two nested tasks go open to 1, open to 2, close to 1, close to 0,
        // and only the last close shuts the handle.
        synchronized (connectionReferences) {

            // Decrement and determine # of outstanding handles.
            final int refCount = connectionReferences.get(db).decrementAndGet();
            Log.v("DaoSupport - close: number of handles using db connection = " + refCount);

            // Close the db instance if we have no more references.
            if (refCount == 0) {

                Log.v("DaoSupport: Closing db connection");
                // Close the database.
                db.close();

                // Remove the connection from the references.
                connectionReferences.remove(db);
            }
        }

    }

    /**
     * Used for executing a db write operation within the {@link DaoSupport#withWriteAccess(DbWriteTask)}
     * method.
     *
     */
    public interface DbWriteTask<T> {

        /**
         * Executes the write operation.
         *
         * @param db SQLiteDatabase to write to.
         * @return Any resulting object from the write.
         */
        T doWrite(final SQLiteDatabase db);
    }

    /**
     * Used for executing a db read operation within the {@link DaoSupport#withReadAccess(DbReadTask)}
     * method.
     *
     */
    interface DbReadTask<T> {

        /**
         * The interface is package-private, so read tasks can only be written inside the dao
         * package.
         */
        T doRead(final SQLiteDatabase db);
    }
}
