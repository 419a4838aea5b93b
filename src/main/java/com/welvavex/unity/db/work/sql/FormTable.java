/*
 * Maps FormData objects to and from the SQLite "customform" table. Geometry is stored as JSON text
 * through MapGeometry, and bulk flags and x/y positions are stored alongside it. createTable
 * builds the table from FormColumn definitions, and SQL in the Table annotation adds indexes on
 * pos_x, pos_y and bulk_data. getItem reads ten columns by fixed position, and setItem fills
 * ContentValues, leaving out the id for updates and leaving out the server id and geometry when
 * they are null. TABLE is the single instance.
 */
package com.welvavex.unity.db.work.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.annotations.Table;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.FormData;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * The index SQL names customform directly instead of using TABLE_NAME, so the two must be changed
 * together.
 */
@Table(postCreateTableSql=	"CREATE INDEX iPosX on customform(pos_x); " +
							"CREATE INDEX iPosY on customform(pos_y); " +
							"CREATE INDEX bulkData on customform(bulk_data);")
public final class FormTable extends WorkTable<FormData> {

    public static final String TABLE_NAME = "customform";

    /**
     * getItem reads columns in this declaration order, ID at 0 to POS_Y at 9. That is not the
     * order of the CREATE TABLE statement, where formdefinition_id comes before workorder_id, so
     * the cursor has to list its columns in enum order.
     */
    public enum FormColumn implements SqliteColumn {

        // Column Base Values
        ID(SqliteType.INTEGER, SqliteDefault.NULL),
        WORKORDER_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        FORMDEFINITION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        GEOMETRY(SqliteType.TEXT, SqliteDefault.NULL),
        SUMMARY_JSON(SqliteType.TEXT, SqliteDefault.NULL),

        // Column Metadata
        STATUS(SqliteType.TEXT, SqliteDefault.NULL),
        SERVER_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        /**
         * bulk_data is declared NOT NULL with no DEFAULT in createTable, so each insert must
         * supply it, and setItem always does.
         */
        BULK_DATA(SqliteType.INTEGER, SqliteDefault.EMPTY),
        POS_X(SqliteType.FLOAT, SqliteDefault.EMPTY),
        POS_Y(SqliteType.FLOAT, SqliteDefault.EMPTY);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private FormColumn(SqliteType sqliteType, SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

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

        public String getSqliteDefn() {
            return (toString() + " " + mSqliteType.getSqliteName());
        }
    }

    // ------------------------------------------- STATIC TABLE REFERENCE
    public static final FormTable TABLE = new FormTable();

    public static void createTable(final SQLiteDatabase db) {
        // The UNIQUE (id, status) constraint has no ON CONFLICT clause, so inserting a second row
        // with the same id and status fails instead of replacing the first.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + FormColumn.ID.getSqliteDefn() + " NOT NULL,"
                + FormColumn.FORMDEFINITION_ID.getSqliteDefn() + " NOT NULL,"
                + FormColumn.WORKORDER_ID.getSqliteDefn() + " NOT NULL,"
                + FormColumn.GEOMETRY.getSqliteDefn() + " NULL,"
                + FormColumn.SUMMARY_JSON.getSqliteDefn() + " NULL,"
                + FormColumn.STATUS.getSqliteDefn() + " NOT NULL, "
                + FormColumn.SERVER_ID.getSqliteDefn() + " NULL,"
                + FormColumn.BULK_DATA.getSqliteDefn() + " NOT NULL,"
                + FormColumn.POS_X.getSqliteDefn() + " NULL,"
                + FormColumn.POS_Y.getSqliteDefn() + " NULL,"
                + " UNIQUE (" + FormColumn.ID.toString() + ", " + FormColumn.STATUS.toString()
                + ") );");
    }

    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private FormTable() {
        super();
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    public SqliteColumn[] getSqliteColumns() {
        return FormColumn.values();
    }

    public String getDefaultSortOrder() {
        return null;
    }

    @Override
    public FormData getItem(final Cursor cursor) {

        final Long id = DbUtils.getLong(cursor, 0, FormColumn.ID);
        final Long workOrderId = DbUtils.getLong(cursor, 1, FormColumn.WORKORDER_ID);
        final Long formDefinitionId = DbUtils.getLong(cursor, 2, FormColumn.FORMDEFINITION_ID);
        final String geometryString = DbUtils.getString(cursor, 3, FormColumn.GEOMETRY);
        // MapGeometry parses the text only when it is present; a NULL column gives a null
        // geometry.
        final MapGeometry geometry = geometryString != null
                                     ? MapGeometry.parseJsonGeometry(geometryString)
                                     : null;
        final String summary = DbUtils.getString(cursor, 4, FormColumn.SUMMARY_JSON);
        final BaseDomainItem.Status status = BaseDomainItem.Status.valueOf(
                DbUtils.getString(cursor, 5, FormColumn.STATUS));
        final Long serverId = DbUtils.getLong(cursor, 6, FormColumn.SERVER_ID);
        // This is read as a primitive boolean, which fits the NOT NULL declaration of bulk_data.
        final boolean bulkData = DbUtils.getBooleanPrimitive(cursor, 7, FormColumn.BULK_DATA);
		final Double posX = DbUtils.getDouble(cursor, 8, FormColumn.POS_X);
		final Double posY = DbUtils.getDouble(cursor, 9, FormColumn.POS_Y);
        // The four nulls fill FormData fields that this table does not store.
        return new FormData(id, serverId, workOrderId, formDefinitionId, geometry, summary,
                status, null, null, null, null, bulkData, posX, posY);
    }

    @Override
    public ContentValues setItem(final FormData form) {
        return setItem(form, false);
    }

    /**
     * update true leaves out the id so the row key stays unchanged.
     */
    public ContentValues setItem(final FormData form, boolean update) {
        final ContentValues cv = new ContentValues();

        if (!update) {
            DbUtils.put(cv, FormColumn.ID, form.getId());
        }
        // A null server id is skipped instead of written. An update therefore never clears a
        // stored server id, and an insert leaves the column NULL.
        if (form.getServerId() != null) {
            DbUtils.put(cv, FormColumn.SERVER_ID, form.getServerId());
        }

        DbUtils.put(cv, FormColumn.WORKORDER_ID, form.getWorkOrderId());
        DbUtils.put(cv, FormColumn.FORMDEFINITION_ID, form.getFormDefinitionId());
        // The geometry column is written only when a geometry exists. An update with no geometry
        // keeps the stored one, and an insert leaves it NULL.
        if (form.getGeometry() != null) {
            DbUtils.put(cv, FormColumn.GEOMETRY, form.getGeometry() == null?
                    null : form.getGeometry().formatJsonGeometry());
        }
        DbUtils.put(cv, FormColumn.SUMMARY_JSON, form.getSummaryJson());
        DbUtils.put(cv, FormColumn.STATUS, form.getStatus().name());
        // Always written, because the NOT NULL column has no default.
        DbUtils.put(cv, FormColumn.BULK_DATA, form.isBulkData());
		DbUtils.put(cv, FormColumn.POS_X, form.getPosX());
		DbUtils.put(cv, FormColumn.POS_Y, form.getPosY());
        return cv;
    }
}
