/*
 * Links saved query ids to service request ids, one row per pair; getServiceRequestIds filters by
 * queryId and unwraps each requestId into a list.
 */
package com.welvavex.unity.cityworks.sql.work

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable

/**
 * Re-inserting an existing (queryId, requestId) pair replaces that row rather than adding a second
 * one.
 */
@Table(key = "PRIMARY KEY (queryId, requestId) ON CONFLICT REPLACE")
class CWServiceRequestQueryResults : Serializable {
    @Column(type = SqliteType.INTEGER)
    var queryId: Int? = null
    @Column(type = SqliteType.INTEGER)
    var requestId: Int? = null

    companion object {

        const val TABLE_NAME = "CWServiceRequestQueryResults"

        @JvmStatic
        val TABLE = GenericWorkTable(CWServiceRequestQueryResults::class.java, "queryId ASC", TABLE_NAME)

        /**
         * A matching row whose requestId is null makes this throw.
         */
        @JvmStatic
        fun getServiceRequestIds(queryId: Int): List<Int> =
                TABLE.query(false, "queryId = ?", arrayOf(queryId.toString())).map { it.requestId!! }
    }
}
