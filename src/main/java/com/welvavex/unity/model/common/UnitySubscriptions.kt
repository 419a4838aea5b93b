/*
 * Holds one subscription per row in unity_subscriptions. Rows can be filled from JSON, where
 * unknown properties are ignored, and are stored through a GenericConfigTable ordered by id. Each
 * column annotation uses a field target, so it sits on the backing field and not on the getter.
 */
package com.welvavex.unity.model.common

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable

/**
 * Table to maintain Unity subscriptions.
 */
@Table(key = "PRIMARY KEY (id) ON CONFLICT REPLACE")
@JsonIgnoreProperties(ignoreUnknown = true)
class UnitySubscriptions {
    /**
     * The id is the text primary key, and an insert with the same id replaces the existing row.
     */
    @field:Column(type = SqliteType.TEXT, nullable = false, name = "id")
    var id: String? = null

    @field:Column(type = SqliteType.INTEGER, nullable = false, name = "version")
    var version: Int? = null

    /**
     * The Boolean is stored in an INTEGER column.
     */
    @field:JsonProperty("active")
    @field:Column(type = SqliteType.INTEGER, nullable = false, name = "active")
    var active: Boolean? = null

    @field:Column(type = SqliteType.TEXT, nullable = true, name = "description")
    var description: String? = null

    @field:Column(type = SqliteType.TEXT, nullable = true, name = "internalName")
    var internalName: String? = null

    /**
     * Nullable Boolean flag, also stored in an INTEGER column.
     */
    @field:Column(type = SqliteType.INTEGER, nullable = true, name = "orgLevel")
    var orgLevel: Boolean? = null

    companion object {
        val tableName = "unity_subscriptions"

        /**
         * Queries on this table return rows sorted by id in ascending order.
         */
        @JvmStatic
        val TABLE = GenericConfigTable(UnitySubscriptions::class.java, "id ASC", tableName)
    }
}
