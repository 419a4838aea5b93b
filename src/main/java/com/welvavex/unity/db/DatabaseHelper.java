/*
 * Creates and migrates the "connect.db" SQLite database, which reports itself as user-specific
 * through isUserSpecific. onCreate builds the sequence and preference tables through their TABLE
 * objects. onUpgrade applies version steps cumulatively and falls back to recreate for version
 * pairs it cannot migrate. onDowngrade always recreates, and recreate drops the tasks table
 * through TaskTable before running onCreate again.
 */
package com.welvavex.unity.db;

import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.model.work.Preference;
import com.welvavex.unity.model.work.Sequence;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class DatabaseHelper extends CommonDatabaseHelper {

    /** Name of database. */
    public static final String DATABASE_NAME = "connect.db";
    /** Version of database. */
    private static final int DATABASE_VERSION = 3;

    /** Constructor. */
    public DatabaseHelper() {
        super(DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public boolean isUserSpecific() {
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Sequence.TABLE.createTable(db);
        Preference.TABLE.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.i("Upgrading database from version " + oldVersion + " to " + newVersion);

        // Equal versions only log an error and leave the schema untouched.
        if (oldVersion == newVersion) {
            LogUtils.e("Unexpected upgrade from version " + oldVersion + " to " + newVersion + ".");
            return;
        }

        // The steps below only know how to reach DATABASE_VERSION (3), so any other target
        // discards all data.
        if (newVersion != DATABASE_VERSION) {
            LogUtils.e("Can't upgrade to unknown version " + newVersion
                    + " (expected " + DATABASE_VERSION + "). All data will be destroyed.");
            recreate(db);
            return;
        }

        // Here newVersion is 3, so this catches an old version above 3 reaching onUpgrade.
        if (oldVersion > newVersion) {
            LogUtils.e("Unexpected upgrade from newer version " + oldVersion + " to " + newVersion
                    + ". All data will be destroyed.");
            recreate(db);
            return;
        }

        // The steps are cumulative: from version 1 both blocks run, while from version 2 only the
        // preference step runs.
        if (oldVersion < 2) {
            // Sequence's createTable also inserts the seed row (-1), so the transaction commits
            // the table and its row together or neither.
            db.beginTransaction();
            try {
                Sequence.TABLE.createTable(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion < 3) {
            Preference.TABLE.createTable(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.w("Downgrading database from version " + oldVersion + " to " + newVersion);

        recreate(db);
    }

    /**
     * Recreates database when data will be lost according to versions change.
     *
     * @param db database instance
     */
    private void recreate(SQLiteDatabase db) {
        // IF EXISTS in destroyTable lets this run even when the tasks table is absent.
        TaskTable.destroyTable(db);
        onCreate(db);
    }
}
