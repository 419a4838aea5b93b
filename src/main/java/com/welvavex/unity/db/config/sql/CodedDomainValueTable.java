/*
 * Converts coded-domain entries between CodedDomainValueData objects and rows of the
 * codeddomainvalue SQLite table. Each entry holds a layer URL, a field name, a key and a value. A
 * single shared TABLE instance serves the ConfigTable base, and the static createTable and
 * destroyTable build or drop the schema from the column enum's definitions. getItem reads columns
 * by fixed position and rebuilds the key's Java type from the stored KEYTYPE id. setItem does the
 * reverse and hands key typing to DomainValueTable.putAndGetType, so this table and the
 * domainvalue table encode keys the same way.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.CodedDomainValueData;
import com.welvavex.unity.model.forms.DomainValue;

import java.io.Serializable;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class CodedDomainValueTable extends ConfigTable<CodedDomainValueData> 
{
	public static final String TABLE_NAME = "codeddomainvalue";
	public static final CodedDomainValueTable TABLE = new CodedDomainValueTable();

	/**
	 * Constant order is the column order that getSqliteColumns reports, and getItem reads by
	 * positions 0 to 4 in this order, so reordering constants breaks reads.
	 */
	public enum CodedDomainValueColumn implements SqliteColumn 
	{
		FEATURELAYERURL(SqliteType.TEXT, SqliteDefault.NULL),
		FIELDNAME(SqliteType.TEXT, SqliteDefault.NULL),
		KEY(SqliteType.TEXT, SqliteDefault.NULL),
		VALUE(SqliteType.TEXT, SqliteDefault.NULL),
		KEYTYPE(SqliteType.INTEGER, SqliteDefault.NULL);

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;

		CodedDomainValueColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) 
		{
			mSqliteType = sqliteType;
			mSqliteDefault = sqliteDefault;
		}

		@Override
		public String toString() 
		{
			// Column names are the lowercase constant names, for example FEATURELAYERURL becomes
			// "featurelayerurl".
			return name().toLowerCase();
		}

		@Override
		public SqliteType getSqliteType() 
		{
			return mSqliteType;
		}

		@Override
		public SqliteDefault getSqliteDefault() 
		{
			return mSqliteDefault;
		}

		@Override
		public String getSqliteDefn() 
		{
			return toString() + " " + mSqliteType.getSqliteName();
		}
	}

	public static void createTable(SQLiteDatabase db) 
	{
		// Only the first three columns are NOT NULL, and no unique constraint is declared, so
		// several rows may share the same URL, field and key, unlike the domainvalue table.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ CodedDomainValueColumn.FEATURELAYERURL.getSqliteDefn()  + " NOT NULL,"
				+ CodedDomainValueColumn.FIELDNAME.getSqliteDefn()        + " NOT NULL,"
				+ CodedDomainValueColumn.KEY.getSqliteDefn()              + " NOT NULL,"
				+ CodedDomainValueColumn.VALUE.getSqliteDefn()            + " ,"
				+ CodedDomainValueColumn.KEYTYPE.getSqliteDefn()
				+ ");"
				);
	}

	public static void destroyTable(SQLiteDatabase db) 
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	private CodedDomainValueTable() { }

	@Override
	public String getTableName() 
	{
		return TABLE_NAME;
	}

	@Override
	public SqliteColumn[] getSqliteColumns() 
	{
		return CodedDomainValueColumn.values();
	}

	@Override
	public String getDefaultSortOrder() 
	{
		return null;
	}

	@Override
	public CodedDomainValueData getItem(Cursor cursor) 
	{
		String featureLayerUrl  = DbUtils.getString(cursor, 0, CodedDomainValueColumn.FEATURELAYERURL);
		String fieldName        = DbUtils.getString(cursor, 1, CodedDomainValueColumn.FIELDNAME);
		String strKey           = DbUtils.getString(cursor, 2, CodedDomainValueColumn.KEY);
		String value            = DbUtils.getString(cursor, 3, CodedDomainValueColumn.VALUE);
		int keyType             = DbUtils.getInt   (cursor, 4, CodedDomainValueColumn.KEYTYPE);

		Serializable key = null;
		// A null key stays null whatever KEYTYPE says. Otherwise KEYTYPE picks the conversion:
		// with the Long id, "42" becomes 42L, and a non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		if (strKey != null) 
		{
			if (keyType == (DomainValue.KeyType.Long.typeId)) 
			{
				key = Long.parseLong(strKey);
			}
			else if (keyType == (DomainValue.KeyType.Boolean.typeId))
			{
			    // Gives true or false for "true", "false", "1" or "0", and null for any other
			    // text.
			    key = DomainValueTable.getBooleanValue(strKey);
			}
			else 
			{
				key = strKey; 
			}
		}
		return new CodedDomainValueData(featureLayerUrl, fieldName, key, value);
	}

	@Override
	public ContentValues setItem(CodedDomainValueData item) 
	{
		ContentValues contentValues = new ContentValues();
		DbUtils.put(contentValues, CodedDomainValueColumn.FEATURELAYERURL, item.getFeatureLayerUrl());
		DbUtils.put(contentValues, CodedDomainValueColumn.FIELDNAME,       item.getFieldName());
		DbUtils.put(contentValues, CodedDomainValueColumn.VALUE,           item.getValue());

		// putAndGetType writes KEY and returns the type it chose, which KEYTYPE records so getItem
		// can reverse it. For example a String key "7" is stored as the number 7 with the Long
		// type, so it reads back as 7L.
		DomainValue.KeyType keyType = DomainValueTable.putAndGetType(item.getKey(), CodedDomainValueColumn.KEY, contentValues);
		DbUtils.put(contentValues, CodedDomainValueColumn.KEYTYPE, keyType.typeId);

		return contentValues;
	}
}
