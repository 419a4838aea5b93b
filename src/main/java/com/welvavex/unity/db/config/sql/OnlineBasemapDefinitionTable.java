/*
 * Converts basemap definition records to and from SQLite rows, using the basemap URL as the key.
 * The column enum gives each column its name and SQLite type. createTable builds the schema from
 * those pieces, and getItem and setItem convert between a cursor row or ContentValues and
 * BasemapDefinitionData. getItem reads columns by fixed positions 0 to 13, so it relies on the
 * cursor returning columns in the enum's declaration order, which getSqliteColumns exposes through
 * values(). The constructor is private, so TABLE is the only instance.
 */
package com.welvavex.unity.db.config.sql;

import static com.welvavex.common.db.SqliteDefault.EMPTY;
import static com.welvavex.common.db.SqliteDefault.NULL;
import static com.welvavex.common.db.SqliteType.FLOAT;
import static com.welvavex.common.db.SqliteType.INTEGER;
import static com.welvavex.common.db.SqliteType.TEXT;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.BasemapDefinitionData;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Table for BaseMapDefinition records.
 *
 */
public final class OnlineBasemapDefinitionTable extends ConfigTable<BasemapDefinitionData> {

    /**
     * The same name is used in the CREATE and DROP statements and returned by getTableName, so all
     * three stay in step.
     */
    public static final String TABLE_NAME = "onlinebasemapdefinition";
    
    /**
     * This is the one shared instance, because the private constructor prevents any other.
     */
    public static final OnlineBasemapDefinitionTable TABLE = new OnlineBasemapDefinitionTable();

