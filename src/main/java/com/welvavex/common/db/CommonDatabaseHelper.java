package com.welvavex.common.db;

import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public abstract class CommonDatabaseHelper extends SQLiteOpenHelper {
    private boolean backup;
    /**
     * Every helper registers itself with DatabaseManager under its name, with backup on by
     * default.
     */
    public CommonDatabaseHelper(String name, int version) {
        super(name, version);
        setBackup(true);
        DatabaseManager.getInstance().addDatabase(name, this);
    }

    /**
     * Call within a transaction.
     * <p>
     * Most applications will need to execute more than one command in a transaction to keep the
     * database in a consistent state. This method ensures that the transaction is not successful
     * unless the callable does not throw an exception. Every database object in the call() method
     * should be a member of this class (to ensure that they are part of this helpers session). You
     * may call any other method on this object; except for getReadableDatabase or
     * getWritableDatabase. All commands for all objects are executed in a single sqlite transaction.
     * <p/>
     * Example
     * <code>
     * <pre>
     * CommonDatabaseHelper: helper;
     *
     * void changeUserIdForAllRecordsInAllTables(String oldUserId, String newUserId) {
     *    helper.transaction(new Chunk() {
     *        call() {
     *           // include all tables that have the member variable userId
     *           for (ICrudTable&lt;? extends AbstractModel&gt; table : getCrudTables()) {
     *               table.setUserId(newUserId);
     *               table.update(oldUserId);
     *           }
     *        }
     *      });
     * }
     * </pre>
     * </code>
     *
     * @param callable
     */
    public <R> R callInTransaction(Callable<R> callable) throws Exception {
        SQLiteDatabase database = getWritableDatabase();
        try {
            // The non-exclusive begin lets other connections keep reading while this transaction
            // writes.
            database.beginTransactionNonExclusive();
            R result = callable.call();
            // Reached only if call() returns normally. An exception skips it, so endTransaction
            // rolls everything back.
            database.setTransactionSuccessful();
            return result;
        } catch (Exception ex) {
            LogUtils.e("Error executing commands in transaction: " + ex.getMessage(), ex);
            throw ex;
        } finally {
            // The nested finally makes sure release runs even if endTransaction throws.
            try {
                database.endTransaction();
            } finally {
                release(database);
            }
        }
    }


    /**
     * Deletes the backing database file associated with this helper
     * @return true if all database files are successfully deleted. False otherwise.
     */
    public boolean delete() {
        boolean success = true;
        // The database is closed first so its files are not held open while they are deleted.
        close();
        List<File> files = getDatabaseFiles();
        for (File f : files) {
            LogUtils.e("  Deleting database file: " + f.getAbsolutePath());
            // A file that does not exist is not a failure. Only an existing file that cannot be
            // deleted makes the result false.
            if (f.exists() && !f.delete()) {
                log.warn("Failed to delete database file: " + f.getAbsolutePath());
                success = false;
            }
        }

        return success;
    }

    /**
     * @return List of all database files associated with this yet. This includes the database file
     * and any associated journal files.
     */
    public List<File> getDatabaseFiles() {
        List<File> files = new ArrayList<File>();
        File f = getFile();
        files.add(f);
        // The shared-memory and write-ahead log files are listed whether or not they exist.
        files.add(new File(f.getAbsolutePath() + "-shm"));
        files.add(new File(f.getAbsolutePath() + "-wal"));
        return files;
    }


    @Override
    public void onOpen(SQLiteDatabase db) {
        return;
    }

    public boolean isBackup() {
        return backup;
    }

    public CommonDatabaseHelper setBackup(boolean backup) {
        this.backup = backup;
        return this;
    }

    /**
     * Set the directory for all the databases. Setting an empty directory removes the user
     * helpers from the current session.
     */
    public static void setDirectory(final String directory) {
        // The user helpers are found by the current directory, so they are removed before it is
        // cleared.
        if (!TextUtils.isEmpty(directoryName) && TextUtils.isEmpty(directory)) {
            DatabaseManager.getInstance().removeUserHelpersFromSession();
        }
        SQLiteOpenHelper.setDirectory(directory);
    }

    public static boolean isUserHelperInitialized() {
        return !directoryName.isEmpty();
    }



    /**
     * Clears the database directory for the user helpers.
     */
    public static void deInitializeUserHelpers() {
        // Passes an empty directory to setDirectory, which clears the directory used by the user
        // helpers.
        setDirectory("");
    }
}
