/*
 * Maps work-order items to and from a SQLite table named workorder. The column enum drives both
 * the CREATE TABLE statement and the list of stored columns. getItem turns a cursor row into a
 * DomainItem, and setItem turns one back into ContentValues. The enum declares 36 columns but only
 * the first 33 are created; the last three are read from extra cursor columns a query may add,
 * along with address data from position 37 onwards. Reading is positional, so getItem depends on
 * cursor columns arriving in enum declaration order.
 */
package com.welvavex.unity.db.work.sql;

import static com.welvavex.common.db.DbUtils.getBoolean;
import static com.welvavex.common.db.DbUtils.getDate;
import static com.welvavex.common.db.DbUtils.getLong;
import static com.welvavex.common.db.DbUtils.getString;
import static com.welvavex.common.db.DbUtils.put;
import static com.welvavex.common.db.SqliteDefault.NULL;
import static com.welvavex.common.db.SqliteType.BLOB;
import static com.welvavex.common.db.SqliteType.INTEGER;
import static com.welvavex.common.db.SqliteType.TEXT;
import static com.welvavex.unity.db.work.sql.WorkOrderTable.WorkOrderColumn.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.welvavex.common.db.SqliteColumn;
import com.welvavex.common.db.SqliteDefault;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class WorkOrderTable extends WorkTable<DomainItem> {
    /**
     * Single shared instance; the private constructor stops any other from being made.
     */
    public static final WorkOrderTable TABLE = new WorkOrderTable();

    /**
     * Each constant names a column, its SQLite storage type and a default. Declaration order
     * matters because getItem reads by position and getSqliteColumns cuts off the final three
     * constants.
     */
    public static enum WorkOrderColumn implements SqliteColumn {
        USER_ID(INTEGER, NULL),
        ID(INTEGER, NULL),
        VERSION(INTEGER, NULL),
        GEOMETRY(BLOB, NULL),
        EXTERNALID(TEXT, NULL),
        WORKORDERTYPE_ID(INTEGER, NULL),
        WORKORDERSTATUS_ID(INTEGER, NULL),
        WORKORDERPRIORITY_ID(INTEGER, NULL),
        WORKORDERREASON_ID(INTEGER, NULL),
        ORGANISATIONALUNIT_ID(INTEGER, NULL),
        ADDRESS_ID(INTEGER, NULL),
        NOTES(TEXT, NULL),
        CREATIONDATE(INTEGER, NULL),
        CREATEDBYUSER_ID(INTEGER, NULL),
        LASTUPDATED(INTEGER, NULL),
        LASTUPDATEDBYUSER_ID(INTEGER, NULL),
        ASSIGNEDTOUSER_ID(INTEGER, NULL),
        EXTRAS(TEXT, NULL),
        PROJECTEDSTARTDATE(INTEGER, NULL),
        PROJECTEDENDDATE(INTEGER, NULL),
        EXTENSIONS(TEXT, NULL),
        SERVER_ID(INTEGER, NULL),
        IS_NEW(INTEGER, NULL),
        VALUES_JSON(TEXT, NULL),
        displayType(TEXT, NULL),
        displayName(TEXT, NULL),
        externalDomainItemUrl(TEXT, NULL),
        externalDomainItemId(TEXT, NULL),
        status(TEXT, NULL),
        relatedItemType(TEXT, NULL),
        relatedItemId1(TEXT, NULL),
        relatedItemId2(TEXT, NULL),
        subTenant(INTEGER, NULL),
        RELATED_ITEM_COUNTS(TEXT, NULL),
        ASSET_COUNTS(TEXT, NULL),
        ADDRESS_TEXT(TEXT, NULL);

        private final SqliteType mSqliteType;
        private final SqliteDefault mSqliteDefault;
        private WorkOrderColumn(final SqliteType sqliteType, final SqliteDefault sqliteDefault) {
            mSqliteType = sqliteType;
            mSqliteDefault = sqliteDefault;
        }

        @Override
        public String toString() {
            // Column names in SQL are the constant names lowercased, so displayType becomes
            // displaytype and USER_ID becomes user_id.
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
            // Builds the column clause used in createTable: the lowercased name followed by the
            // type's SQLite name. Constraints such as NOT NULL are appended by the caller.
            return this.toString() + " " + mSqliteType.getSqliteName();
        }
    }

    public static final String TABLE_NAME = "workorder";

    public static void createTable(SQLiteDatabase db) {
        // Creates only the 33 stored columns, USER_ID through subTenant. is_new defaults to 1, and
        // status may not be null and defaults to the COMPLETE name. The two UNIQUE clauses make an
        // insert that repeats an existing id and status pair, or server_id and status pair,
        // replace the old row, so one work order can hold one row per status. SQLite treats NULLs
        // as distinct, so rows with no server_id never clash on the second clause.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + USER_ID.getSqliteDefn() + " NOT NULL,"
                + ID.getSqliteDefn() + " NOT NULL,"
                + VERSION.getSqliteDefn() + ","
                + GEOMETRY.getSqliteDefn() + " ,"
                + EXTERNALID.getSqliteDefn() + ","
                + WORKORDERTYPE_ID.getSqliteDefn() + " ,"
                + WORKORDERSTATUS_ID.getSqliteDefn() + " ,"
                + WORKORDERPRIORITY_ID.getSqliteDefn() + ","
                + WORKORDERREASON_ID.getSqliteDefn() + ","
                + ORGANISATIONALUNIT_ID.getSqliteDefn() + ","
                + ADDRESS_ID.getSqliteDefn() + ","
                + NOTES.getSqliteDefn() + ","
                + CREATIONDATE.getSqliteDefn() + ","
                + CREATEDBYUSER_ID.getSqliteDefn() + ","
                + LASTUPDATED.getSqliteDefn() + ","
                + LASTUPDATEDBYUSER_ID.getSqliteDefn() + ","
                + ASSIGNEDTOUSER_ID.getSqliteDefn() + ","
                + EXTRAS.getSqliteDefn() + ", "
                + PROJECTEDSTARTDATE.getSqliteDefn() + ", "
                + PROJECTEDENDDATE.getSqliteDefn() + ", "
                + EXTENSIONS.getSqliteDefn() + ", "
                + SERVER_ID.getSqliteDefn() + ", "
                + IS_NEW.getSqliteDefn() + " DEFAULT(1),"
                + VALUES_JSON.getSqliteDefn() + ", "
                + displayType.getSqliteDefn() + ", "
                + displayName.getSqliteDefn() + ", "
                + externalDomainItemUrl.getSqliteDefn() + ", "
                + externalDomainItemId.getSqliteDefn() + ", "
                + status.getSqliteDefn() + " NOT NULL DEFAULT '" + BaseDomainItem.Status.COMPLETE.name() + "',"
                + relatedItemType.getSqliteDefn() + ", "
                + relatedItemId1.getSqliteDefn() + ", "
                + relatedItemId2.getSqliteDefn() + ", "
                + subTenant.getSqliteDefn()
                + ",       UNIQUE (id, status) ON CONFLICT REPLACE,      UNIQUE (server_id, status) ON CONFLICT REPLACE )");
    }

    public static void destroyTable(SQLiteDatabase db) {
        // Drops the table with all its rows; IF EXISTS keeps this from failing when the table was
        // never created.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    private WorkOrderTable() {
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public SqliteColumn[] getSqliteColumns() {
        // values() returns constants in declaration order, so cutting three leaves USER_ID through
        // subTenant, exactly the 33 columns createTable defines.
        SqliteColumn[] columns = WorkOrderColumn.values();
        return Arrays.copyOf(columns, columns.length -3); //the last three columns are not stored in the table, handle separately
    }

    @Override
    public DomainItem getItem(Cursor c) {
        // Positions 0 to 32 follow the declaration order of the stored columns, so adding or
        // moving a constant means moving these indexes too.
        Long userId = getLong(c, 0, USER_ID);
        Long id = getLong(c, 1, ID);
        Long version = getLong(c, 2, VERSION);
        // Geometry is stored as a blob holding JSON text, the reverse of what putStringAsBlob
        // writes in setItem.
        MapGeometry geometry = MapGeometry.parseJsonGeometry(getStringAsBlob(c, 3, GEOMETRY));
        String externalId = getString(c, 4, EXTERNALID);
        Long workOrderTypeId = getLong(c, 5, WORKORDERTYPE_ID);
        Long workOrderStatusId = getLong(c, 6, WORKORDERSTATUS_ID);
        Long workOrderPriorityId = getLong(c, 7, WORKORDERPRIORITY_ID);
        Long workOrderReasonId = getLong(c, 8, WORKORDERREASON_ID);
        Long organisationalUnitId = getLong(c, 9, ORGANISATIONALUNIT_ID);
        Long addressId = getLong(c, 10, ADDRESS_ID);
        String notes = getString(c, 11, NOTES);
        Date creationDate = getDate(c, 12, CREATIONDATE);
        Long createdByUserId = getLong(c, 13, CREATEDBYUSER_ID);
        Date lastUpdated = getDate(c, 14, LASTUPDATED);
        Long lastUpdatedByUserId = getLong(c, 15, LASTUPDATEDBYUSER_ID);
        Long assignedToUserId = getLong(c, 16, ASSIGNEDTOUSER_ID);
        String extras = getString(c, 17, EXTRAS);
        Date projectedStartDate = getDate(c, 18, PROJECTEDSTARTDATE);
        Date projectedEndDate = getDate(c, 19, PROJECTEDENDDATE);
        String extensions = getString(c, 20, EXTENSIONS);
        Long serverId = getLong(c, 21, SERVER_ID);
        Boolean isNew = getBoolean(c, 22, IS_NEW);
        String valuesJson = getString(c, 23, VALUES_JSON);
        String displayType = getString(c, 24, WorkOrderColumn.displayType);
        String displayName = getString(c, 25, WorkOrderColumn.displayName);
        String externalDomainItemUrl = getString(c, 26, WorkOrderColumn.externalDomainItemUrl);
        String externalDomainItemId = getString(c, 27, WorkOrderColumn.externalDomainItemId);
        // valueOf needs a stored name that matches a Status constant exactly; the NOT NULL default
        // in createTable supplies COMPLETE for rows written without one.
        BaseDomainItem.Status status = BaseDomainItem.Status.valueOf(getString(c, 28, WorkOrderColumn.status));
        String relatedItemType = getString(c, 29, WorkOrderColumn.relatedItemType);
        String relatedItemId1 = getString(c, 30, WorkOrderColumn.relatedItemId1);
        String relatedItemId2 = getString(c, 31, WorkOrderColumn.relatedItemId2);
        Long subTenant = getLong(c,32, WorkOrderColumn.subTenant);

        // Defaults used when the cursor has only the stored columns: an empty count map, an asset
        // count of "0", and null address text and address data.
        String relatedItemCountStr = null;
        AddressData addressData = null;
        Map<Long, Integer> assetCountMap = new HashMap<>();
        String assetCount = "0";
        String addressText = null;
        // Columns past index 32 exist only when the query adds them, so the column count is
        // checked before reading them.
        if (c.getColumnCount() > 33) {
            relatedItemCountStr = getString(c, 33, RELATED_ITEM_COUNTS);
            assetCount = getString(c, 34, ASSET_COUNTS);
            // Parses comma-separated id_count entries into the map; for example "12_3,null_5"
            // yields 12 mapped to 3 and a null key mapped to 5. Each entry needs an underscore and
            // a numeric count, or parsing throws, and the literal text null stands for a missing
            // id.
            if (!TextUtils.isEmpty(relatedItemCountStr)) {
                String[] array = relatedItemCountStr.split(",");
                for (int i = 0; i<array.length ; i++) {
                    String[] records = array[i].split("_");
                    String attributeDefinitionIdStr = records[0];
                    String countStr = records[1];
                    Integer count = Integer.parseInt(countStr);
                    if (attributeDefinitionIdStr.equals("null")) {
                        assetCountMap.put(null, count);
                    } else {
                        // A repeated id in the string overwrites the earlier count, since
                        // HashMap.put keeps the last value.
                        Long attributeDefinitionId = Long.parseLong(attributeDefinitionIdStr);
                        assetCountMap.put(attributeDefinitionId, count);
                    }
                }
            }
            addressText = getString(c, 35, ADDRESS_TEXT);
            // Address fields start at position 37 and are read through AddressTable only when the
            // cursor reaches that far; otherwise addressData stays null.
            if (c.getColumnCount() > 37) {
                addressData = AddressTable.TABLE.getItem(c, 37);
            }
        }

        DomainItem w = new DomainItem(userId, id, serverId, version, geometry, externalId,
                workOrderTypeId, workOrderStatusId,
                workOrderPriorityId, workOrderReasonId, organisationalUnitId, addressId, notes,
                creationDate, createdByUserId, lastUpdated, lastUpdatedByUserId,
                assignedToUserId, extras, assetCountMap, assetCount, addressText, isNew, null, null,
                null, null);

        // Values the constructor does not take are applied through setters after construction.
        w.setValuesJson(valuesJson);
        w.setProjectedStartDate(projectedStartDate);
        w.setProjectedEndDate(projectedEndDate);
        w.setExtensionsString(extensions);
        w.setDisplayType(displayType);
        w.setDisplayName(displayName);
        w.setExternalDomainItemURL(externalDomainItemUrl);
        w.setExternalDomainItemId(externalDomainItemId);
        w.setStatus(status);
        w.setAddressData(addressData);
        w.setRelatedItemType(relatedItemType);
        w.setRelatedItemId1(relatedItemId1);
        w.setRelatedItemId2(relatedItemId2);
        w.setSubTenant(subTenant);
        return w;
    }

    @Override
    public ContentValues setItem(final DomainItem d) {
        // Full write: includes id and is_new, and writes extras even when they are null.
        return setItem(d, false);
    }

    /**
     * @param skipOptionalFields when true, id and is_new are left out and extras
     *                           are written only if they are not empty.
     */
    public ContentValues setItem(final DomainItem d, boolean skipOptionalFields) {
        ContentValues cv = new ContentValues();
        // Leaving id and is_new out of the values keeps those stored columns unchanged when the
        // values are used for an update.
        if (!skipOptionalFields) {
            put(cv, ID, d.getId());
            put(cv, WorkOrderColumn.IS_NEW, d.isNew() ? 1 : 0);
        }

        // A server id is written only when positive, so null, zero or negative ids leave server_id
        // out; for example 0 is skipped and 42 is written.
        if (d.getServerId() != null && d.getServerId() > 0) {
            put(cv, SERVER_ID, d.getServerId());
        }

        put(cv, USER_ID, d.getUserId());
        put(cv, VERSION, d.getVersion());
        // The geometry goes in as its JSON text stored as a blob, or null when the item has no
        // geometry.
        putStringAsBlob(cv, GEOMETRY, d.getGeometry() == null ? null : d.getGeometry().formatJsonGeometry());
        put(cv, EXTERNALID, d.getExternalId());
        put(cv, WORKORDERTYPE_ID, d.getWorkOrderTypeId());
        put(cv, WORKORDERSTATUS_ID, d.getWorkOrderStatusId());
        put(cv, WORKORDERPRIORITY_ID, d.getWorkOrderPriorityId());
        put(cv, WORKORDERREASON_ID, d.getWorkOrderReasonId());
        put(cv, ORGANISATIONALUNIT_ID, d.getOrganisationalUnitId());
        put(cv, ADDRESS_ID, d.getAddressId());
        put(cv, NOTES, d.getNotes());
        put(cv, CREATIONDATE, d.getCreationDate());
        put(cv, CREATEDBYUSER_ID, d.getCreatedByUserId());
        put(cv, LASTUPDATED, d.getLastUpdated());
        put(cv, LASTUPDATEDBYUSER_ID, d.getLastUpdatedByUserId());
        put(cv, ASSIGNEDTOUSER_ID, d.getAssignedToUserId());

        // DataStore item may have null extra. But if we attempt to update the db with null extra, then we
        // will lose existing extra data. Hence, a check to make sure that the db record is updated only
        // if the extra data in DataStore item is not null or empty.
        if (!skipOptionalFields || !StringUtils.isNullOrEmpty(d.getExtras())) {
            put(cv, EXTRAS, d.getExtras());
        }

        put(cv, PROJECTEDSTARTDATE, d.getProjectedStartDate());
        put(cv, PROJECTEDENDDATE, d.getProjectedEndDate());
        put(cv, EXTENSIONS, d.getExtensionsString());
        put(cv, VALUES_JSON, d.getValuesAsJsonString());
        put(cv, displayType, d.getDisplayType());
        put(cv, displayName, d.getDisplayName());
        put(cv, externalDomainItemUrl, d.getExternalDomainItemURL());
        put(cv, externalDomainItemId, d.getExternalDomainItemId());
        // getStatus must not be null, since name() is called on it; the stored name is what
        // getItem later passes to valueOf.
        put(cv, WorkOrderColumn.status, d.getStatus().name());
        put(cv, WorkOrderColumn.relatedItemType, d.getRelatedItemType());
        put(cv, WorkOrderColumn.relatedItemId1, d.getRelatedItemId1());
        put(cv, WorkOrderColumn.relatedItemId2, d.getRelatedItemId2());
        put(cv, WorkOrderColumn.subTenant, d.getSubTenant());
        return cv;
    }

    @Override
    public String getDefaultSortOrder() {
        // Resolves to lastupdated DESC because the column's toString lowercases it, listing the
        // most recently updated rows first.
        return LASTUPDATED + " DESC";
    }
}
