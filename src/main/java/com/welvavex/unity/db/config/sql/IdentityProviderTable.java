/*
 * Converts IdentityProvider objects to and from rows of the identityProvider SQLite table. The
 * column enum holds each column's SQL type and constraint text, and createTable joins those into
 * its CREATE TABLE statement. getItem reads a cursor row by fixed positions 0 to 5, which follow
 * the enum's declaration order, so any query feeding it must return columns in that order, as
 * getSqliteColumns does. setItem goes the other way and builds ContentValues keyed by column.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.model.common.IdentityProvider;

import org.sqlite.database.sqlite.SQLiteDatabase;

public class IdentityProviderTable extends ConfigTable<IdentityProvider> {

	/**
	 * Used both in the CREATE TABLE statement and as the value of getTableName.
	 */
	public static String TABLE_NAME = "identityProvider";

	public enum IdentityProviderColumn implements SqliteColumn {
		/**
		 * Because of ON CONFLICT REPLACE, writing a row whose id already exists removes the old
		 * row and stores the new one, so re-saving a provider with the same id does not fail on a
		 * duplicate key.
		 */
		ID(SqliteType.INTEGER, SqliteDefault.NULL, "PRIMARY KEY ON CONFLICT REPLACE"),
		ACTIVE(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		VERSION(SqliteType.INTEGER, SqliteDefault.NULL, "NOT NULL"),
		DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		SERVERURL(SqliteType.TEXT, SqliteDefault.NULL, "NULL"),
		WEBMAPS(SqliteType.INTEGER, SqliteDefault.NULL, "NULL");

		private final SqliteType sqliteType;
		private final SqliteDefault sqliteDefault;
		private final String columnConfig;

		IdentityProviderColumn(SqliteType sqliteType, SqliteDefault sqliteDefault, String columnConfig) {
			this.sqliteType = sqliteType;
			this.sqliteDefault = sqliteDefault;
			this.columnConfig = columnConfig;
		}

		@Override
		public String toString() {
			// The lowercased constant name is the SQL column name used in the schema, so SERVERURL
			// becomes "serverurl"; renaming a constant therefore renames the column.
			return name().toLowerCase();
		}

		public SqliteType getSqliteType() {
			return sqliteType;
		}

		public SqliteDefault getSqliteDefault() {
			return sqliteDefault;
		}

		public String getSqliteDefn() {
			// Gives the column name and SQLite type name joined by one space, for example "active"
			// followed by the type name for INTEGER.
			return toString() + " " + sqliteType.getSqliteName();
		}

		public String getColumnDefinition() {
			// Appends the constraint text to getSqliteDefn, so ID yields its name, its type and
			// then "PRIMARY KEY ON CONFLICT REPLACE".
			return getSqliteDefn() + " " + columnConfig;
		}
	}

	public static void createTable(SQLiteDatabase aDatabase) {
		// Columns are listed in enum order. getItem reads by that same position, so reordering
		// here without reordering the enum and getItem would put values in the wrong fields.
		aDatabase.execSQL("CREATE TABLE " + TABLE_NAME + " (" 
				+ IdentityProviderColumn.ID.getColumnDefinition() + "," 
				+ IdentityProviderColumn.ACTIVE.getColumnDefinition() + "," 
				+ IdentityProviderColumn.VERSION.getColumnDefinition() + "," 
				+ IdentityProviderColumn.DESCRIPTION.getColumnDefinition() + "," 
				+ IdentityProviderColumn.SERVERURL.getColumnDefinition() + "," 
				+ IdentityProviderColumn.WEBMAPS.getColumnDefinition()
				+ ");");
	}

	public static final IdentityProviderTable TABLE = new IdentityProviderTable();

	@Override
	public String getTableName() {	
		return TABLE_NAME;
	}

	public SqliteColumn[] getSqliteColumns() {
		// values() returns the constants in declaration order, which is the order getItem's fixed
		// indexes expect.
		return IdentityProviderColumn.values();
	}

	@Override
	public IdentityProvider getItem(Cursor cursor) {
		IdentityProvider identityProvider = new IdentityProvider();
		// Each index must match the column's place in the projection: 0 is id and 5 is webmaps.
		identityProvider.setId(DbUtils.getLong(cursor, 0, IdentityProviderColumn.ID));
		identityProvider.setActive(DbUtils.getBoolean(cursor, 1, IdentityProviderColumn.ACTIVE));
		identityProvider.setVersion(DbUtils.getLong(cursor, 2, IdentityProviderColumn.VERSION));
		identityProvider.setDescription(DbUtils.getString(cursor, 3, IdentityProviderColumn.DESCRIPTION));
		identityProvider.setServerURL(DbUtils.getString(cursor, 4, IdentityProviderColumn.SERVERURL));
		// WEBMAPS is the one nullable boolean column, and it is read with the primitive variant,
		// while ACTIVE uses getBoolean.
		identityProvider.setWebMaps(DbUtils.getBooleanPrimitive(cursor, 5, IdentityProviderColumn.WEBMAPS));
		return identityProvider;
	}

	@Override
	public ContentValues setItem(IdentityProvider item) {
		final ContentValues cv = new ContentValues();
		// The id is always written, so an insert with an existing id replaces that row under the
		// primary key's conflict rule.
		DbUtils.put(cv, IdentityProviderColumn.ID, item.getId());
		DbUtils.put(cv, IdentityProviderColumn.ACTIVE, item.isActive());
		DbUtils.put(cv, IdentityProviderColumn.VERSION, item.getVersion());
		DbUtils.put(cv, IdentityProviderColumn.DESCRIPTION, item.getDescription());
		DbUtils.put(cv, IdentityProviderColumn.SERVERURL, item.getServerURL());
		DbUtils.put(cv, IdentityProviderColumn.WEBMAPS, item.isWebMaps());

		return cv;
	}

}
