/*
 * Links saved query ids to inspection ids, one row per pair, and reads the inspection ids for one
 * query back as a plain list.
 */
package com.welvavex.unity.cityworks.sql.work

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.config.sql.GenericWorkTable
import java.io.Serializable

/**
 * Inserting a (queryId, inspectionId) pair that already exists replaces that row, so duplicates
 * never accumulate.
 */
@Table(key = "PRIMARY KEY (queryId, inspectionId) ON CONFLICT REPLACE")
class CWInspectionQueryResults : Serializable {

    @Column(type = SqliteType.INTEGER)
    var queryId: Int? = null
    @Column(type = SqliteType.INTEGER)
    var inspectionId: Int? = null

    companion object {
        const val TABLE_NAME = "CWInspectionQueryResults"

        @JvmStatic
        val TABLE = GenericWorkTable(CWInspectionQueryResults::class.java, "queryId ASC", TABLE_NAME)

        /**
         * Any matching row with a null inspectionId makes this throw.
         */
        @JvmStatic
        fun getInspectionIds(queryId: Int): List<Int> =
                TABLE.query(false, "queryId = ?", arrayOf(queryId.toString())).map { it.inspectionId!! }
    }
}
