/*
 * Defines the schema for two SQLite files, a main one and a temp one, both at version 2. init
 * builds one helper for each, once, or again when asked to reinitialize. onCreate makes the shared
 * tables in both files and two device tables only in the main one. onUpgrade brings a version 1
 * file up by creating two tables and adding columns, and any downgrade is logged and refused with
 * an exception.
 */
package com.welvavex.common.db;

import com.welvavex.common.model.location.ConnectionType;
import com.welvavex.common.model.location.CorrectionType;
import com.welvavex.common.model.location.Device;
import com.welvavex.common.model.location.NtripServer;
import com.welvavex.common.model.location.NtripSource;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.model.location.PositioningConfigDevice;
import com.welvavex.common.util.LogUtils;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class TPSDKDatabaseHelper extends CommonDatabaseHelper {

    public final static String DATABASE_NAME = "tpsdk.db";
    public final static String TMP_DATABASE_NAME = "tpsdk_temp.db";

    /**
     * Set by the first init and read only inside the synchronized init, so it is guarded by the
     * class lock.
     */
    private static boolean initialized;

    private static final int DATABASE_VERSION = 2;

    private final boolean tempDb;

    /** Creates helpers for both the main and temp databases. */
    public static void init() {
        init(false);
    }

    /**
     * With reinitialize true, both helpers are built again even when init has already run.
     */
    public static synchronized void init(boolean reinitialize) {
        if (!initialized || reinitialize) {
            new TPSDKDatabaseHelper(true);
            new TPSDKDatabaseHelper(false);
            initialized = true;
        }
    }

    public TPSDKDatabaseHelper(boolean tempDb) {
        super(tempDb ? TMP_DATABASE_NAME : DATABASE_NAME, DATABASE_VERSION);
        this.tempDb = tempDb;
    }

    public boolean isUserSpecific() {
        return true;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ConnectionType.TABLE.createTable(db);
        NtripServer.TABLE.createTable(db);
        PositioningConfig.TABLE.createTable(db);
        CorrectionType.TABLE.createTable(db);
        NtripSource.TABLE.createTable(db);
        // Device and PositioningConfigDevice exist only in the main file, never in the temp one.
        if (!tempDb) {
            Device.TABLE.createTable(db);
            PositioningConfigDevice.TABLE.createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 file gains the two tables and these columns; every added column allows NULL,
        // so existing rows read it as NULL.
        if (oldVersion < 2) {
            CorrectionType.TABLE.createTable(db);
            NtripSource.TABLE.createTable(db);
            db.execSQL("ALTER TABLE positioningConfig ADD COLUMN primaryType INTEGER NULL");
            db.execSQL("ALTER TABLE positioningConfig ADD COLUMN secondaryType INTEGER NULL");
            db.execSQL("ALTER TABLE positioningConfig ADD COLUMN ntripSource INTEGER NULL");
            db.execSQL("ALTER TABLE ntripServer ADD COLUMN userName TEXT NULL");
            db.execSQL("ALTER TABLE ntripServer ADD COLUMN password TEXT NULL");
            db.execSQL("ALTER TABLE ntripServer ADD COLUMN url TEXT null");
            db.execSQL("ALTER TABLE ntripServer ADD COLUMN port INTEGER NULL");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The message names whether the temp or the live file was being downgraded.
        String msg = "Downgrade " + (tempDb ? "Temp" : "LIVE") + " tpsdk database from version " + oldVersion + " to " + newVersion + " is not supported";
        LogUtils.e(msg);
        throw new RuntimeException(msg);
    }
}
