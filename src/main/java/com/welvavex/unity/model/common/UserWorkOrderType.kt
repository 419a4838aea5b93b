/*
 * Links a user to a work order type in a two-column join table. Both id fields are ignored for
 * JSON and default to -1.
 */
package com.welvavex.unity.model.common

import com.fasterxml.jackson.annotation.JsonIgnore
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import java.io.Serializable

/**
 * The composite key means a repeated (work order type, user) pair replaces the old row instead of
 * adding a duplicate.
 */
@Table(key = "PRIMARY KEY (${UserWorkOrderType.WORK_ORDER_TYPE_ID}, ${UserWorkOrderType.USER_ID}) ON CONFLICT REPLACE")
class UserWorkOrderType(
        @field:Column(type = SqliteType.INTEGER, nullable = false, name = WORK_ORDER_TYPE_ID)
        @field:JsonIgnore
        var workOrderTypeId: Long? = -1,
        @field:Column(type = SqliteType.INTEGER, nullable = false, name = USER_ID)
        @field:JsonIgnore
        var userId: Long? = -1) : Serializable {

    /**
     * These names must be const because the class annotations use them inside string templates.
     */
    companion object {
        const val TABLE_NAME = "user_workordertype"
        const val WORK_ORDER_TYPE_ID = "workordertype_id"
        const val USER_ID = "user_id"
        /**
         * Rows sort only by work order type id, so this ordering leaves users within the same type
         * unordered.
         */
        @JvmStatic
        val TABLE = GenericConfigTable(UserWorkOrderType::class.java, "$WORK_ORDER_TYPE_ID ASC", TABLE_NAME)
    }
}
