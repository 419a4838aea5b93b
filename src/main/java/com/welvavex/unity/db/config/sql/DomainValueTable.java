/*
 * Converts DomainValue objects to rows of the domainvalue table and back. It also provides two
 * static helpers, putAndGetType and getBooleanValue, that CodedDomainValueTable reuses for key
 * encoding. The id is a Serializable, and setItem records whether it was stored as Long, Boolean
 * or String in KEYTYPE. getItem reads that id first and uses it to turn the stored id text back
 * into the matching Java type. A unique (domainName, id) constraint with ON CONFLICT REPLACE makes
 * a second insert of the same pair replace the earlier row.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.model.forms.DomainValue.KeyType;

import java.io.Serializable;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class DomainValueTable extends ConfigTable<DomainValue> 
{
	public static final String TABLE_NAME = "domainvalue";
	public static final DomainValueTable TABLE = new DomainValueTable();

	/**
	 * getItem reads by position in this constant order: KEYTYPE is index 6 and ACTIVE index 7, so
	 * adding or reordering constants means updating those indices.
	 */
	public enum DomainValueColumn implements SqliteColumn 
	{
		DOMAINNAME(SqliteType.TEXT, SqliteDefault.NULL),
		ID(SqliteType.TEXT, SqliteDefault.NULL),
		DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL),
		CATEGORYVALUE(SqliteType.INTEGER, SqliteDefault.NULL),
		SCORE(SqliteType.FLOAT, SqliteDefault.EMPTY),
		SORT_ORDER(SqliteType.INTEGER, SqliteDefault.NULL),
		KEYTYPE(SqliteType.INTEGER, SqliteDefault.NULL),
		ACTIVE(SqliteType.INTEGER, SqliteDefault.NULL);

		private final SqliteType mSqliteType;
		private final SqliteDefault mSqliteDefault;

		DomainValueColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) 
		{
			mSqliteType = sqliteType;
			mSqliteDefault = sqliteDefault;
		}

		@Override
		public String toString() 
		{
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
		// KEYTYPE falls back to 0 and ACTIVE to 1 when an insert leaves them out. SQLite
		// identifiers are case-insensitive, so "domainName" in the constraint matches the
		// domainname column.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
				+ DomainValueColumn.DOMAINNAME.getSqliteDefn()     + " NOT NULL,"
				+ DomainValueColumn.ID.getSqliteDefn()             + " NOT NULL,"
				+ DomainValueColumn.DESCRIPTION.getSqliteDefn()    + " NOT NULL,"
				+ DomainValueColumn.CATEGORYVALUE.getSqliteDefn()  + " NULL,"
				+ DomainValueColumn.SCORE.getSqliteDefn()          + " NULL,"
				+ DomainValueColumn.SORT_ORDER.getSqliteDefn()     + " NULL,"
				+ DomainValueColumn.KEYTYPE.getSqliteDefn()        + " NOT NULL DEFAULT 0,"
				+ DomainValueColumn.ACTIVE.getSqliteDefn()         + " NOT NULL DEFAULT 1,"
				+ "CONSTRAINT cDomainNameId UNIQUE (domainName, id) ON CONFLICT REPLACE"
				+ ")"
				);
	}

	public static void destroyTable(SQLiteDatabase db) 
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	private DomainValueTable() { }

	@Override
	public String getTableName() 
	{
		return TABLE_NAME;
	}

	@Override
	public SqliteColumn[] getSqliteColumns() 
	{
		return DomainValueColumn.values();
	}

	@Override
	public String getDefaultSortOrder() 
	{
		// Names the sort_order column as the default ordering.
		return DomainValueColumn.SORT_ORDER.toString();
	}

	@Override
	public DomainValue getItem(Cursor cursor) 
	{
		DomainValue domainValue = new DomainValue();

		domainValue.setDomainName (DbUtils.getString (cursor, 0, DomainValueColumn.DOMAINNAME));
		// KEYTYPE is read before ID because it decides how the id text is converted. For example,
		// type Long with text "15" gives 15L, type Boolean with text "0" gives false, and any
		// other type keeps the text.
		int keyTypeId = DbUtils.getInt(cursor, 6, DomainValueColumn.KEYTYPE);
		String strValue = DbUtils.getString(cursor, 1, DomainValueColumn.ID);
		Serializable value = null;
		if(strValue != null) {
		    if(keyTypeId == DomainValue.KeyType.Long.typeId)
		        value = Long.parseLong(strValue);
		    else if(keyTypeId == DomainValue.KeyType.Boolean.typeId) {
		        value = getBooleanValue(strValue);
		    }
		    else value = strValue;
		}
		domainValue.setId(value);

		domainValue.setDescription(DbUtils.getString (cursor, 2, DomainValueColumn.DESCRIPTION));
		// CATEGORYVALUE is nullable, so the category id is only set when one was stored.
		Long categoryValueId = DbUtils.getLong    (cursor, 3, DomainValueColumn.CATEGORYVALUE);
		if (categoryValueId != null) {
			domainValue.setCategoryValueId(categoryValueId);
		}
		domainValue.setScore(DbUtils.getDouble(cursor, 4, DomainValueColumn.SCORE));
		domainValue.setSortOrder(DbUtils.getInt (cursor, 5, DomainValueColumn.SORT_ORDER));
		domainValue.setActive(DbUtils.getBoolean (cursor, 7, DomainValueColumn.ACTIVE));
		return domainValue;
	}

    @Override
    public ContentValues setItem(DomainValue item)
    {
        ContentValues contentValues = new ContentValues();
        DbUtils.put(contentValues, DomainValueColumn.DOMAINNAME, item.getDomainName());

        Serializable id = item.getId();
        KeyType keyType = null;
        // With no declared key type, the type is inferred from the id's runtime class and content.
        // With a declared type, the id is cast to that type without parsing, so a declared String
        // "5" stays text, where inference would store 5 as Long. An id whose class does not match
        // the declared type throws ClassCastException.
        if(item.getKeyType() == null)
        {
            keyType = putAndGetType(id, DomainValueColumn.ID, contentValues);
        }
        else {
            keyType = item.getKeyType();
            if(keyType == KeyType.String)
                DbUtils.put(contentValues, DomainValueColumn.ID, (String)id);
            else if(keyType == KeyType.Long) {
                // Integer ids are accepted under the Long type as well as Long ids.
                if (id instanceof Integer)
                    DbUtils.put(contentValues, DomainValueColumn.ID, (Integer)id);
                else DbUtils.put(contentValues, DomainValueColumn.ID, (Long)id);
            }
            else if(keyType == KeyType.Boolean)
                DbUtils.put(contentValues, DomainValueColumn.ID, (Boolean)id);
        }
        DbUtils.put(contentValues, DomainValueColumn.KEYTYPE, keyType.typeId);
        DbUtils.put(contentValues, DomainValueColumn.DESCRIPTION,  item.getDescription());
        // The category is stored by its id. With no category the column is left out, so an insert
        // leaves it NULL.
        if (item.getCategoryValue() != null) {
            DbUtils.put(contentValues, DomainValueColumn.CATEGORYVALUE, item.getCategoryValue().getId());
        }
        DbUtils.put(contentValues, DomainValueColumn.SCORE,        item.getScore());
        DbUtils.put(contentValues, DomainValueColumn.SORT_ORDER,   item.getSortOrder());
        DbUtils.put(contentValues, DomainValueColumn.ACTIVE,   item.isActive());

        return contentValues;
    }

	/**
	 * Writes id into column and returns the KeyType chosen. Checks run in order: Integer, Long,
	 * Boolean, then String. A String is tried as a long first, so "1" is stored as Long 1, not
	 * Boolean true. "TRUE" becomes Boolean true, and "abc" stays String. A null id falls to the
	 * last branch as String without logging.
	 */
	public static KeyType putAndGetType(Serializable id, SqliteColumn column, ContentValues contentValues) 
	{
		KeyType keyType;

		if (id instanceof Integer) 
		{
			keyType = KeyType.Long;
			DbUtils.put(contentValues, column, (Integer)id);
		} 
		else if (id instanceof Long) 
		{
			keyType = KeyType.Long;
			DbUtils.put(contentValues, column, (Long)id);
		}
		else if (id instanceof Boolean) 
		{
			keyType = KeyType.Boolean;
			DbUtils.put(contentValues, column, (Boolean)id);
		}
		else if (id instanceof String) 
		{
			String strId = (String) id;
			try 
			{
				// Text too large for a long, such as "99999999999999999999", throws
				// NumberFormatException here and is then tried as a boolean, then kept as String.
				long val = Long.parseLong(strId);
				keyType = KeyType.Long;
				DbUtils.put(contentValues, column, val);
			}
			catch (NumberFormatException nfe) 
			{
			    // Only non-numeric text reaches here, so "1" and "0" never become Boolean on this
			    // path. Only "true" and "false" in any case do.
			    Boolean booleanValue = getBooleanValue(strId);
			    if(booleanValue != null) {
			        keyType = KeyType.Boolean;
			        DbUtils.put(contentValues, column, booleanValue);
			    }
			    else {
			        keyType = KeyType.String;
			        DbUtils.put(contentValues, column, strId);
			    }
			}
		}
		else 
		{
			if(id != null)
			    LogUtils.e("Unexpected type for domain key: " + id.getClass());
			keyType = KeyType.String;
			DbUtils.put(contentValues, column, id);
		}

		return keyType;
	}

	/**
	 * Returns Boolean only for String input: "true" or "false" ignoring case, or exactly "1" or
	 * "0". Any other text, such as "yes", and any non-String value give null.
	 */
	public static Boolean getBooleanValue(Serializable value) {
	    if(value instanceof String) {
            if("true".equalsIgnoreCase((String)value) || "false".equalsIgnoreCase((String)value))
                return Boolean.parseBoolean((String)value);
            if("1".equals(value)) return true;
            if("0".equals(value)) return false;
        }
        return null;
	}
}
