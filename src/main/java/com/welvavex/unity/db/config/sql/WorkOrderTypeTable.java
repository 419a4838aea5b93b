package com.welvavex.unity.db.config.sql;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.CollectionAppender;
import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.ConfigTable;
import com.welvavex.unity.db.config.WorkOrderTypeData;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Class that maintains the WorkOrderType table.
 */
@SuppressWarnings("boxing")
public final class WorkOrderTypeTable extends ConfigTable<WorkOrderTypeData> {
    /**
     * Queries in this class also spell the table as "workOrderType"; SQLite table names are
     * case-insensitive, so both spellings resolve to this table.
     */
    public static final String TABLE_NAME = "workordertype";

    /**
     * Enumeration class for the work order type columns.
     * 
     */
    public static enum WorkOrderTypeColumn implements SqliteColumn {
        /** id of the work order type. */
        _ID(SqliteType.INTEGER, SqliteDefault.NULL),
        /** description of the work order type. */
        DESCRIPTION(SqliteType.TEXT, SqliteDefault.NULL),
        /** id of work order initial status. */
        INITIALSTATUS_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        /** id of application. */
        APPLICATION_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        /** id of the child work order type. */
        CHILD_WORK_ORDER_TYPE_ID(SqliteType.INTEGER, SqliteDefault.NULL),
        /** the form definition id. */
        FORMDEFINITION(SqliteType.INTEGER, SqliteDefault.NULL),
        /** id of domain item classification. */
        DOMAIN_ITEM_CLASSIFICATION_ID(SqliteType.INTEGER, SqliteDefault.NULL),

