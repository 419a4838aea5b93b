/*
 * Keeps one helper per database name in a static registry, creating each helper on first request
 * with version 1 and backup turned off. Its create, upgrade and downgrade callbacks do nothing, so
 * no table is created or migrated here. getHelper and closeAll share the class lock. closeAll
 * closes every helper and empties the registry, so a later getHelper builds a fresh one.
 */
package com.welvavex.common.db;

import com.welvavex.common.Platform;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class NamedDatabaseHelper extends CommonDatabaseHelper {
    /**
     * Holds one helper per database name. Access is guarded by the class lock.
     */
    private final static Map<String, NamedDatabaseHelper> helpers = new HashMap<String, NamedDatabaseHelper>();

    protected NamedDatabaseHelper(String name, int version) {
        super(name, version);
        setBackup(false);
    }

    protected String getDocumentsPath() {
        return fileFactory.getDirectory().getAbsolutePath();
    }

    public boolean isUserSpecific() {
        return false;
    }

    /**
     * Public and replaceable; getDocumentsPath reports whatever directory this returns, by default
     * the platform's document root.
     */
    public static FileFactory fileFactory = new FileFactory() {
        @Override public File getDirectory() {
            return Platform.getInstance().getDocumentRoot();
        }
    };

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int old, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The name is used as given, so names that differ only in case get separate helpers.
     */
    public static synchronized NamedDatabaseHelper getHelper(String databaseName) {
        NamedDatabaseHelper helper = helpers.get(databaseName);
        if (helper == null) {
            helper = new NamedDatabaseHelper(databaseName, 1);
            helpers.put(databaseName, helper);
        }
        return helper;
    }

    public static synchronized void closeAll() {
        for (NamedDatabaseHelper helper : helpers.values()) {
            helper.close();
        }
        helpers.clear();
    }

    public static interface FileFactory {
        public File getDirectory();
    }
}
