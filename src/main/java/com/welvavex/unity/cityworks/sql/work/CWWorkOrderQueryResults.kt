/*
 * Records which work order sids a saved query returned, one row per pair, and turns the rows for
 * one queryId back into a list of sids.
 */
package com.welvavex.unity.cityworks.sql.work

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable

/**
 * Used to keep track of which WorkOrders go with which Query
 */
@Table(key = "PRIMARY KEY (queryId, workOrderSid) ON CONFLICT REPLACE")
class CWWorkOrderQueryResults : Serializable {

    /**
     * Together with workOrderSid this forms the key, so inserting the same pair again replaces the
     * old row.
     */
    @Column(type = SqliteType.INTEGER)
    var queryId: Int? = null
    @Column(type = SqliteType.INTEGER)
    var workOrderSid: Int? = null

    companion object {

        const val TABLE_NAME = "CWWorkOrderQueryResults"

        @JvmStatic
        val TABLE = GenericWorkTable(CWWorkOrderQueryResults::class.java, "queryId ASC", TABLE_NAME)

        /**
         * The !! throws if any matching row has a null workOrderSid.
         */
        @JvmStatic
        fun getWorkOrderIds(queryId: Int): List<Int> =
                TABLE.query(false, "queryId = ?", arrayOf(queryId.toString())).map { it.workOrderSid!! }
    }
}
