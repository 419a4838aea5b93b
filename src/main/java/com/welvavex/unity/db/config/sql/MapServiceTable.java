/*
 * Maps MapService objects to and from rows of the "mapservice" SQLite table. The nested column
 * enum supplies each column's SQL name and type; createTable builds the schema from those
 * definitions, and getItem and setItem convert between a cursor row and ContentValues. getItem
 * reads columns by fixed positions 0 to 10, which follow the enum's declaration order, the same
 * order getSqliteColumns returns. Reordering or inserting constants therefore shifts every index
 * in getItem. One shared instance is exposed as TABLE, and the private constructor keeps callers
 * going through it.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.model.common.MapService;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class MapServiceTable extends ConfigTable<MapService> {

    public static final MapServiceTable TABLE = new MapServiceTable();

    public static final String TABLE_NAME = "mapservice";

    /**
     * Each constant's SQL column name comes from toString, so for example RESTURL becomes
     * "resturl" and IS_IDP_ENABLED becomes "is_idp_enabled".
     */
    public enum MapServiceColumn implements SqliteColumn {
        _ID(SqliteType.INTEGER, SqliteDefault.NULL),
        VERSION(SqliteType.INTEGER, SqliteDefault.NULL),
        ACTIVE(SqliteType.INTEGER, SqliteDefault.NULL),
        DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL),
        RESTURL(SqliteType.TEXT, SqliteDefault.NULL),
        MOBILEURL(SqliteType.TEXT, SqliteDefault.NULL),
        USERNAME(SqliteType.TEXT, SqliteDefault.NULL),
        PASSWORD(SqliteType.TEXT, SqliteDefault.NULL),
        RELATEDSERVICE(SqliteType.INTEGER, SqliteDefault.NULL),
        IS_SECURED(SqliteType.INTEGER, SqliteDefault.NULL),
        IS_IDP_ENABLED(SqliteType.INTEGER, SqliteDefault.NULL);
        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private MapServiceColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        public SqliteType getSqliteType() {
            return mSqliteType;
        }

        public SqliteDefault getSqliteDefault() {
            return mSqliteDefault;
        }

        /**
         * Produces the column fragment used in CREATE TABLE, for example VERSION gives "version"
         * followed by a space and the SQLite name of INTEGER.
         */
        public String getSqliteDefn() {
            return toString() + " " + mSqliteType.getSqliteName();
        }

        @Override
        public String toString() {
            switch (this) {
                case _ID: {
                    return "_id";
                }
                
            	default: {
                    return name().toLowerCase();
                }
            }
        }
    }

    private MapServiceTable() {
    }

    public static void createTable(SQLiteDatabase db) {
        // Because _id is declared PRIMARY KEY ON CONFLICT REPLACE, inserting a row whose id
        // already exists replaces the stored row instead of failing. Every other column is
        // explicitly allowed to be null.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " " +
                "(" + MapServiceColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE," +
                MapServiceColumn.VERSION.getSqliteDefn() + " NULL," +
                MapServiceColumn.ACTIVE.getSqliteDefn() + " NULL," +
                MapServiceColumn.DESCRIPTION.getSqliteDefn() + " NULL," +
                MapServiceColumn.RESTURL.getSqliteDefn() + " NULL," +
                MapServiceColumn.MOBILEURL.getSqliteDefn() + " NULL," +
                MapServiceColumn.USERNAME.getSqliteDefn() + " NULL," +
                MapServiceColumn.PASSWORD.getSqliteDefn() + " NULL," +
                MapServiceColumn.RELATEDSERVICE.getSqliteDefn() + " NULL," +
                MapServiceColumn.IS_SECURED.getSqliteDefn() + " NULL," +
                MapServiceColumn.IS_IDP_ENABLED.getSqliteDefn() + " NULL);");
    }

    public static void destroyTable(SQLiteDatabase db) {
        // IF EXISTS turns dropping a table that was never created into a no-op rather than an
        // error.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return MapServiceColumn.values();
    }

    @Override
    public MapService getItem(Cursor cursor) {
        MapService mapService = new MapService();
        // Positions 0 to 10 must match the enum ordinals, for example position 4 is RESTURL
        // because it is the fifth constant.
        mapService.setId(DbUtils.getLong(cursor, 0, MapServiceColumn._ID));
        mapService.setVersion(DbUtils.getLong(cursor, 1, MapServiceColumn.VERSION));
        mapService.setActive(DbUtils.getBoolean(cursor, 2, MapServiceColumn.ACTIVE));
        mapService.setDescription(DbUtils.getString(cursor, 3, MapServiceColumn.DESCRIPTION));
        mapService.setRestUrl(DbUtils.getString(cursor, 4, MapServiceColumn.RESTURL));
        mapService.setMobileUrl(DbUtils.getString(cursor, 5, MapServiceColumn.MOBILEURL));
        mapService.setUserName(DbUtils.getString(cursor, 6, MapServiceColumn.USERNAME));
        mapService.setPassword(DbUtils.getString(cursor, 7, MapServiceColumn.PASSWORD));
        // Only the related service's id is stored, so a non-null value is rebuilt as a stub
        // MapService that carries just that id. A null column leaves the related service unset.
        Long relatedServiceId = DbUtils.getLong(cursor, 8, MapServiceColumn.RELATEDSERVICE);
        if (relatedServiceId != null) {
            MapService relatedService = new MapService();
            relatedService.setId(relatedServiceId);
            mapService.setRelatedService(relatedService);
        }
        // IS_SECURED and IS_IDP_ENABLED are INTEGER columns, and DbUtils.getBoolean turns them
        // back into booleans.
        mapService.setSecured(DbUtils.getBoolean(cursor, 9, MapServiceColumn.IS_SECURED));
        mapService.setIdpEnabled(DbUtils.getBoolean(cursor, 10, MapServiceColumn.IS_IDP_ENABLED));
        return mapService;
    }

    @Override
    public ContentValues setItem(MapService mapService) {
        ContentValues contentValues = new ContentValues();
        // The id is written along with the other fields, so saving an object whose id already
        // exists replaces that row under the primary key's conflict rule.
        DbUtils.put(contentValues, MapServiceColumn._ID, mapService.getId());
        DbUtils.put(contentValues, MapServiceColumn.VERSION, mapService.getVersion());
        DbUtils.put(contentValues, MapServiceColumn.ACTIVE, mapService.isActive());
        DbUtils.put(contentValues, MapServiceColumn.DESCRIPTION, mapService.getDescription());
        DbUtils.put(contentValues, MapServiceColumn.RESTURL, mapService.getRestUrl());
        DbUtils.put(contentValues, MapServiceColumn.MOBILEURL, mapService.getMobileUrl());
        DbUtils.put(contentValues, MapServiceColumn.USERNAME, mapService.getUserName());
        DbUtils.put(contentValues, MapServiceColumn.PASSWORD, mapService.getPassword());
        // This mirrors getItem: a null related service stores null, otherwise only its id is
        // stored.
        DbUtils.put(contentValues, MapServiceColumn.RELATEDSERVICE,
                mapService.getRelatedService() != null ? mapService.getRelatedService().getId() : null);
        DbUtils.put(contentValues, MapServiceColumn.IS_SECURED, mapService.isSecured());
        DbUtils.put(contentValues, MapServiceColumn.IS_IDP_ENABLED, mapService.isIdpEnabled());
        return contentValues;
    }
}
