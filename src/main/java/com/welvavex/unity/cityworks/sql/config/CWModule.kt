/*
 * Maps a table of Cityworks module code and name pairs, keyed on both columns so a duplicate pair
 * replaces the stored row, and is Serializable.
 */
package com.welvavex.unity.cityworks.sql.config

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable
import java.io.Serializable
import kotlin.jvm.JvmStatic

@Table(key = "PRIMARY KEY (cwModule, cwModuleName) ON CONFLICT REPLACE")
class CWModule : Serializable {

    // Cityworks module code.
    @Column(type = SqliteType.TEXT)
    var cwModule: String? = null
    // Cityworks module name.
    @Column(type = SqliteType.TEXT)
    var cwModuleName: String? = null

    companion object {
        const val TABLE_NAME = "CWModule"

        @JvmStatic
        val TABLE = GenericConfigTable(CWModule::class.java,
                "cwModule ASC", TABLE_NAME)

        /**
         * Passes an empty where clause and null arguments, and does not default a null result to
         * an empty list, so callers must handle null.
         */
        @JvmStatic
        fun findAllCWModules(): List<CWModule>? = TABLE.query(false, "", null)
    }
}
