/*
 * Holds one web map configuration row per application id in a SQLite config table and serves
 * lookups through a loading cache. The get operator reads through the cache, whose loader queries
 * the main database with tempDb set to false. Calling findModuleWebMapConfigForModuleId directly
 * can target the temp database and skips the cache.
 */
package com.welvavex.unity.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.data.Cache
import com.welvavex.unity.data.LoadableCache
import com.welvavex.unity.db.GenericConfigTable
import kotlin.jvm.JvmStatic

/**
 * With ON CONFLICT REPLACE, inserting a row for an existing applicationId replaces the old row, so
 * each application has at most one config.
 */
@Table(key = "PRIMARY KEY (applicationId) ON CONFLICT REPLACE")
@JsonIgnoreProperties(ignoreUnknown = true)
class ModuleWebMapConfig {
    @Column(name = "applicationId", type = SqliteType.INTEGER, nullable = false)
    var applicationId: Long = -1
    @Column(name = "webMapId", type = SqliteType.TEXT)
    var webMapId: String? = null
    @Column(name = "webMapDefaultExtent", type = SqliteType.TEXT)
    var webMapDefaultExtent: String? = null
    @Column(name = "webMapEnabled", type = SqliteType.INTEGER)
    var isWebMapEnabled: Boolean = false
    @Column(name = "lastModified", type = SqliteType.INTEGER)
    var modified: Long? = null

    companion object {
        const val TABLE_NAME = "application_webmapconfig"
        @JvmStatic
        val TABLE = GenericConfigTable(ModuleWebMapConfig::class.java, "applicationId ASC", TABLE_NAME)
        /**
         * The loader always passes false for tempDb, so cached entries come only from the main
         * database.
         */
        private val moduleWebMapConfig: Cache<Long, ModuleWebMapConfig?> = LoadableCache { key: Long -> findModuleWebMapConfigForModuleId(key, false) }

        @JvmStatic
        fun findModuleWebMapConfigForModuleId(id: Long, tempDb: Boolean): ModuleWebMapConfig? {
            // The id is bound as a string argument, for example 42 becomes "42".
            val result = TABLE.query(tempDb, "applicationId = ?", arrayOf(id.toString()))
            // A null or empty result gives null; otherwise the first row is returned, and the
            // primary key means there is at most one.
            return if (result != null && !result.isEmpty()) result[0] else null
        }

        @JvmStatic
        operator fun get(id: Long): ModuleWebMapConfig? {
            return moduleWebMapConfig[id]
        }
    }
}
