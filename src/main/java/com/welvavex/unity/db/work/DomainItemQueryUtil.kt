/*
 * Builds and runs work order list queries against the writable work.db database. Both finders load
 * their id lists into SQLite temp tables, add WHERE conditions to the shared WORK_ORDER_QUERY
 * text, and run it through WorkOrderTable.TABLE.rawQuery with three status arguments. They then
 * drop the temp tables. The tables are created before the transaction begins, so they are dropped
 * explicitly on success and on SQLException, where null is returned instead of a list.
 */
package com.welvavex.unity.db.work

import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.State
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.model.common.DomainItemClassification
import org.sqlite.database.SQLException

object DomainItemQueryUtil {
    /**
     * Each work order row gets relationship counts and a joined address. Each non-blank address
     * part is followed by ", ", and rtrim then strips trailing commas and spaces. For example,
     * address1 'A' and city 'B' with the rest null give 'A, B, ', which becomes 'A, B'. The
     * children subquery counts relationships per parent and attribute definition, turns a null
     * definition into 'null', and joins the groups as 'definition_count' pairs. The address join
     * also matches status, so a draft work order takes the address row with the same status.
     */
    const val WORK_ORDER_QUERY =
        "select wo.*, children.relatedItemCounts, children.assetCount, " + "\n" +
        "       rtrim(CASE WHEN address1 IS NULL OR TRIM(address1) = '' THEN '' ELSE address1 || ', ' END ||" + "\n" +
        "             CASE WHEN address2 IS NULL OR TRIM(address2) = '' THEN '' ELSE address2 || ', ' END ||" + "\n" +
        "             CASE WHEN address3 IS NULL OR TRIM(address3) = '' THEN '' ELSE address3 || ', ' END ||" + "\n" +
        "             CASE WHEN address4 IS NULL OR TRIM(address4) = '' THEN '' ELSE address4 || ', ' END ||" + "\n" +
        "             CASE WHEN address5 IS NULL OR TRIM(address5) = '' THEN '' ELSE address5 || ', ' END ||" + "\n" +
        "             CASE WHEN address6 IS NULL OR TRIM(address6) = '' THEN '' ELSE address6 || ', ' END ||" + "\n" +
        "             CASE WHEN city IS NULL OR TRIM(city) = '' THEN '' ELSE city || ', ' END ||" + "\n" +
        "             CASE WHEN county IS NULL OR TRIM(county) = '' THEN '' ELSE county || ', ' END ||" + "\n" +
        "             CASE WHEN state IS NULL OR TRIM(state) = '' THEN '' ELSE state || ', ' END ||" + "\n" +
        "             CASE WHEN postcode IS NULL OR TRIM(postcode) = '' THEN '' ELSE postcode || ', ' END," + "\n" +
        "             ', ') addressText, null, ad.*" + "\n" +
        "from workorder wo" + "\n" +
        "left outer join (" + "\n" +
        "  SELECT parentDomainItem, group_concat(parentAttributeDefinition || '_' || relatedItemCount) relatedItemCounts, assetCount" + "\n" +
        "  FROM (" + "\n" +
        "    SELECT parentDomainItem, COALESCE(parentAttributeDefinition, 'null') parentAttributeDefinition, count(*) relatedItemCount," + "\n" +
        "\t SUM(CASE WHEN exists(SELECT id from workorder WHERE id=childDomainItem AND relateditemtype = \"GeoServices\") THEN 1 ELSE 0 END) assetCount" + " \n" +
        "    FROM domainItemRelationship dir" + "\n" +
        "    GROUP BY dir.parentDomainItem, parentAttributeDefinition" + "\n" +
        "  )" + "\n" +
        "  GROUP BY parentDomainItem) children" + "\n" +
        "  on wo.id = children.parentDomainItem" + "\n" +
        "left outer join address ad" + "\n" +
        "  on wo.address_id = ad.id AND wo.status = ad.status" + "\n"
    /**
     * Both finders lock on this object and reuse the name temp.workordertypeIds. Running them one
     * at a time keeps one call from creating or dropping the other's table.
     */
    @Synchronized
    @JvmStatic
    fun findWorkOrdersForApplication(workOrderTypeIds: List<Long>): List<DomainItem>? {
        val databaseManager = DatabaseManager.getInstance()
        val workDatabase = databaseManager["work.db"].writableDatabase
        // The table is created before beginTransaction, so a rollback does not remove it, and the
        // explicit drops below are needed. Its primary key makes a repeated id in the list raise a
        // constraint error.
        workDatabase.execSQL("create TEMP table temp.workordertypeIds (id integer primary key)")
        try {
            workDatabase.beginTransaction()
            for (id in workOrderTypeIds) {
                workDatabase.execSQL("Insert INTO temp.workordertypeIds (id) values ($id)")
            }
            val query = StringBuilder()
            query.append(WORK_ORDER_QUERY)
            query.append(" WHERE ")
            // AND binds tighter than OR, so a row passes if it is COMPLETE, or if it is DRAFT and
            // no COMPLETE row shares its id. For example, if id 7 has both rows, only the COMPLETE
            // row is returned.
            query.append(" (wo.status = ? OR wo.status = ? AND NOT EXISTS (SELECT 1 FROM workOrder foo WHERE foo.id = wo.id AND foo.status = ? )) AND ")
            query.append(
                String.format(
                    "%s IN (Select id FROM temp.workordertypeIds)",
                    WorkOrderTable.WorkOrderColumn.WORKORDERTYPE_ID
                )
            )
            query.append(" ORDER BY ")
            query.append(WorkOrderTable.TABLE.defaultSortOrder)
            // The order fills the three placeholders above: COMPLETE, DRAFT, COMPLETE.
            val args =
                arrayOf(BaseDomainItem.Status.COMPLETE.name, BaseDomainItem.Status.DRAFT.name, BaseDomainItem.Status.COMPLETE.name)
            val results =
                (WorkOrderTable.TABLE.rawQuery(
                    ArrayList<DomainItem>(),
                    false,
                    query.toString(),
                    args
                ) as ArrayList<DomainItem>)
            // The drop runs inside the transaction, so it is committed with the success mark
            // below.
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.workordertypeIds")
            workDatabase.setTransactionSuccessful()
            workDatabase.endTransaction()
            return results
        } catch (e: SQLException) {
            LogUtils.e("Unexpected error in querying workorder " + e.message)
            // Ending without setTransactionSuccessful rolls back the inserts. The temp table then
            // still exists because it was created outside the transaction, so it is dropped next.
            if (workDatabase.inTransaction()) workDatabase.endTransaction()
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.workordertypeIds")
            return null
        }
    }

