/*
 * Maps ActionFormDefinitionData objects to and from rows of the action_formdefinition table, which
 * links an action id to a form definition id. TABLE is the only instance because the constructor
 * is private; createTable and destroyTable are static and use TABLE_NAME directly. getItem and
 * setItem convert in both directions, with the column enum serving as the shared schema
 * description.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.ActionFormDefinitionData;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class ActionFormDefinitionTable
    extends ConfigTable<ActionFormDefinitionData> {

  public static enum ActionFormDefinitionColumn implements SqliteColumn {
    ACTION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
    FORMDEFINITION_ID(SqliteType.INTEGER, SqliteDefault.NULL);

    private final SqliteType mSqliteType;
    private final SqliteDefault mSqliteDefault;

    private ActionFormDefinitionColumn(final SqliteType sqliteType,
        final SqliteDefault sqliteDefault) {
      mSqliteType = sqliteType;
      mSqliteDefault = sqliteDefault;
    }

    @Override
    public String toString() {
      // Column names are the lowercase enum names, e.g. FORMDEFINITION_ID becomes
      // formdefinition_id; the DDL in createTable builds on this.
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

  public static final ActionFormDefinitionTable TABLE = new ActionFormDefinitionTable();
  public static final String TABLE_NAME = "action_formdefinition";

  public static void createTable(final SQLiteDatabase database) {
    // Both columns are NOT NULL and no primary key or unique constraint is declared, so SQLite
    // accepts the same action and form pair more than once.
    database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
        + ActionFormDefinitionColumn.ACTION_ID.getSqliteDefn() + " NOT NULL,"
        + ActionFormDefinitionColumn.FORMDEFINITION_ID.getSqliteDefn()
        + " NOT NULL);");
  }

  public static void destroyTable(final SQLiteDatabase database) {
    // IF EXISTS lets this run on a database where the table was never created.
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
  }

  private ActionFormDefinitionTable() {
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public SqliteColumn[] getSqliteColumns() {
    return ActionFormDefinitionColumn.values();
  }

  @Override
  public String getDefaultSortOrder() {
    return null;
  }

  @Override
  public ActionFormDefinitionData getItem(final Cursor cursor) {

    // Indexes 0 and 1 follow the enum declaration order that getSqliteColumns returns.
    final Long actionId = DbUtils.getLong(cursor, 0,
        ActionFormDefinitionColumn.ACTION_ID);
    final Long formDefinitionId = DbUtils.getLong(cursor, 1,
        ActionFormDefinitionColumn.FORMDEFINITION_ID);

    return new ActionFormDefinitionData(actionId, formDefinitionId);
  }

  @Override
  public ContentValues setItem(final ActionFormDefinitionData item) {

    final ContentValues values = new ContentValues();

    DbUtils.put(values, ActionFormDefinitionColumn.ACTION_ID,
        item.getActionId());
    DbUtils.put(values, ActionFormDefinitionColumn.FORMDEFINITION_ID,
        item.getFormDefinitionId());

    return values;
  }
}