        /** Internal name column. */
        INTERNAL_NAME(SqliteType.TEXT, SqliteDefault.NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;

        private WorkOrderTypeColumn(final SqliteType sqliteType, final SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        /**
         * These strings are the actual column names used in every SQL statement here; _ID maps to
         * "_id" so Android cursor-based adapters find their key column, and the rest use the
         * lower-cased enum name.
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
            // Only name and type are emitted; createTable appends any key or NULL constraints, and
            // the SqliteDefault value is not written into the definition.
            return toString() + " " + mSqliteType.getSqliteName();
        }
    }

    /** Work Order Type */
    public static final WorkOrderTypeTable TABLE = new WorkOrderTypeTable();

    /**
     * Creates the WorkOrderType table.
     * 
     * @param db
     *            pass database object
     */
    public static void createTable(final SQLiteDatabase db) {

        // ON CONFLICT REPLACE means inserting an existing _id overwrites that row rather than
        // failing; INITIALSTATUS_ID must be supplied on every insert.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + WorkOrderTypeColumn._ID.getSqliteDefn() + " PRIMARY KEY ON CONFLICT REPLACE,"
                + WorkOrderTypeColumn.DESCRIPTION.getSqliteDefn() + "," + WorkOrderTypeColumn.INITIALSTATUS_ID.getSqliteDefn() + " NOT NULL,"
                + WorkOrderTypeColumn.APPLICATION_ID.getSqliteDefn() + " NULL,"
                + WorkOrderTypeColumn.CHILD_WORK_ORDER_TYPE_ID.getSqliteDefn() + " NULL,"
                + WorkOrderTypeColumn.FORMDEFINITION.getSqliteDefn() + " NULL,"
                + WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID.getSqliteDefn() + " NULL,"
                + WorkOrderTypeColumn.INTERNAL_NAME.getSqliteDefn() + " NULL" + ");");
    }

    /**
     * Destroys the workOrderType table.
     * 
     * @param db
     *            pass database object
     */
    public static void destroyTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Private constructor--ensures global instance of the table.
     */
    private WorkOrderTypeTable() {
        // nothing for now
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        return WorkOrderTypeColumn.values();
    }

    @Override
    public String getDefaultSortOrder() {
        return null;
    }

    /**
     * Columns are read by position in enum order, so the cursor must project them in exactly that
     * order; _ID, INITIALSTATUS_ID and APPLICATION_ID are unboxed and must be non-null.
     */
    @Override
    public WorkOrderTypeData getItem(final Cursor cursor) {
        @SuppressWarnings("hiding")
        int columnNumber = 0;

        // Work order type properties
        Long id = DbUtils.getLong(cursor, columnNumber++, WorkOrderTypeColumn._ID);
        String description = DbUtils.getString(cursor, columnNumber++, WorkOrderTypeColumn.DESCRIPTION);

        Long initialStatusId = DbUtils.getLong(cursor, columnNumber++, WorkOrderTypeColumn.INITIALSTATUS_ID);

        Long moduleId = DbUtils.getLong(cursor, columnNumber++, WorkOrderTypeColumn.APPLICATION_ID);

        Long childWorkOrderTypeId = DbUtils.getLong(cursor, columnNumber++, WorkOrderTypeColumn.CHILD_WORK_ORDER_TYPE_ID);

        Long formDefinitionId = DbUtils.getLong(cursor, columnNumber++, WorkOrderTypeColumn.FORMDEFINITION);

        Long domainClassificationId = DbUtils.getLong(cursor, columnNumber++, WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID);

        String internalName = DbUtils.getString(cursor, columnNumber++, WorkOrderTypeColumn.INTERNAL_NAME);

        // Create item
        WorkOrderTypeData workOrderTypeData = new WorkOrderTypeData(id.longValue(), description, initialStatusId.longValue(),
                moduleId.longValue(), childWorkOrderTypeId, formDefinitionId, domainClassificationId, internalName);

        return workOrderTypeData;
    }

    /**
     * Primitive getters are boxed; the child, form definition and classification ids are passed as
     * objects so they can be stored as NULL.
     */
    @Override
    public android.content.ContentValues setItem(final WorkOrderTypeData item) {
        ContentValues values = new ContentValues();

        // Work order type properties
        DbUtils.put(values, WorkOrderTypeColumn._ID, Long.valueOf(item.getId()));
        DbUtils.put(values, WorkOrderTypeColumn.DESCRIPTION, item.getDescription());

        DbUtils.put(values, WorkOrderTypeColumn.INITIALSTATUS_ID, Long.valueOf(item.getInitialStatusId()));

        DbUtils.put(values, WorkOrderTypeColumn.APPLICATION_ID, Long.valueOf(item.getApplicationId()));

        DbUtils.put(values, WorkOrderTypeColumn.CHILD_WORK_ORDER_TYPE_ID, item.getChildWorkOrderTypeId());

        DbUtils.put(values, WorkOrderTypeColumn.FORMDEFINITION, item.getFormDefinitionId());

        DbUtils.put(values, WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID, item.getDomainItemClassificationId());

        DbUtils.put(values, WorkOrderTypeColumn.INTERNAL_NAME, item.getInternalName());

        return values;
    }

    /**
     * Update child work order to proper domain item classification.
     * 
     * @param isTemporary
     *            To identify work order type table or temp table in database.
     */
    public static void updateDIClassificationID(final boolean isTemporary) {
        // Placeholders bind in order: classification = -2, form definition = -2, then the WHERE
        // match on classification = -1. Only rows that some row names as its child are changed.
        final String selection = "UPDATE " + TABLE.getTableName() + " SET " + WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID + " = ?"
                + "," + " " + WorkOrderTypeColumn.FORMDEFINITION + " = ?" + " " + " WHERE ("
                + WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID + " IS NULL " + "  OR "
                + WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID + " = ?" + ") "
                + " AND " + WorkOrderTypeColumn._ID + " IN ("
                + " SELECT " + WorkOrderTypeColumn.CHILD_WORK_ORDER_TYPE_ID + " FROM " + TABLE.getTableName()
                + " WHERE " + WorkOrderTypeColumn.CHILD_WORK_ORDER_TYPE_ID + " IS NOT NULL" + ")";
        // isTemporary selects which database the statement runs against; the table name is the
        // same in both.
        TABLE.rawQuery(null, isTemporary, selection, new String[] { String.valueOf(-2L),
                String.valueOf(-2L), String.valueOf(-1) });
    }

    /**
     * Gets the count of work order types that have no description yet.
     * 
     * @param isTemporary
     *            To identify work order type table or temp table in database.
     * @return returns the number of work order types without a description
     */
    public static int getShallowCount(final boolean isTemporary) {
        // A NULL description marks a type that has not yet been fully loaded.
        return TABLE.rawQueryForInt(isTemporary, "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + WorkOrderTypeColumn.DESCRIPTION + " IS NULL", null);
    }

    /**
     * Queries those work order status that are valid transitions from the given work order types.
     * 
     * @param workOrderTypeIds
     *            the work order types to match
     * @return returns the set of work order status ids
     */
    public static Set<Long> queryAvailableStatusIds(final Collection<Long> workOrderTypeIds) {
        // A set, so a status shared by several types or actions is returned once.
        HashSet<Long> states = new HashSet<Long>();
        // Always reads the non-temporary database.
        SQLiteDatabase database = TABLE.getHelper(false).getReadableDatabase();
        // @formatter:off
        String sql = "SELECT fromstatus_id, tostatus_id, initialstatus_id"
                + " FROM workOrderType wot"
                + " LEFT OUTER JOIN workOrderType_action wa ON wot._id = wa.workordertype_id"
                + " LEFT OUTER JOIN action a ON wa.action_id = a._id"
                + " WHERE wot._id"
                + " IN (" + DbUtils.getWhereTokens(workOrderTypeIds.size()) + ") AND (tostatus_id IS NULL OR tostatus_id IN (SELECT _id from workorderstatus))";
        // @formatter:on
        CommonConfigTable.rawQuery(states, database, null, sql, DbUtils.getSelectionArgs(workOrderTypeIds),
                new CollectionAppender<Long, HashSet<Long>>() {
                    @Override
                    public void add(HashSet<Long> collection, CommonConfigTable<Long> table, Cursor cursor) {
                        // Any column may be NULL from the outer joins, so each is checked before
                        // adding.
                        if (!cursor.isNull(0)) {
                            add(collection, cursor.getLong(0));
                        }
                        if (!cursor.isNull(1)) {
                            add(collection, cursor.getLong(1));
                        }
                        if (!cursor.isNull(2)) {
                            add(collection, cursor.getLong(2));
                        }
                    }
                });
        return states;
    }

    /**
     * Deletes the work order types that have no domain item classification, together with their work order type
     * status actions.
     */
    public static void deleteInvalidWorkorderTypes() {
        // Works on the temporary database; status actions are deleted before the types they refer
        // to.
        List<Long> workorderTypes = TABLE.queryIds(true, WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID + " IS NULL", null,
                WorkOrderTypeColumn._ID.name());
        ConfigData.deleteWorkOrderTypeStatusActionsForWorkOrderTypes(true, workorderTypes);
        ConfigData.deleteWorkOrderTypes(true, workorderTypes);
    }

    /**
     * Finds the set of work order type ids that need to be downloaded next. These include: <br>
     * <br>
     * 1. The top level on this application <br>
     * 2. Any children referenced from the set workordertype in status <br>
     * 3. Compatible domain item types that have no description yet <br>
     *
     */
    public static Set<Long> queryShallow(final boolean isTemporary) {
        SQLiteDatabase database = TABLE.getHelper(isTemporary).getReadableDatabase();
        // Keeps ids in query order; the UNION already removes duplicates.
        LinkedHashSet<Long> workordertypeIds = new LinkedHashSet<Long>();
        return CommonConfigTable.rawQuery(workordertypeIds, database, null, SHALLOW_WORK_ORDER_TYPE_QUERY, null, collectionAppender);
    }

    /**
     * The appender used by shallow requests. Inserts the long value in the first column into collection specified.
     */
    private static final CollectionAppender<Long, LinkedHashSet<Long>> collectionAppender = new CollectionAppender<Long, LinkedHashSet<Long>>() {
        @Override
        public void add(LinkedHashSet<Long> collection, CommonConfigTable<Long> table, Cursor cursor) {
            add(collection, cursor.getLong(0));
        }
    };

    /** The query used by <code>{@link #queryShallow(boolean)}</code> */
    private static final String SHALLOW_WORK_ORDER_TYPE_QUERY = ""
            + "SELECT wot._id\n"
            + "FROM workordertype wot\n"
            + "WHERE description IS NULL AND EXISTS (\n"
            + "  SELECT 1\n"
            + "  FROM application_workordertype aw\n"
            + "  WHERE aw.workordertype_id = wot._id AND aw.parent\n"
            + ")\n"
            + "\n"
            + "UNION\n"
            + "SELECT wot.child_work_order_type_id\n"
            + "FROM workOrderType wot\n"
            + "WHERE description IS NULL AND wot.child_work_order_type_id IS NOT NULL\n"
            + "\n"
            + "UNION\n"
            + "SELECT ditml.compatibleDomainItemTypeId\n"
            + "FROM domainItemClassification dic\n"
            + "INNER JOIN workOrderType wot\n"
            + "  ON dic.id = wot.domain_item_classification_id\n"
            + "INNER JOIN domainItemTypeMapLayer ditml\n"
            + "  ON ditml.domainItemTypeId = wot._id\n"
            + "INNER JOIN workOrderType relatedType\n"
            + "  ON relatedType._id = ditml.compatibleDomainItemTypeId\n"
            + "WHERE relatedType.description IS NULL";

}
