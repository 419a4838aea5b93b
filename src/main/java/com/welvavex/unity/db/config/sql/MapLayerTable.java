/*
 * Maps MapLayer objects to rows of the maplayer SQLite table and back. The column enum supplies
 * names, types and constraint text, createTable joins them in enum order, and getItem reads a
 * cursor by positions 0 to 16 in that same order. setItem builds ContentValues from a MapLayer,
 * and writes the linked map service as its id. Queries that use getDefaultSortOrder get layers in
 * ascending sortorder, the one column besides the key that is declared NOT NULL.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.model.common.MapLayer;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class MapLayerTable extends ConfigTable<MapLayer> {
	public enum MapLayerColumn implements SqliteColumn {
		/**
		 * This is the only column with a key constraint. ON CONFLICT REPLACE makes a layer saved
		 * with an existing id replace the stored row.
		 */
		_ID(SqliteType.INTEGER, SqliteDefault.NULL, "PRIMARY KEY ON CONFLICT REPLACE"),
		MAPSERVICE(SqliteType.INTEGER, SqliteDefault.NULL, "NULL"),
		LABEL(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		FEATURETYPE(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		LAYERINDEX(SqliteType.INTEGER, SqliteDefault.NULL, "NULL"),
		LAYERTYPE(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		VIEWABLE(SqliteType.INTEGER, SqliteDefault.NULL, "NULL"),
		LAYERNAME(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		WORKORDERASSET(SqliteType.INTEGER, SqliteDefault.NULL, "NULL"),
		IDENTITYCOLUMN(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		/**
		 * NOT NULL, so every stored layer needs a sort order, and getDefaultSortOrder depends on
		 * this column.
		 */
		SORTORDER(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		LAYERDEFINITIONJSON(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		OPACITY(SqliteType.FLOAT, SqliteDefault.NULL, "NULL"),
		POPUPINFOJSON(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		SPATIALREFERENCE(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		ONLINE(SqliteType.INTEGER, SqliteDefault.NULL, "NULL"),
		WEBMAPLAYERID(SqliteType.TEXT, SqliteDefault.NULL, "NULL");

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;
		private final String columnConfig;

		MapLayerColumn(SqliteType aSqliteType, SqliteDefault aSqliteDefault, String aColumnConfig) {
			mSqliteType = aSqliteType;
			mSqliteDefault = aSqliteDefault;
			columnConfig = aColumnConfig;
		}

		@Override
		public String toString() {
			// _ID maps to "_id" through its own case. Every other constant uses its lowercased
			// name, for example WEBMAPLAYERID becomes "webmaplayerid".
			switch (this) {
			case _ID:
				return "_id";
			default:
				return name().toLowerCase();
			}
		}

		public SqliteType getSqliteType() {
			return mSqliteType;
		}

		public SqliteDefault getSqliteDefault() {
			return mSqliteDefault;
		}

		public String getSqliteDefn() {
			return toString() + " " + mSqliteType.getSqliteName();
		}

		public String getColumnDefinition() {
			// For example SORTORDER yields "sortorder", the SQLite type name for INTEGER, then
			// "NOT NULL".
			return getSqliteDefn() + " " + columnConfig;
		}
	} 

	public static final String TABLE_NAME = "maplayer";

	public static final MapLayerTable TABLE = new MapLayerTable();

    public static void createTable(SQLiteDatabase aDatabase) {
        // Columns appear in enum order, the same order as getItem's indexes, so the three lists
        // must change together.
        aDatabase.execSQL("CREATE TABLE " + TABLE_NAME + " (" 
        				+ MapLayerColumn._ID.getColumnDefinition() + "," 
        				+ MapLayerColumn.MAPSERVICE.getColumnDefinition() + "," 
        				+ MapLayerColumn.LABEL.getColumnDefinition() + ","
        				+ MapLayerColumn.FEATURETYPE.getColumnDefinition() + ","
        				+ MapLayerColumn.LAYERINDEX.getColumnDefinition() + ","
        				+ MapLayerColumn.LAYERTYPE.getColumnDefinition() + ","
        				+ MapLayerColumn.VIEWABLE.getColumnDefinition() + ","
        				+ MapLayerColumn.LAYERNAME.getColumnDefinition() + ","
        				+ MapLayerColumn.WORKORDERASSET.getColumnDefinition() + ","
        				+ MapLayerColumn.IDENTITYCOLUMN.getColumnDefinition() + ","
        				+ MapLayerColumn.SORTORDER.getColumnDefinition() + ","
        				+ MapLayerColumn.LAYERDEFINITIONJSON.getColumnDefinition() + "," 
        				+ MapLayerColumn.OPACITY.getColumnDefinition() + ","
        				+ MapLayerColumn.POPUPINFOJSON.getColumnDefinition() + ","
        				+ MapLayerColumn.SPATIALREFERENCE.getColumnDefinition() + ","
        				+ MapLayerColumn.ONLINE.getColumnDefinition() + ","
        				+ MapLayerColumn.WEBMAPLAYERID.getColumnDefinition() 
        				+ ");");
    }

    /**
     * Does nothing if the table is absent, so it can run before createTable when the table is
     * rebuilt.
     */
    public static void destroyTable(SQLiteDatabase aDatabase) {
        aDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

	/**
	 * Private, so TABLE is the only instance.
	 */
	private MapLayerTable() {
		super();
	}	

	@Override
	public String getTableName() {	
			return TABLE_NAME;
	}
	
	public SqliteColumn[] getSqliteColumns() {
		return MapLayerColumn.values();
	}
	
	public String getDefaultSortOrder() {
		// String concatenation calls toString on the constant, giving "sortorder ASC", so lower
		// sort order values come first.
		return MapLayerColumn.SORTORDER + " ASC";
	}

	@Override
	public MapLayer getItem(Cursor cursor) {
		MapLayer mapLayer = MapLayer.create();

		// The index is the column's position in the enum: 0 is _id and 16 is webmaplayerid.
		mapLayer.setId(DbUtils.getLong(cursor, 0, MapLayerColumn._ID));
		// Only the map service id is restored. setItem instead reads it through getMapService,
		// which this method does not set.
		mapLayer.setMapServiceId(DbUtils.getLong(cursor, 1, MapLayerColumn.MAPSERVICE));
		mapLayer.setLabel(DbUtils.getString(cursor, 2, MapLayerColumn.LABEL));
		mapLayer.setFeatureType(DbUtils.getString(cursor, 3, MapLayerColumn.FEATURETYPE));
		// layerindex and sortorder are read with getInt, while the other integer key columns are
		// read with getLong.
		mapLayer.setLayerIndex(DbUtils.getInt(cursor, 4, MapLayerColumn.LAYERINDEX));
		mapLayer.setLayerType(DbUtils.getString(cursor, 5, MapLayerColumn.LAYERTYPE));
		mapLayer.setViewable(DbUtils.getBoolean(cursor, 6, MapLayerColumn.VIEWABLE));
		mapLayer.setLayerName(DbUtils.getString(cursor, 7, MapLayerColumn.LAYERNAME));
		mapLayer.setWorkOrderAsset(DbUtils.getBoolean(cursor, 8, MapLayerColumn.WORKORDERASSET));
		mapLayer.setIdentityColumn(DbUtils.getString(cursor, 9, MapLayerColumn.IDENTITYCOLUMN));
		mapLayer.setSortOrder(DbUtils.getInt(cursor, 10, MapLayerColumn.SORTORDER));
		mapLayer.setLayerDefinitionJson(DbUtils.getString(cursor, 11, MapLayerColumn.LAYERDEFINITIONJSON));
		// Opacity is a nullable FLOAT column read with getFloat.
		mapLayer.setOpacity(DbUtils.getFloat(cursor, 12, MapLayerColumn.OPACITY));
		mapLayer.setPopupInfoJson(DbUtils.getString(cursor, 13, MapLayerColumn.POPUPINFOJSON));
		mapLayer.setSpatialReferenceText(DbUtils.getString(cursor, 14, MapLayerColumn.SPATIALREFERENCE));
		mapLayer.setOnline(DbUtils.getBoolean(cursor, 15, MapLayerColumn.ONLINE));
		mapLayer.setWebMapLayerId(DbUtils.getString(cursor, 16, MapLayerColumn.WEBMAPLAYERID));

		return mapLayer;
	}

	@Override
	public ContentValues setItem(MapLayer item) {
		final ContentValues cv = new ContentValues();
		DbUtils.put(cv, MapLayerColumn._ID, item.getId());
		// Reads the id through getMapService(), so a layer must have its map service attached
		// before it is written, or this call throws a NullPointerException.
		DbUtils.put(cv, MapLayerColumn.MAPSERVICE, item.getMapService().getId());
		DbUtils.put(cv, MapLayerColumn.LABEL, item.getLabel());
		DbUtils.put(cv, MapLayerColumn.FEATURETYPE, item.getFeatureType());
		DbUtils.put(cv, MapLayerColumn.LAYERINDEX, item.getLayerIndex());
		DbUtils.put(cv, MapLayerColumn.LAYERTYPE, item.getLayerType());
		DbUtils.put(cv, MapLayerColumn.VIEWABLE, item.isViewable());
		DbUtils.put(cv, MapLayerColumn.LAYERNAME, item.getLayerName());
		DbUtils.put(cv, MapLayerColumn.WORKORDERASSET, item.isWorkOrderAsset());
		DbUtils.put(cv, MapLayerColumn.IDENTITYCOLUMN, item.getIdentityColumn());
		// Always written, and the NOT NULL constraint rejects the row if the value is null.
		DbUtils.put(cv, MapLayerColumn.SORTORDER, item.getSortOrder());
		DbUtils.put(cv, MapLayerColumn.LAYERDEFINITIONJSON, item.getLayerDefinitionJson());
		DbUtils.put(cv, MapLayerColumn.OPACITY, item.getOpacity());
		DbUtils.put(cv, MapLayerColumn.POPUPINFOJSON, item.getPopupInfoJson());
		DbUtils.put(cv, MapLayerColumn.SPATIALREFERENCE, item.getSpatialReferenceText());
		DbUtils.put(cv, MapLayerColumn.ONLINE, item.isOnline());
		DbUtils.put(cv, MapLayerColumn.WEBMAPLAYERID, item.getWebMapLayerId());

		return cv;
	}
}
