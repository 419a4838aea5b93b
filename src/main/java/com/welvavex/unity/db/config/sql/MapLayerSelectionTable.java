/*
 * Stores MapLayerSelection objects in the maplayerselection SQLite table and reads them back. The
 * column enum describes each column's type and constraint text; createTable joins the definitions
 * in enum order and adds the primary key clause to the id column itself. The class cannot be
 * constructed from outside, so the shared TABLE instance is the only one, and callers use it for
 * the row-to-object mapping in getItem and setItem. getItem reads sixteen columns by position, so
 * its input must list them in enum order, as getSqliteColumns returns them.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.model.common.MapLayerSelection;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class MapLayerSelectionTable extends ConfigTable<MapLayerSelection> {

	public enum MapLayerSelectionColumn implements SqliteColumn {
		/**
		 * ID only declares NOT NULL here. Its primary key and replace-on-conflict rule are
		 * appended in createTable, so getColumnDefinition on its own does not describe the key.
		 */
		ID(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		ACTIVE(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		VERSION(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		APPLICATION_ID(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		/**
		 * Holds only the id of the related map layer. setItem takes it from the attached MapLayer
		 * object, and getItem restores just this id.
		 */
		MAPLAYER_ID(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		SELECTED(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		SEARCHABLE(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		SEARCHSELECTED(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		/**
		 * Stored as text and NOT NULL, so setItem must be given a recorder type that is not null
		 * or the insert is rejected.
		 */
		RECORDERTYPE(SqliteType.TEXT, SqliteDefault.NULL, "NOT NULL"),
		DOWNLOADINTERVAL(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		CHILDASSET(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		LAYERDEFINITIONJSON(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		/**
		 * Unlike the other numeric columns, opacity is a nullable FLOAT and is read with getFloat.
		 */
		OPACITY(SqliteType.FLOAT, SqliteDefault.NULL, "NULL"),
		EXTENTJSON(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		POPUPINFOJSON(SqliteType.TEXT, SqliteDefault.NULL, "NULL");

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;
		private final String columnConfig;

		MapLayerSelectionColumn(SqliteType aSqliteType, SqliteDefault aSqliteDefault, String aColumnConfig) {
			mSqliteType = aSqliteType;
			mSqliteDefault = aSqliteDefault;
			columnConfig = aColumnConfig;
		}

		@Override
		public String toString() {
			// SQL column names are the lowercased constant names, for example APPLICATION_ID
			// becomes "application_id".
			return name().toLowerCase();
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
			// Combines the name, the SQLite type name and the constraint text, each separated by
			// one space.
			return getSqliteDefn() + " " + columnConfig;
		}
	}

	public static final String TABLE_NAME = "maplayerselection";

	/**
	 * The private constructor makes this the only instance.
	 */
	public static final MapLayerSelectionTable TABLE = new MapLayerSelectionTable();

	public static void createTable(SQLiteDatabase aDatabase) {
		// The key clause is added to the ID definition here, giving "id", its type, "NOT NULL
		// PRIMARY KEY ON CONFLICT REPLACE". A row saved with an existing id therefore replaces the
		// stored row.
		aDatabase.execSQL("CREATE TABLE " + TABLE_NAME + " (" 
				+ MapLayerSelectionColumn.ID.getColumnDefinition() + " PRIMARY KEY ON CONFLICT REPLACE," 
				+ MapLayerSelectionColumn.ACTIVE.getColumnDefinition() + ","
				+ MapLayerSelectionColumn.VERSION.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.DESCRIPTION.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.APPLICATION_ID.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.MAPLAYER_ID.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.SELECTED.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.SEARCHABLE.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.SEARCHSELECTED.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.RECORDERTYPE.getColumnDefinition() + ","
				+ MapLayerSelectionColumn.DOWNLOADINTERVAL.getColumnDefinition() + ","
				+ MapLayerSelectionColumn.CHILDASSET.getColumnDefinition() + ","
				+ MapLayerSelectionColumn.LAYERDEFINITIONJSON.getColumnDefinition() + "," 
				+ MapLayerSelectionColumn.OPACITY.getColumnDefinition() + ","
				+ MapLayerSelectionColumn.EXTENTJSON.getColumnDefinition() + ","
				+ MapLayerSelectionColumn.POPUPINFOJSON.getColumnDefinition() 
				+ ");");
	}

	/**
	 * IF EXISTS lets this run when the table was never created, for example just before
	 * createTable when rebuilding it.
	 */
	public static void destroyTable(SQLiteDatabase aDatabase) {
		aDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	private MapLayerSelectionTable() {
		super();
	}	

	@Override
	public String getTableName() {	
		return TABLE_NAME;
	}
	
	public SqliteColumn[] getSqliteColumns() {
		return MapLayerSelectionColumn.values();
	}
	
	/**
	 * Returns null rather than a column order, while MapLayerTable sorts by its sortorder column.
	 */
	public String getDefaultSortOrder() {
		return null;
	}

	@Override
	public MapLayerSelection getItem(Cursor cursor) {
		MapLayerSelection mapLayerSelection = MapLayerSelection.create();
		
		// Indexes 0 to 15 follow the enum's declaration order, so adding a column means adding it
		// to the enum, to createTable and here at the matching index.
		mapLayerSelection.setId(DbUtils.getLong(cursor, 0, MapLayerSelectionColumn.ID));
		mapLayerSelection.setActive(DbUtils.getBoolean(cursor, 1, MapLayerSelectionColumn.ACTIVE));
		mapLayerSelection.setVersion(DbUtils.getLong(cursor, 2, MapLayerSelectionColumn.VERSION));
		mapLayerSelection.setDescription(DbUtils.getString(cursor, 3, MapLayerSelectionColumn.DESCRIPTION));
		mapLayerSelection.setApplicationId(DbUtils.getLong(cursor, 4, MapLayerSelectionColumn.APPLICATION_ID));
		// Only the map layer id is set from the row. The MapLayer object that setItem later reads
		// through getMapLayer is not built here.
		mapLayerSelection.setMapLayerId(DbUtils.getLong(cursor, 5, MapLayerSelectionColumn.MAPLAYER_ID));
		mapLayerSelection.setSelected(DbUtils.getBoolean(cursor, 6, MapLayerSelectionColumn.SELECTED));
		mapLayerSelection.setSearchable(DbUtils.getBoolean(cursor, 7, MapLayerSelectionColumn.SEARCHABLE));
		mapLayerSelection.setSearchSelected(DbUtils.getBoolean(cursor, 8, MapLayerSelectionColumn.SEARCHSELECTED));
		mapLayerSelection.setRecorderType(DbUtils.getString(cursor, 9, MapLayerSelectionColumn.RECORDERTYPE));
		mapLayerSelection.setDownloadInterval(DbUtils.getLong(cursor, 10, MapLayerSelectionColumn.DOWNLOADINTERVAL));
		// The value read from the row goes to setChildAsset, while setItem writes
		// isChildAssetInternal.
		mapLayerSelection.setChildAsset(DbUtils.getBoolean(cursor, 11, MapLayerSelectionColumn.CHILDASSET));
		mapLayerSelection.setLayerDefinitionJson(DbUtils.getString(cursor, 12, MapLayerSelectionColumn.LAYERDEFINITIONJSON));
		mapLayerSelection.setOpacity(DbUtils.getFloat(cursor, 13, MapLayerSelectionColumn.OPACITY));
		mapLayerSelection.setExtentJson(DbUtils.getString(cursor, 14, MapLayerSelectionColumn.EXTENTJSON));
		mapLayerSelection.setPopupInfoJson(DbUtils.getString(cursor, 15, MapLayerSelectionColumn.POPUPINFOJSON));

		return mapLayerSelection;
	}

	@Override
	public ContentValues setItem(MapLayerSelection item) {
		final ContentValues cv = new ContentValues();
		
		DbUtils.put(cv, MapLayerSelectionColumn.ID, item.getId());
		DbUtils.put(cv, MapLayerSelectionColumn.ACTIVE, item.isActive());
		DbUtils.put(cv, MapLayerSelectionColumn.VERSION, item.getVersion());
		DbUtils.put(cv, MapLayerSelectionColumn.DESCRIPTION, item.getDescription());
		DbUtils.put(cv, MapLayerSelectionColumn.APPLICATION_ID, item.getApplicationId());
		// Goes through getMapLayer().getId(), so the item must have a map layer attached before it
		// is written, or this call throws a NullPointerException.
		DbUtils.put(cv, MapLayerSelectionColumn.MAPLAYER_ID, item.getMapLayer().getId());
		DbUtils.put(cv, MapLayerSelectionColumn.SELECTED, item.isSelected());
		DbUtils.put(cv, MapLayerSelectionColumn.SEARCHABLE, item.isSearchable());
		DbUtils.put(cv, MapLayerSelectionColumn.SEARCHSELECTED, item.isSearchSelected());
		DbUtils.put(cv, MapLayerSelectionColumn.RECORDERTYPE, item.getRecorderType());
		DbUtils.put(cv, MapLayerSelectionColumn.DOWNLOADINTERVAL, item.getDownloadInterval());
		// Writes isChildAssetInternal into the column that getItem passes back to setChildAsset.
		DbUtils.put(cv, MapLayerSelectionColumn.CHILDASSET, item.isChildAssetInternal());
		DbUtils.put(cv, MapLayerSelectionColumn.LAYERDEFINITIONJSON, item.getLayerDefinitionJson());
		DbUtils.put(cv, MapLayerSelectionColumn.OPACITY, item.getOpacity());
		DbUtils.put(cv, MapLayerSelectionColumn.EXTENTJSON, item.getExtentJson());
		DbUtils.put(cv, MapLayerSelectionColumn.POPUPINFOJSON, item.getPopupInfoJson());

		return cv;
	}

}
