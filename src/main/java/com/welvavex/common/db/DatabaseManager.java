/*
 * Keeps a process-wide registry of database helpers keyed by file name and runs operations that
 * span all of them. Helpers are registered with addDatabase and fetched with get, which throws for
 * unknown names; later methods rely on a helper registered as global.db to locate the database
 * parent directory. The rest close or delete database files, copy connect tables into the global
 * database, move shared database files into per-user subdirectories, clear a named database per
 * user, and nest transactions across several helpers.
 */
package com.welvavex.common.db;

import com.welvavex.common.Platform;
import com.welvavex.common.model.global.DeviceUsers;
import com.welvavex.common.model.global.Organisation;
import com.welvavex.common.model.global.OrganisationSsoConfig;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DBPrefUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.db.DatabaseHelper;
import com.welvavex.unity.model.work.Preference;
import com.welvavex.util.android.FileErrorCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Holds onto references for all database helpers to be able to facilitate some
 * global functionality like resetting the app.
 */
public class DatabaseManager {

    /**
     * Keyed by database file name, e.g. global.db; at most one helper per name, since addDatabase
     * closes any previous one.
     */
    private final Map<String, CommonDatabaseHelper> helpers = new HashMap<>();

    private static final Object LOCK = new Object();
    /**
     * volatile so the double-checked check in getInstance sees a fully constructed instance
     * without taking the lock every time.
     */
    private static volatile DatabaseManager instance;

    private DatabaseManager() { }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    public void addDatabase(final String fileName, final CommonDatabaseHelper helper) {
        LogUtils.i("Adding database: " + fileName + " helper: " +
                helper.getClass().getSimpleName());
        final CommonDatabaseHelper commonDatabaseHelper = helpers.get(fileName);
        if (commonDatabaseHelper != null) {
            LogUtils.w("Database was already present, closing and replacing.");
            // The old helper is closed before being dropped so its connection does not outlive the
            // map entry.
            commonDatabaseHelper.close();
        }
        helpers.put(fileName, helper);
    }

    public void close() {
        LogUtils.w("Closing all databases");
        // Helpers stay registered after closing; only the connections are closed.
        for (final CommonDatabaseHelper helper : helpers.values()) {
            LogUtils.i("  Closing: " + helper.getDatabaseName());
            helper.close();
        }
    }

     /**
      * Throws instead of returning null, so callers never see a null helper.
      */
     public CommonDatabaseHelper get(final String fileName) {
        final CommonDatabaseHelper helper = helpers.get(fileName);
         if (helper == null) {
             LogUtils.e("Didn't find helper with name: " + fileName);
             throw new RuntimeException("Didn't find helper with name: " + fileName);
         }
         return helper;
    }

    public boolean deleteAllDatabases() {
        LogUtils.e("Deleting database files");
        boolean deleteSucess = false;
        String dbDirectory = Platform.getInstance().getDocumentRoot().getAbsolutePath();
        File dbFiles = new File(dbDirectory);
        File[] files = dbFiles.listFiles();
        // Works on the document root directly, not on registered helpers, and does not close them
        // first.
        if (files != null && files.length > 0) {
            for (File file : files) {
                //for Unit Tests folder
                switch (file.getName()) {
                    case "test":
                        File[] testFiles = file.listFiles();
                        // Empties the test subdirectory but leaves the directory itself.
                        for (File testFile : testFiles) {
                            testFile.delete();
                        }
                        break;
                    case "work.db":
                    case "config.db":
                    case "config_temp.db":
                    case "connect.db":
                        // The result is overwritten per match, so it reflects the last listed
                        // database deleted; it stays false if none of these names is present.
                        deleteSucess = file.delete();
                        break;
                }
            }
        }
        return deleteSucess;
    }

    public List<File> getDatabaseFiles() {
        final List<File> files = new ArrayList<>();
        for (final CommonDatabaseHelper helper : helpers.values()) {
            // Only helpers flagged for backup contribute their files.
            if (helper.isBackup()) {
                files.addAll(helper.getDatabaseFiles());
            }
        }
        return files;
    }

    /**
     * Helper method to delete the user databases and their directory.
     */
    public Boolean deleteDatabaseAndDirectory(boolean isUnitTestDirectory) {
        LogUtils.e("Deleting database directory and it's db files");
        boolean isDeleted = false;
        String directoryPath = "";
        // Iterating a copy avoids a ConcurrentModificationException when removing helpers from the
        // live map below.
        final Collection<CommonDatabaseHelper> helperList = new ArrayList<>(helpers.values());
        // we need to iterate over the copy because we are removing from the original.
        for (final CommonDatabaseHelper helper : helperList) {
            final File databaseFile = helper.getFile();
            // The emptiness check matters because String.contains with an empty directory would
            // match every path and select all helpers.
            if (isUnitTestDirectory || (!TextUtils.isEmpty(CommonDatabaseHelper.getDbDirectory()) &&
                    databaseFile.getAbsolutePath().contains(CommonDatabaseHelper.getDbDirectory()))) {
                helper.close();
                if (databaseFile.exists()) {
                    boolean isDbDeleted = databaseFile.delete();
                    LogUtils.e((isDbDeleted ? "Deleted the Database - " : "Failed to delete the database ") + databaseFile.getAbsolutePath());
                }
                // Removes the map entry whose value is this helper.
                helpers.values().remove(helper);
                // Holds the parent of the last matched database; only that one directory is
                // deleted afterwards.
                directoryPath = databaseFile.getParent();
            }
        }
        if (!TextUtils.isEmpty(directoryPath)) {
            // File.delete removes a directory only if it is empty, so leftover files make this
            // return false.
            isDeleted = new File(directoryPath).delete();
        }
        return isDeleted;
    }

