/*
 * Records default actions for a work order type as (work order type id, action id) pairs in a join
 * table. Both fields default to -1 and are excluded from JSON.
 */
package com.welvavex.unity.model.common

import com.fasterxml.jackson.annotation.JsonIgnore
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import java.io.Serializable

/**
 * Because of the composite key, inserting the same type and action pair again replaces the row, so
 * each pair is stored once.
 */
@Table(key = "PRIMARY KEY (${WorkordertypeDefaultAction.WORK_ORDER_TYPE_ID}, ${WorkordertypeDefaultAction.ACTION_ID}) ON CONFLICT REPLACE")
class WorkordertypeDefaultAction(
        @field:Column(type = SqliteType.INTEGER, nullable = false, name = WORK_ORDER_TYPE_ID)
        @field:JsonIgnore
        var workOrderTypeId: Long? = -1,
        @field:Column(type = SqliteType.INTEGER, nullable = false, name = ACTION_ID)
        @field:JsonIgnore
        var actionId: Long? = -1) : Serializable {

    /**
     * The column names are compile-time constants so that the class annotation can use them in
     * templates.
     */
    companion object {
        const val TABLE_NAME = "workordertype_defaultaction"
        const val WORK_ORDER_TYPE_ID = "workordertype_id"
        const val ACTION_ID = "action_id"
        /**
         * Ordering uses only workordertype_id, so this ordering leaves the order of actions under
         * one type unspecified.
         */
        @JvmStatic
        val TABLE = GenericConfigTable(WorkordertypeDefaultAction::class.java, "$WORK_ORDER_TYPE_ID ASC", TABLE_NAME)
    }
}