    /**
     * Applies the same status and type filters as findWorkOrdersForApplication. It also keeps only
     * unassigned work orders or those assigned to one of the listed users. When
     * externalDomainItemIds is non-null, it can narrow by external id and add new work activities
     * of the current classification.
     */
    @Synchronized
    @JvmStatic
    fun findWorkOrdersForUsersAndApplication(
        userIdList: List<Long>, workOrderTypeIds: List<Long>, externalDomainItemIds: List<Int>?,
        includeNewCWWorkActivities: Boolean
    ): List<DomainItem>? {
        val databaseManager = DatabaseManager.getInstance()
        val workDatabase = databaseManager["work.db"].writableDatabase
        // Like the type table, this user table is created outside the transaction and must be
        // dropped on both paths.
        workDatabase.execSQL("create TEMP table temp.workordertypeIds (id integer primary key)")
        workDatabase.execSQL("create TEMP table temp.userIds (userId integer primary key)")
        try {
            workDatabase.beginTransaction()
            for (id in workOrderTypeIds) {
                workDatabase.execSQL("Insert INTO temp.workordertypeIds (id) values ($id)")
            }
            for (userId in userIdList) {
                workDatabase.execSQL("Insert INTO temp.userIds (userId) values ($userId)")
            }
            if (externalDomainItemIds != null) {
                // This table exists only when the list is non-null. That is why the drops below
                // use IF EXISTS.
                workDatabase.execSQL("create TEMP table temp.externalDomainItemIds (exDomainItemId integer primary key)")
                for (id in externalDomainItemIds) {
                    workDatabase.execSQL("Insert INTO temp.externalDomainItemIds (exDomainItemId) values ($id)")
                }
            }

            val query = StringBuilder()
            query.append(WORK_ORDER_QUERY)
            query.append(" WHERE ")
            query.append(" (wo.status = ? OR wo.status = ? AND NOT EXISTS (SELECT 1 FROM workOrder foo WHERE foo.id = wo.id AND foo.status = ? )) AND ")
            // An empty user list leaves only unassigned work orders.
            query.append("(").append(WorkOrderTable.WorkOrderColumn.ASSIGNEDTOUSER_ID).append(" IS NULL OR ")
                .append(WorkOrderTable.WorkOrderColumn.ASSIGNEDTOUSER_ID).append(" IN (SELECT userId FROM temp.userIds)")
                .append(")")
            query.append(" AND ").append(
                String.format(
                    "%s IN (Select id FROM temp.workordertypeIds)",
                    WorkOrderTable.WorkOrderColumn.WORKORDERTYPE_ID
                )
            )
            // A non-null but empty list adds no IN filter. The parenthesis opened here stays open,
            // so an OR clause can follow it inside the same group.
            if (externalDomainItemIds != null && externalDomainItemIds.isNotEmpty()) {
                query.append(" AND (")
                    .append(
                        String.format(
                            "%s IN (Select exDomainItemId FROM temp.externalDomainItemIds)",
                            WorkOrderTable.WorkOrderColumn.externalDomainItemId
                        )
                    )
            }

            // Include brand new CityWorks work activities in query
            if (includeNewCWWorkActivities && externalDomainItemIds != null) {
                // An empty list makes this clause narrow the result. A non-empty list adds it as an
                // alternative to the external id filter, within the filters above. A null list has
                // no external id filter, so new activities pass without this clause.
                if (externalDomainItemIds?.isEmpty() == true) {
                    // With an empty list, the result is, for example, "AND (externalDomainItemId
                    // IS NULL AND relateditemtype = ...)". The clause closes itself here, and no
                    // extra parenthesis is added later.
                    query.append(" AND (")
                } else {
                    query.append(" OR (")
                }

                // The classification of the current State chooses the quoted literal. Any
                // classification that is neither a Cityworks work order nor a service request
                // falls back to CWI.
                val domainItemClassification =
                    DomainItemClassification.get(State.getInstance().currentClassificationId)
                val relatedType: String
                if (domainItemClassification.isCityworksWorkOrderClassification()) {
                    relatedType =
                        "'Classification:" + DomainItemClassification.ShortCodes.CWW + "'"
                } else if (domainItemClassification.isCityworksServiceRequestClassification()) {
                    relatedType =
                        "'Classification:" + DomainItemClassification.ShortCodes.CWSR + "'"
                } else {
                    relatedType =
                        "'Classification:" + DomainItemClassification.ShortCodes.CWI + "'"
                }

                query.append(
                    String.format(
                        "%s IS NULL AND relateditemtype = %s)",
                        WorkOrderTable.WorkOrderColumn.externalDomainItemId,
                        relatedType
                    )
                )
            }
            // Closes the parenthesis opened before the external id filter.
            if (externalDomainItemIds?.isNotEmpty() == true) query.append(")")

            query.append(" ORDER BY ")
            query.append(WorkOrderTable.TABLE.defaultSortOrder)
            val args =
                arrayOf(BaseDomainItem.Status.COMPLETE.name, BaseDomainItem.Status.DRAFT.name, BaseDomainItem.Status.COMPLETE.name)
            val results =
                (WorkOrderTable.TABLE.rawQuery(
                    ArrayList<DomainItem>(),
                    false,
                    query.toString(),
                    args
                ) as ArrayList<DomainItem>)
            // These drops, like the one in the other finder, are committed inside the transaction
            // before it is marked successful.
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.externalDomainItemIds")
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.workordertypeIds")
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.userIds")
            workDatabase.setTransactionSuccessful()
            workDatabase.endTransaction()
            return results
        } catch (e: SQLException) {
            LogUtils.e("Unexpected error in querying workorder " + e.message)
            // The rollback removes the rows inserted into the temp tables. The tables themselves
            // are then dropped one by one, and IF EXISTS covers an external id table that was
            // never created.
            if (workDatabase.inTransaction()) workDatabase.endTransaction()
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.externalDomainItemIds")
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.workordertypeIds")
            workDatabase.execSQL("DROP TABLE IF EXISTS temp.userIds")
            return null
        }
    }
}
