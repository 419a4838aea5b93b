package org.sqlite.database.sqlite;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.database.SQLException;

/**
 * Stand-in for SQLiteOpenHelper of the sqlite.org Android bindings, with the desktop members the
 * code uses (setDirectory, getFile, isUserSpecific, release). It opens one database file per
 * helper and keeps its schema at the helper's version: the version is SQLite's
 * PRAGMA user_version; a new file gets onCreate, an older one onUpgrade, a newer one onDowngrade,
 * each inside one transaction that also stores the new version; onOpen follows every opening.
 * <p>
 * The file is getDocumentsPath()/name, or getDocumentsPath()/directoryName/name for a
 * user-specific helper once a user directory is set.
 */
public abstract class SQLiteOpenHelper {
    /**
     * The user directory set with setDirectory, a folder name under the documents folder; empty
     * when no user is set.
     */
    protected static String directoryName = "";

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final String name;
    private final int version;
    private SQLiteDatabase database;

    /**
     * @param name    the database file name
     * @param version the schema version, 1 or more
     */
    public SQLiteOpenHelper(String name, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.name = name;
        this.version = version;
    }

    /**
     * Sets the user directory for the user-specific helpers opened from now on; an empty or null
     * directory clears it.
     */
    public static void setDirectory(String directory) {
        directoryName = directory == null ? "" : directory;
    }

    /**
     * @return the user directory set with setDirectory, or "" when none is set
     */
    public static String getDbDirectory() {
        return directoryName;
    }

    public String getDatabaseName() {
        return name;
    }

    /**
     * @return true if the file belongs in the user directory set with setDirectory
     */
    public boolean isUserSpecific() {
        return false;
    }

    /**
     * @return the folder of the database files: the folder the desktop program keeps its documents
     * in, "Welvavex Unity Cache" in the user's home folder
     */
    protected String getDocumentsPath() {
        return new File(System.getProperty("user.home"), "Welvavex Unity Cache").getAbsolutePath();
    }

    public File getFile() {
        File directory = new File(getDocumentsPath());
        if (isUserSpecific() && !directoryName.isEmpty()) {
            directory = new File(directory, directoryName);
        }
        return new File(directory, name);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }

    /**
     * Opens the database file, creating it and its folder if needed, and brings its schema to this
     * helper's version. Later calls return the same open database until close.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = getFile();
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.open(file.getPath(), false, true);
        try {
            int oldVersion = db.getVersion();
            if (oldVersion != version) {
                db.beginTransaction();
                try {
                    if (oldVersion == 0) {
                        onCreate(db);
                    } else if (oldVersion > version) {
                        onDowngrade(db, oldVersion, version);
                    } else {
                        onUpgrade(db, oldVersion, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        database = db;
        return db;
    }

    /**
     * The same database as getWritableDatabase.
     */
    public SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }

    /**
     * Hands back a database got from this helper. All callers share the helper's one open
     * database, so there is nothing to free: it stays open until close.
     */
    public void release(SQLiteDatabase db) {
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }
}
