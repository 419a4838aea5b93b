package com.welvavex.unity.cityworks.sql.work

import android.content.ContentValues
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable

/**
 * Poco used to hold saved queries, keyed by the user who created them.
 */
@Table(key = "PRIMARY KEY (createdBySid, id) ON CONFLICT REPLACE")
class CWSavedQueries : Serializable {

    /**
     * Ids are unique only per createdBySid; two users may save queries with the same id without
     * replacing each other.
     */
    @Column(type = SqliteType.INTEGER)
    var createdBySid: Int? = null
    @Column(type = SqliteType.INTEGER)
    var id: Int? = null
    @Column(type = SqliteType.TEXT)
    var name: String? = null
    @Column(type = SqliteType.TEXT)
    var query: String? = null
    @Column(type = SqliteType.TEXT)
    var queryType: String? = null
    /**
     * Stored in an INTEGER column; the downloaded filters below match it against "1".
     */
    @Column(type = SqliteType.INTEGER)
    var isDownloaded = false

    companion object {

        const val TABLE_NAME = "CWSavedQueries"

        @JvmStatic
        val TABLE = GenericWorkTable(CWSavedQueries::class.java, "name ASC", TABLE_NAME)

        /**
         * Marks the saved query not downloaded.
         */
        fun markNotDownloaded(queryId: Int) {
            TABLE.update(false, "id = ?", arrayOf(queryId.toString()), ContentValues().apply { put("isDownloaded", 0) })
        }

        /**
         * Retrieve all the Saved Queries of a given type
         * @param type the query type to filter by
         * @return all saved queries of the given type
         */
        @JvmStatic
        fun findAllSavedQueriesForUser(type: String): List<CWSavedQueries> {
            // Filters on queryType only; saved queries from every createdBySid are returned.
            return TABLE.query(false, "queryType = ?", arrayOf(type))
        }

        /**
         * Retrieve a list of all saved queries
         */
        fun queryAllSavedQueries(): List<CWSavedQueries> {
            return TABLE.query(false, "", arrayOf())
        }

        /**
         * This is used to retrieve the downloaded queries
         * @return the list of downloaded queries
         */
        fun queryDownloadedSavedQueries(): List<CWSavedQueries> {
            return TABLE.query(false, "isDownloaded = ?", arrayOf("1"))
        }

        /**
         * Used to retrieve saved queries of the given type from the DB that are downloaded
         */
        fun findDownloadedQueriesByType(type: String): List<CWSavedQueries> {
            // Both conditions must hold; the values bind in order, type then "1".
            return TABLE.query(false, "queryType = ? AND isDownloaded = ?", arrayOf(type, "1"))
        }
    }

}