    public boolean isWorkAndConfigDbExistInParentDirectory() {
        return isDbExistInParentDirectory("work.db") &&
                isDbExistInParentDirectory("config.db");
    }

    /**
     * Helper method to find whether a file with the given database name is present
     * in the directory of the global database.
     */
    public boolean isDbExistInParentDirectory(String databaseName) {
        // Relies on global.db being registered; get throws otherwise.
        CommonDatabaseHelper globalDatabaseHelper = DatabaseManager.getInstance().get("global.db");
        String dbParentDirectory = globalDatabaseHelper.getFile().getParent();
        File parentDirectory = new File(dbParentDirectory);
        if (parentDirectory.listFiles() != null) {
            for (File dirItems : Objects.requireNonNull(parentDirectory.listFiles())) {
                // Substring match on the full path, so for example work.db-journal also counts as
                // work.db.
                if (dirItems.getAbsolutePath().contains(databaseName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Helper method to copy the connect db tables(task and preference) into global database
     */
    public void copyConnectDbTablesToGlobalDatabase(String databaseName) {
        LogUtils.i("Started copying connect tables(preference and task) into global database");
        // Preferences are switched to the database-backed implementation before the copy begins.
        PrefUtils.setInstance(new DBPrefUtils());
        if (isDbExistInParentDirectory(databaseName)) {
            // INSERT ... SELECT * copies by column position, so both tables must have the same
            // column order.
            String copyPreferenceTableQuery = "INSERT INTO main." + Preference.TABLE.TABLE_NAME
                    + " SELECT * FROM connect_temp_db." + Preference.TABLE.TABLE_NAME;
            String copyTaskTableQuery = "INSERT INTO main.tasks " +
                    "SELECT * FROM connect_temp_db.tasks";
            String connectDbPath = new DatabaseHelper().getFile().getAbsolutePath();
            //attach connect.db to global db and copy connect database tables(preference and task) into global db
            SQLiteDatabase globalDatabase = DatabaseManager.getInstance().get("global.db").getWritableDatabase();
            // Attaching makes connect.db visible to the global connection under the alias
            // connect_temp_db, so one connection can copy across files.
            globalDatabase.execSQL("ATTACH DATABASE'" + connectDbPath + "' AS connect_temp_db");
            try {
                globalDatabase.execSQL(copyPreferenceTableQuery);
                globalDatabase.execSQL(copyTaskTableQuery);
            } finally {
                //detach connect.db from global db
                globalDatabase.execSQL("DETACH connect_temp_db");
            }
            LogUtils.i("tables(preference and task) copied into global database");
        }
    }

    /**
     * Helper method to move the database files from the parent directory
     * into each user directory
     */
    public void moveDatabasesToUserDirectories() {
        List<DeviceUsers> deviceUsers = DeviceUsers.getTABLE().query("", new String[]{});
        if (deviceUsers != null && !deviceUsers.isEmpty()) {
            LogUtils.i("Started Copying databases into user directories");
            CommonDatabaseHelper globalDatabaseHelper = DatabaseManager.getInstance().get("global.db");
            String dbParentDirectory = globalDatabaseHelper.getFile().getParent();
            File[] filesInsideDbDirectory = new File(dbParentDirectory).listFiles();
            Set<File> needsToDelete = new HashSet<>();
            if (filesInsideDbDirectory != null && filesInsideDbDirectory.length > 0) {
                for (DeviceUsers user : deviceUsers) {
                    LogUtils.i("Creating " + user.getDirectoryName() + " directory and copying database files into it");
                    for (File file : filesInsideDbDirectory) {
                        String sourcePath = file.getAbsolutePath();
                        // Only these database files are moved; substring matching also picks up
                        // related files such as journals.
                        if (!(sourcePath.contains("work.db") || sourcePath.contains("config.db") || sourcePath.contains("config_temp.db")
                                || sourcePath.contains("connect.db") || sourcePath.contains("tpsdk.db")
                                || sourcePath.contains("tpsdk_temp.db"))) {
                            continue;
                        }
                        // Each user gets a copy of every file in the subdirectory named by
                        // getDirectoryName.
                        File targetFile = new File(dbParentDirectory + "/" + user.getDirectoryName() + "/" + file.getName());
                        File sourceFile = new File(sourcePath);
                        FileErrorCode resultCode = FileUtils.getInstance().copyFile(sourceFile, targetFile, true, null, null);
                        if (resultCode == FileErrorCode.SUCCESS) {
                            // A source is marked for deletion if any single user's copy succeeded;
                            // a failed copy for another user does not remove it from the set.
                            needsToDelete.add(sourceFile);
                            LogUtils.i("Successfully copied " + file.getName() + " database into " + user.getDirectoryName());
                        } else {
                            LogUtils.i("Failed copying the " + file.getName() + " database into " + user.getDirectoryName());
                        }
                    }
                }
                // Sources are deleted only after all users are processed, so every user copies
                // from the original file.
                if (needsToDelete.size() > 0) {
                    LogUtils.e("Deletable files size is " + needsToDelete.size());
                    for (File deletableFile : needsToDelete) {
                        if (deletableFile.delete()) {
                            LogUtils.e(deletableFile.getName() + " database moved to user directory and " +
                                    "deleted in this path " + deletableFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    public void removeUserHelpersFromSession() {
        final Collection<CommonDatabaseHelper> helperList = new ArrayList<>(helpers.values());
        // we need to iterate over the copy because we are removing from the original.
        for (final CommonDatabaseHelper helper : helperList) {
            // Closes and unregisters helpers whose files lie under the current user database
            // directory.
            if (helper.getFile().getAbsolutePath().contains(CommonDatabaseHelper.getDbDirectory())) {
                helper.close();
                helpers.values().remove(helper);
            }
        }
    }

    /**
     * Helper method to delete the database files from the user directories
     * which in inside the main parent directory.
     */
    public boolean deleteDatabasesOnClearCache(String databaseName) {
        CommonDatabaseHelper globalDatabaseHelper = DatabaseManager.getInstance().get("global.db");
        String dbParentDirectory = globalDatabaseHelper.getFile().getParent();
        boolean isFileDeleted = false;
        // need to iterate all the user directories

        List<DeviceUsers> deviceUsers = DeviceUsers.getTABLE().query("", new String[]{});
        // With no users there is nothing to delete, and the call reports success.
        if (deviceUsers == null || deviceUsers.isEmpty()) {
            isFileDeleted = true;
        } else {
            for (DeviceUsers user : deviceUsers) {
                String filePath = dbParentDirectory + "/" + user.getDirectoryName() + "/" + databaseName;
                LogUtils.i("Removing the database file in " + filePath);
                // Close the helpers that use this user's database file
                for (CommonDatabaseHelper helper : helpers.values()) {
                    String currentDbPath = helper.getFile().getAbsolutePath();
                    // Matches helpers by database name and user directory substring; matching
                    // helpers are closed but stay registered.
                    if (currentDbPath.contains(databaseName) && currentDbPath.contains(Objects.requireNonNull(user.getDirectoryName()))) {
                        helper.close();
                    }
                }
                // Delete the database file from user directory
                File dbFile = new File(filePath);
                if (dbFile.exists() && !dbFile.isDirectory()) {
                    // Overwritten per user, so the result reflects the last user whose file
                    // existed.
                    isFileDeleted = dbFile.delete();
                    LogUtils.i("Settings Screen On Clear Cache - " + (isFileDeleted ? "Deleted the Database - " : "Failed to delete the database ") + filePath);
                }
            }
        }

        // When the config database is cleared, the organisation and its sso config are deleted too.
        if (databaseName.equals("config.db")) {
            // Both tables are cleared with an empty selection, once regardless of how many user
            // files were removed.
            Organisation.getTABLE().delete(false, "", null);
            OrganisationSsoConfig.getTABLE().delete(false, "", null);
        }

        return isFileDeleted;
    }

    public <R> R callInTransactionOnDatabases(final List<String> dbFiles, final Callable<R> c) throws Exception {
        // The list is copied because callInTransaction consumes it with remove(0).
        return callInTransaction(new ArrayList<>(dbFiles), c);
    }

    /**
     * Each name opens one transaction that wraps the rest, e.g. ["global.db", "config.db"] runs c
     * inside config.db's transaction inside global.db's.
     */
    private <R> R callInTransaction(final List<String> dbFiles, final Callable<R> c) throws Exception {
        if (dbFiles.isEmpty()) {
            // With an empty list, c runs with no transaction.
            return c.call();
        } else {
            final String name = dbFiles.remove(0);
            // An unknown name makes get throw before any transaction for it begins.
            final CommonDatabaseHelper helper = get(name);
            if (helper == null) {
                LogUtils.e("Failed to find database helper for name: " + name);
                throw new RuntimeException("Failed to find database helper for name: " + name);
            } else {
                return helper.callInTransaction(new Callable<R>() {
                    @Override
                    public R call() throws Exception {
                        return callInTransaction(dbFiles, c);
                    }
                });
            }
        }
    }

}
