package com.welvavex.unity.cityworks.sql.work

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable

/**
 * queryId alone is the key, so storing results for a query again replaces the earlier row and its
 * resultJson.
 */
@Table(key = "PRIMARY KEY (queryId) ON CONFLICT REPLACE")
class CWQueryResults : Serializable {

    @Column(type = SqliteType.INTEGER)
    var queryId: Int? = null
    @Column(type = SqliteType.TEXT)
    var queryType: String? = null
    @Column(type = SqliteType.TEXT)
    var resultJson: String? = null

    companion object {

        const val TABLE_NAME = "CWQueryResults"

        @JvmStatic
        val TABLE = GenericWorkTable(CWQueryResults::class.java, "queryId ASC", TABLE_NAME)

        /**
         * Called to find the query results
         * @param queryId the id of the query you want to find
         * @return the list of CWQueryResults that are associated with the given Id
         */
        @JvmStatic
        fun findResultsForQueryId(queryId: Int): List<CWQueryResults>? {
            // Since queryId is the whole key, the list holds at most one row.
            return TABLE.query(false, "queryId = ?", arrayOf(queryId.toString()))
        }

    }

}