    /**
     * Declaration order must match the positions getItem reads: BASEMAPURL is 0, SPATIALREFERENCE
     * is 1, and so on up to SPATIALREFERENCE_WKT at 13. Inserting or moving a constant shifts
     * every positional read after it. createTable does not use the SqliteDefault argument; it is
     * only exposed through getSqliteDefault.
     */
    public static enum OnlineBasemapDefinitionColumn implements SqliteColumn {
    	BASEMAPURL(TEXT, NULL),
    	SPATIALREFERENCE(INTEGER, NULL),
        UNIT(TEXT, NULL),
        MINSCALE(FLOAT, EMPTY),
        MAXSCALE(FLOAT, EMPTY),
        FULLEXTENTXMIN(FLOAT, EMPTY),
        FULLEXTENTYMIN(FLOAT, EMPTY),
        FULLEXTENTXMAX(FLOAT, EMPTY),
        FULLEXTENTYMAX(FLOAT, EMPTY),
        TITLE(TEXT, NULL),
        AUTHOR(TEXT, NULL),
        COPYRIGHTTEXT(TEXT, NULL),
        SINGLEFUSEDMAPCACHE(INTEGER, NULL), 
        SPATIALREFERENCE_WKT(TEXT, NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private OnlineBasemapDefinitionColumn(final SqliteType sqliteType,
                                      final SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        /**
         * The SQL column name is the constant name in lower case, so SPATIALREFERENCE_WKT becomes
         * "spatialreference_wkt".
         */
        @Override
        public String toString() {
            return name().toLowerCase();
        }

        public SqliteType getSqliteType() {
            return mSqliteType;
        }

		public SqliteDefault getSqliteDefault() {
			return mSqliteDefault;
		}

		/**
		 * Builds the "name type" fragment that createTable follows with constraints such as NOT
		 * NULL or PRIMARY KEY.
		 */
		public String getSqliteDefn() {
			return toString() + " " + mSqliteType.getSqliteName();
		}
		
    }

    /**
     * BASEMAPURL is the primary key with ON CONFLICT REPLACE, so inserting a row with a URL that
     * already exists replaces the old row instead of failing. The spatial reference, both scales
     * and all four extent values are NOT NULL, so a row missing any of them is rejected. Because
     * this is a plain CREATE TABLE, it fails when the table already exists, so call destroyTable
     * first when rebuilding.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
            + OnlineBasemapDefinitionColumn.BASEMAPURL.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE,"
            + OnlineBasemapDefinitionColumn.SPATIALREFERENCE.getSqliteDefn() + " NOT NULL,"
            + OnlineBasemapDefinitionColumn.UNIT.getSqliteDefn() + ","
            + OnlineBasemapDefinitionColumn.MINSCALE.getSqliteDefn() + " NOT NULL,"
            + OnlineBasemapDefinitionColumn.MAXSCALE.getSqliteDefn() + " NOT NULL,"
            + OnlineBasemapDefinitionColumn.FULLEXTENTXMIN.getSqliteDefn() + " NOT NULL,"
            + OnlineBasemapDefinitionColumn.FULLEXTENTYMIN.getSqliteDefn() + " NOT NULL,"
            + OnlineBasemapDefinitionColumn.FULLEXTENTXMAX.getSqliteDefn() + " NOT NULL,"
            + OnlineBasemapDefinitionColumn.FULLEXTENTYMAX.getSqliteDefn() + " NOT NULL,"
            + OnlineBasemapDefinitionColumn.TITLE.getSqliteDefn() + ","
            + OnlineBasemapDefinitionColumn.AUTHOR.getSqliteDefn() + ","
            + OnlineBasemapDefinitionColumn.COPYRIGHTTEXT.getSqliteDefn()+ ","
            + OnlineBasemapDefinitionColumn.SINGLEFUSEDMAPCACHE.getSqliteDefn()+ ","
            + OnlineBasemapDefinitionColumn.SPATIALREFERENCE_WKT.getSqliteDefn() + ");");
    }

    /**
     * IF EXISTS turns this into a no-op when the table is absent, so it can safely run before
     * createTable.
     */
    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private OnlineBasemapDefinitionTable() {
        super();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * values() returns the columns in declaration order, which is the order getItem's positional
     * reads depend on.
     */
    public SqliteColumn[] getSqliteColumns() {
        return OnlineBasemapDefinitionColumn.values();
    }

    /**
     * Returns null, so this table supplies no default ordering.
     */
    public String getDefaultSortOrder() {
        return null;
    }

    @Override
    public BasemapDefinitionData getItem(final Cursor cursor) {
    	String basemapUrl = DbUtils.getString(cursor, 0, OnlineBasemapDefinitionColumn.BASEMAPURL);
    	Integer spatialReferenceWkid = DbUtils.getInt(cursor, 1, OnlineBasemapDefinitionColumn.SPATIALREFERENCE);
    	String unitStr = DbUtils.getString(cursor, 2, OnlineBasemapDefinitionColumn.UNIT);
        Double minScale = DbUtils.getDouble(cursor, 3, OnlineBasemapDefinitionColumn.MINSCALE);
        Double maxScale = DbUtils.getDouble(cursor, 4, OnlineBasemapDefinitionColumn.MAXSCALE);
        Double fullExtentXmin  = DbUtils.getDouble(cursor, 5, OnlineBasemapDefinitionColumn.FULLEXTENTXMIN);
        Double fullExtentYmin = DbUtils.getDouble(cursor, 6, OnlineBasemapDefinitionColumn.FULLEXTENTYMIN);
        Double fullExtentXmax = DbUtils.getDouble(cursor, 7, OnlineBasemapDefinitionColumn.FULLEXTENTXMAX);
        Double fullExtentYmax = DbUtils.getDouble(cursor, 8, OnlineBasemapDefinitionColumn.FULLEXTENTYMAX);
        String title = DbUtils.getString(cursor, 9, OnlineBasemapDefinitionColumn.TITLE);
        String author = DbUtils.getString(cursor, 10, OnlineBasemapDefinitionColumn.AUTHOR);
        String copyrightText = DbUtils.getString(cursor, 11, OnlineBasemapDefinitionColumn.COPYRIGHTTEXT);
        boolean singleFusedMapCache = DbUtils.getBoolean(cursor, 12, OnlineBasemapDefinitionColumn.SINGLEFUSEDMAPCACHE);  
        String spatialReferenceWkt = DbUtils.getString(cursor, 13, OnlineBasemapDefinitionColumn.SPATIALREFERENCE_WKT);
        // The first constructor argument is false for every row built from this table.
        return new BasemapDefinitionData(
        		false, basemapUrl, spatialReferenceWkid, unitStr, minScale, maxScale,
        		fullExtentXmin, fullExtentYmin, fullExtentXmax, fullExtentYmax,
        		title, author, copyrightText, singleFusedMapCache, spatialReferenceWkt);
    }

    @Override
    public ContentValues setItem(final BasemapDefinitionData item) {
        final ContentValues val = new ContentValues();
        DbUtils.put(val, OnlineBasemapDefinitionColumn.BASEMAPURL, item.getBasemapUrl());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.SPATIALREFERENCE, item.getSpatialReferenceWkid());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.UNIT, item.getUnitStr());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.MINSCALE, item.getMinScale());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.MAXSCALE, item.getMaxScale());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.FULLEXTENTXMIN, item.getFullExtentXmin());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.FULLEXTENTYMIN, item.getFullExtentYmin());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.FULLEXTENTXMAX, item.getFullExtentXmax());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.FULLEXTENTYMAX, item.getFullExtentYmax());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.TITLE, item.getTitle());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.AUTHOR, item.getAuthor());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.COPYRIGHTTEXT, item.getCopyrightText());
        // A boolean is written into an INTEGER column, and getItem reads it back with
        // DbUtils.getBoolean.
        DbUtils.put(val, OnlineBasemapDefinitionColumn.SINGLEFUSEDMAPCACHE,              
        item.isSingleFusedMapCache());
        DbUtils.put(val, OnlineBasemapDefinitionColumn.SPATIALREFERENCE_WKT, item.getSpatialReferenceWkt());
        return val;
    }
}
