/*
 * Converts relationship records to and from SQLite rows. Each row links a parent attribute
 * definition id and value to a child attribute definition id and value, with a default flag. The
 * column enum supplies names and types, createTable builds the table plus an index on the parent
 * id, getItem reads positions 0 to 5 in enum order, and setItem fills ContentValues from a
 * RelationshipData. The private constructor leaves TABLE as the only instance.
 */
package com.welvavex.unity.db.config.sql;

import static com.welvavex.common.db.SqliteDefault.NULL;
import static com.welvavex.common.db.SqliteType.TEXT;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.RelationshipData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class RelationshipTable extends ConfigTable<RelationshipData> {

  public static final String TABLE_NAME = "relationship";

  public static final RelationshipTable TABLE = new RelationshipTable();

  /**
   * Declaration order matches getItem's positions: _ID is 0 and DEFAULTVALUE is 5. Reordering the
   * constants breaks those reads.
   */
  public static enum RelationshipColumn implements SqliteColumn {
    _ID(SqliteType.INTEGER, SqliteDefault.NULL),
    PARENT_ATTRIBUTEDEFINITION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
    PARENTVALUE(TEXT, NULL),
    CHILD_ATTRIBUTEDEFINITION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
    CHILDVALUE(TEXT, NULL),
    DEFAULTVALUE(SqliteType.INTEGER, SqliteDefault.NULL);

    private final SqliteType mSqliteType;
    private final SqliteDefault mSqliteDefault;

    private RelationshipColumn(final SqliteType sqliteType, final SqliteDefault sqliteDefault) {
      mSqliteType = sqliteType;
      mSqliteDefault = sqliteDefault;
    }

    /**
     * _ID yields "_id", and every other constant yields its name in lower case, so
     * CHILD_ATTRIBUTEDEFINITION_ID becomes "child_attributedefinition_id".
     */
    @Override
    public String toString() {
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

  }

  /**
   * Two REPLACE rules apply here. A row with an existing _id overwrites that row. A row matching
   * an existing one on parent id, parent value, child id and child value replaces it even if its
   * _id differs. The UNIQUE list uses only column names (toString), not full definitions. SQLite
   * treats NULLs in a unique constraint as distinct, so rows whose childvalue is NULL never
   * collide through it.
   */
  public static void createTable(final SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
        + RelationshipColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE,"
        + RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID.getSqliteDefn() + " NOT NULL,"
        + RelationshipColumn.PARENTVALUE.getSqliteDefn() + " NOT NULL,"
        + RelationshipColumn.CHILD_ATTRIBUTEDEFINITION_ID.getSqliteDefn() + " NOT NULL,"
        + RelationshipColumn.CHILDVALUE.getSqliteDefn() + ", "
        + RelationshipColumn.DEFAULTVALUE.getSqliteDefn() + ", "
        + "UNIQUE(" + RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID
        + ", " + RelationshipColumn.PARENTVALUE
        + ", " + RelationshipColumn.CHILD_ATTRIBUTEDEFINITION_ID
        + ", " + RelationshipColumn.CHILDVALUE
        + " ) ON CONFLICT REPLACE " + ")");
    // The index name, table name and column name here are literals, not the constants above, so
    // renaming the table or that column means editing this statement too. Dropping the table also
    // removes this index.
    db.execSQL("CREATE INDEX IF NOT EXISTS iRelationshipParent on relationship(parent_attributedefinition_id);");
  }

  public static void destroyTable(final SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
  }

  private RelationshipTable() {
    super();
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  public SqliteColumn[] getSqliteColumns() {
    return RelationshipColumn.values();
  }

  @Override
  public RelationshipData getItem(Cursor cursor) {
    Long id = DbUtils.getLong(cursor, 0, RelationshipColumn._ID);
    Long parentAttributeDefinitionId = DbUtils.getLong(cursor, 1, RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID);
    String parentValue = DbUtils.getString(cursor, 2, RelationshipColumn.PARENTVALUE);
    Long childAttributeDefinitionId = DbUtils.getLong(cursor, 3, RelationshipColumn.CHILD_ATTRIBUTEDEFINITION_ID);
    String childValue = DbUtils.getString(cursor, 4, RelationshipColumn.CHILDVALUE);
    boolean defaultValue = DbUtils.getBooleanPrimitive(cursor, 5, RelationshipColumn.DEFAULTVALUE);
    return new RelationshipData(id, parentAttributeDefinitionId, parentValue, childAttributeDefinitionId,
        childValue, defaultValue);
  }

  @Override
  public ContentValues setItem(RelationshipData item) {
    final ContentValues val = new ContentValues();
    DbUtils.put(val, RelationshipColumn._ID, item.getId());
    DbUtils.put(val, RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID, item.getParentAttributeDefinitionId());
    DbUtils.put(val, RelationshipColumn.PARENTVALUE, item.getParentValue());
    DbUtils.put(val, RelationshipColumn.CHILD_ATTRIBUTEDEFINITION_ID, item.getChildAttributeDefinitionId());
    DbUtils.put(val, RelationshipColumn.CHILDVALUE, item.getChildValue());
    DbUtils.put(val, RelationshipColumn.DEFAULTVALUE, item.isDefaultValue());
    return val;
  }

}
