package com.welvavex.unity.cityworks.sql.config

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import org.codehaus.jackson.annotate.JsonIgnoreProperties

/**
 * Rows are keyed by problemSid, and a repeated problemSid replaces the stored row. IDs default to
 * -9999, so records saved without a problemSid all collide on that key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Table(key = "PRIMARY KEY (problemSid) ON CONFLICT REPLACE")
class CWServiceRequestTemplate {

    // Is Branching Model (BM) true/false.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var isBranchingModel: Boolean = false
    // Service request template comments.
    @Column(type = SqliteType.TEXT)
    var comments: String? = null
    // Default project SID.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var defaultProjectSid: Int = -9999
    // Service request template description.
    @Column(type = SqliteType.TEXT)
    var description: String? = null
    /**
     * The dispatchTo and domainId columns allow null, but these properties cannot hold it, so
     * unset values stay -9999.
     */
    @Column(type = SqliteType.INTEGER)
    var dispatchTo: Int = -9999
    @Column(type = SqliteType.INTEGER)
    var domainId: Int = -9999
    // Service request template priority.
    @Column(type = SqliteType.TEXT)
    var priority: String? = null
    // Service request template problem code.
    @Column(type = SqliteType.TEXT)
    var problemCode: String? = null
    // Service request template problem SID.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var problemSid: Int = -9999
    // ID of the Cityworks custom field category for this problem.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var reqCustFieldCatId: Int = -9999
    @Column(nullable = false, type = SqliteType.INTEGER)
    var submitTo: Int = -9999
    // Work order type ID.
    @Column(nullable = false, type = SqliteType.INTEGER)
    var workOrderTypeId: Long = 0

    companion object {
        const val TABLE_NAME = "CWServiceRequestTemplate"

        @JvmStatic
        val TABLE = GenericConfigTable(CWServiceRequestTemplate::class.java,
                "problemSid ASC", TABLE_NAME)

        /**
         * Get all Service Request Templates
         */
        fun findAllTemplates() = TABLE.query(false, "", arrayOf<String>()) ?: emptyList()

        /**
         * The ID is sent as its decimal string, and a null query result becomes an empty list.
         */
        fun findByProblemId(problemSid: Long): List<CWServiceRequestTemplate> {
            return TABLE.query(false, "problemSid = ?", arrayOf(problemSid.toString())) ?: emptyList()
        }

        /**
         * workOrderTypeId is not part of the primary key, so several templates may share it. This
         * returns one result or null.
         */
        fun findByWorkOrderTypeId(workOrderTypeId: Long): CWServiceRequestTemplate? =
                TABLE.querySingleItem(false, "workOrderTypeId = ?", arrayOf(workOrderTypeId.toString()))
    }
}
