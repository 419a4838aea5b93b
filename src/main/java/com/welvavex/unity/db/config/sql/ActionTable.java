/*
 * Maps ActionData objects to and from rows of the action table, keyed by _id. getItem reads the
 * seven columns by position in enum order and attaches a ScriptChain that carries only the stored
 * id; setItem writes the chain back as that id. insert extends the base behaviour by storing the
 * action row and then letting an attached ScriptChain insert itself into the same database. The
 * private constructor leaves TABLE as the only instance, and createTable and destroyTable are
 * static.
 */
package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.model.config.ScriptChain;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class ActionTable extends ConfigTable<ActionData> {

  public static enum ActionColumn implements SqliteColumn {
    _ID(SqliteType.INTEGER, SqliteDefault.NULL),
    DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL),
    TOSTATUS_ID(SqliteType.INTEGER, SqliteDefault.NULL),
    SINGLEFORMONLY(SqliteType.INTEGER, SqliteDefault.NULL),
    SCRIPTCHAIN(SqliteType.INTEGER, SqliteDefault.NULL),
    ACTIONTYPE(SqliteType.TEXT, SqliteDefault.NULL),
    SORTORDER(SqliteType.INTEGER, SqliteDefault.NULL);

    private final SqliteType mSqliteType;
    private final SqliteDefault mSqliteDefault;

    private ActionColumn(final SqliteType sqliteType,
        final SqliteDefault sqliteDefault) {
      mSqliteType = sqliteType;
      mSqliteDefault = sqliteDefault;
    }

    @Override
    public String toString() {
      // The _ID case returns _id explicitly; every other column is its lowercase enum name, e.g.
      // TOSTATUS_ID becomes tostatus_id.
      switch (this) {
      case _ID:
        return "_id";
      default:
        return name().toLowerCase();
      }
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

  public static final ActionTable TABLE = new ActionTable();
  public static final String TABLE_NAME = "action";

  public static void createTable(final SQLiteDatabase database) {
    // ON CONFLICT REPLACE on the primary key makes an insert with an existing _id delete the old
    // row and store the new one instead of failing. Only scriptchain and actiontype may be NULL.
    database.execSQL("CREATE TABLE " + TABLE_NAME + " ("
        + ActionColumn._ID.getSqliteDefn()
        + " PRIMARY KEY ON CONFLICT REPLACE,"
        + ActionColumn.DESCRIPTION.getSqliteDefn() + " NOT NULL,"
        + ActionColumn.TOSTATUS_ID.getSqliteDefn() + " NOT NULL,"
        + ActionColumn.SINGLEFORMONLY.getSqliteDefn() + " NOT NULL,"
        + ActionColumn.SCRIPTCHAIN.getSqliteDefn() + " NULL,"
        + ActionColumn.ACTIONTYPE.getSqliteDefn() + " NULL,"
        + ActionColumn.SORTORDER.getSqliteDefn() + " NOT NULL"
        + ");");
  }

  
  public static void destroyTable(final SQLiteDatabase database) {
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
  }

  private ActionTable() {
  }

  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public SqliteColumn[] getSqliteColumns() {
    return ActionColumn.values();
  }

  @Override
  public ActionData getItem(final Cursor cursor) {

    // Positions 0 to 6 must stay in step with the enum order, since getSqliteColumns returns
    // ActionColumn.values().
    final Long id = DbUtils.getLong(cursor, 0, ActionColumn._ID);
    final String description = DbUtils.getString(cursor, 1,
        ActionColumn.DESCRIPTION);
    final Long toStatusId = DbUtils.getLong(cursor, 2, ActionColumn.TOSTATUS_ID);
    final Boolean singleFormOnly = DbUtils.getBoolean(cursor, 3,
        ActionColumn.SINGLEFORMONLY);
    final Long scriptChainId = DbUtils.getLong(cursor, 4,
        ActionColumn.SCRIPTCHAIN);
    final String actionType = DbUtils.getString(cursor, 5,
        ActionColumn.ACTIONTYPE);

    // A null scriptchain column yields no ScriptChain; otherwise the chain holds only its id, and
    // no other chain field is read here.
    ScriptChain scriptChain = null;
    if (scriptChainId != null) {
      scriptChain = new ScriptChain();
      scriptChain.setId(scriptChainId);
    }
    final Integer sortOrder = DbUtils.getInt(cursor, 6, ActionColumn.SORTORDER);

    return new ActionData(id, description, toStatusId, singleFormOnly,
        scriptChain, actionType, sortOrder);
  }

  @Override
  public ContentValues setItem(final ActionData item) {

    final ContentValues values = new ContentValues();

    DbUtils.put(values, ActionColumn._ID, item.getId());
    DbUtils.put(values, ActionColumn.DESCRIPTION, item.getDescription());
    DbUtils.put(values, ActionColumn.TOSTATUS_ID, item.getToStatusId());
    DbUtils.put(values, ActionColumn.SINGLEFORMONLY, item.isSingleFormOnly());
    // Writes the chain's id, or null when the action has none, which the nullable scriptchain
    // column allows.
    DbUtils.put(values, ActionColumn.SCRIPTCHAIN,
        item.getScriptChain() != null ? item.getScriptChain().getId() : null);
    DbUtils.put(values, ActionColumn.ACTIONTYPE, item.getActionType());
    DbUtils.put(values, ActionColumn.SORTORDER, item.getSortOrder());

    return values;
  }

  // ////////////////////////////////////////////////////////////////////////////////
  // DOMAIN-SPECIFIC FUNCTIONALITY
  // ////////////////////////////////////////////////////////////////////////////////

  /**
   * override the base 'insert', we need to also insert an action script chain
   * if is configured.
   */
  @Override
  protected long insert(final SQLiteDatabase database,
      final CommonConfigTable configTable, final ActionData item) {

    // The action row goes in first, through DbUtils.insert with this item's ContentValues; that
    // call's return value is what this method returns, whatever the script chain insert does.
    final long result = DbUtils.insert(database, configTable, setItem(item));
    // if action has a script chain, insert the script chain
    if (item.getScriptChain() != null) {
      // Uses the same database handle; an exception here propagates out of insert after the action
      // row has already been written.
      item.getScriptChain().insert(database);
    }
    return result;
  }
}
