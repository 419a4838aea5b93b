/*
 * Converts FeatureLayerDefinitionData objects to rows of the featurelayerdefinition table and
 * back. A row holds the layer URL, name, geometry type text, renderer JSON, display field, scale
 * range, an attachment flag, subtype settings and a web map layer id. The single TABLE instance
 * serves the ConfigTable base, and the column enum drives both the schema and the column list.
 * getItem reads twelve columns by positions 0 to 11, and setItem writes each getter to its
 * matching column. A composite primary key on (featurelayerurl, webmaplayerid) with ON CONFLICT
 * REPLACE means saving the same URL for the same web map layer id replaces the row. The same URL
 * under different web map layer ids gives separate rows.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class FeatureLayerDefinitionTable extends ConfigTable<FeatureLayerDefinitionData> {
    public static final String TABLE_NAME = "featurelayerdefinition";
    public static final FeatureLayerDefinitionTable TABLE = new FeatureLayerDefinitionTable();

    /**
     * getItem depends on this constant order: FEATURELAYERURL is position 0 and WEBMAPLAYERID is
     * the last, at position 11.
     */
    public enum FeatureLayerDefinitionColumn implements SqliteColumn {
        FEATURELAYERURL(SqliteType.TEXT, SqliteDefault.NULL),
        NAME(SqliteType.TEXT, SqliteDefault.NULL),
        GEOMETRYTYPE(SqliteType.TEXT, SqliteDefault.NULL),
        RENDERER(SqliteType.TEXT, SqliteDefault.NULL),
        DISPLAYFIELDNAME(SqliteType.TEXT, SqliteDefault.NULL),
        /**
         * createTable declares MINSCALE and MAXSCALE NOT NULL with no DEFAULT, so a row needs real
         * numbers in both.
         */
        MINSCALE(SqliteType.FLOAT, SqliteDefault.EMPTY),
        MAXSCALE(SqliteType.FLOAT, SqliteDefault.EMPTY),
        /**
         * Holds a boolean as an INTEGER, written and read through the DbUtils boolean overloads.
         */
        ALLOWATTACHMENTS(SqliteType.INTEGER, SqliteDefault.NULL),
        DEFAULTSUBTYPECODE(SqliteType.TEXT, SqliteDefault.NULL),
        SUBTYPEFIELD(SqliteType.TEXT, SqliteDefault.NULL),
        SUBTYPES(SqliteType.TEXT, SqliteDefault.NULL),
        WEBMAPLAYERID(SqliteType.TEXT, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        FeatureLayerDefinitionColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
            // The lowercase names must match the literal "featurelayerurl" and "webmaplayerid" in
            // the PRIMARY KEY clause, so renaming either constant breaks the key.
            return name().toLowerCase();
        }

        @Override
        public SqliteType getSqliteType() {
            return mSqliteType;
        }

        @Override
        public SqliteDefault getSqliteDefault() {
            return mSqliteDefault;
        }

        @Override
        public String getSqliteDefn() {
            return toString() + " " + mSqliteType.getSqliteName();
        }
    }

    public static void createTable(SQLiteDatabase db) {
        // Apart from the two scale columns every column is nullable. SQLite lets non-integer
        // primary key columns hold NULL, and NULLs never compare equal, so rows with a null
        // webmaplayerid do not replace one another.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + FeatureLayerDefinitionColumn.FEATURELAYERURL.getSqliteDefn() + " ,"
                + FeatureLayerDefinitionColumn.NAME.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.GEOMETRYTYPE.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.RENDERER.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.DISPLAYFIELDNAME.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.MINSCALE.getSqliteDefn() + " NOT NULL,"
                + FeatureLayerDefinitionColumn.MAXSCALE.getSqliteDefn() + " NOT NULL,"
                + FeatureLayerDefinitionColumn.ALLOWATTACHMENTS.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.DEFAULTSUBTYPECODE.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.SUBTYPEFIELD.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.SUBTYPES.getSqliteDefn() + ","
                + FeatureLayerDefinitionColumn.WEBMAPLAYERID.getSqliteDefn()
                + ", PRIMARY KEY (featurelayerurl, webmaplayerid) ON CONFLICT REPLACE"
                + ");"
        );
    }

    public static void destroyTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private FeatureLayerDefinitionTable() { }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        return FeatureLayerDefinitionColumn.values();
    }

    @Override
    public String getDefaultSortOrder() {
        // Returns null, so no default sort column is named.
        return null;
    }

    @Override
    public FeatureLayerDefinitionData getItem(Cursor cursor)
    {
        String featureLayerUrl     = DbUtils.getString (cursor, 0, FeatureLayerDefinitionColumn.FEATURELAYERURL);
        String name                = DbUtils.getString (cursor, 1, FeatureLayerDefinitionColumn.NAME);
        // Geometry type and renderer are passed on as raw text. No parsing happens here, so
        // invalid JSON is only noticed by whoever reads it later.
        String geometryTypeStr     = DbUtils.getString (cursor, 2, FeatureLayerDefinitionColumn.GEOMETRYTYPE);
        String rendererJson        = DbUtils.getString (cursor, 3, FeatureLayerDefinitionColumn.RENDERER);
        String displayFieldName    = DbUtils.getString (cursor, 4, FeatureLayerDefinitionColumn.DISPLAYFIELDNAME);
        // The scale values are read as Double objects and passed to the data object unchanged.
        Double minScale            = DbUtils.getDouble (cursor, 5, FeatureLayerDefinitionColumn.MINSCALE);
        Double maxScale            = DbUtils.getDouble (cursor, 6, FeatureLayerDefinitionColumn.MAXSCALE);
        Boolean allowAttachments   = DbUtils.getBoolean(cursor, 7, FeatureLayerDefinitionColumn.ALLOWATTACHMENTS);
        String defaultSubtypeCode  = DbUtils.getString (cursor, 8, FeatureLayerDefinitionColumn.DEFAULTSUBTYPECODE);
        String subtypeField        = DbUtils.getString (cursor, 9, FeatureLayerDefinitionColumn.SUBTYPEFIELD);
        String subtypes            = DbUtils.getString (cursor, 10, FeatureLayerDefinitionColumn.SUBTYPES);
        String webMapLayerId       = DbUtils.getString (cursor, 11, FeatureLayerDefinitionColumn.WEBMAPLAYERID);

        return new FeatureLayerDefinitionData(featureLayerUrl, name, geometryTypeStr, rendererJson, displayFieldName, minScale, maxScale, allowAttachments, defaultSubtypeCode, subtypeField, subtypes, webMapLayerId);
    }

    @Override
    public ContentValues setItem(FeatureLayerDefinitionData item)
    {
        ContentValues contentValues = new ContentValues();
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.FEATURELAYERURL, item.getFeatureLayerUrl());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.NAME, item.getName());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.GEOMETRYTYPE, item.getGeometryTypeStr());
        // The renderer column holds the drawing-info JSON. getItem passes that same text back to
        // the constructor as rendererJson, so a save and load gives the same string.
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.RENDERER, item.getDrawingInfoJson());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.DISPLAYFIELDNAME, item.getDisplayFieldName());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.MINSCALE, item.getMinScale());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.MAXSCALE, item.getMaxScale());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.ALLOWATTACHMENTS, item.isAllowAttachments());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.DEFAULTSUBTYPECODE, item.getDefaultSubtypeCode());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.SUBTYPEFIELD, item.getSubtypeField());
        // Subtypes are kept as one text value, in whatever form the data object supplies.
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.SUBTYPES, item.getSubtypes());
        DbUtils.put(contentValues, FeatureLayerDefinitionColumn.WEBMAPLAYERID, item.getWebMapLayerId());
        return contentValues;
    }
}
