/*
 * Stores asset type configuration rows in the SQLite table "assettype", ordered by id ascending,
 * with a row replacing any earlier one that has the same id. The companion object holds the shared
 * table handle that every query and delete here goes through.
 */
package com.welvavex.unity.db.config.sql

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.db.GenericConfigTable

/**
 * Configuration object for asset types
 */
@Table(key = "PRIMARY KEY (id) ON CONFLICT REPLACE")
@JsonIgnoreProperties (ignoreUnknown = true)
class AssetType {
    @Column(type = SqliteType.INTEGER)
    var id: Int? = null

    @Column(type = SqliteType.TEXT)
    var name: String? = null

    @Column(type = SqliteType.TEXT)
    var layerUrl: String? = null

    @Column(type = SqliteType.TEXT)
    var uidField: String? = null

    companion object {
        const val TABLE_NAME = "assettype"

        @JvmStatic
        val TABLE: GenericConfigTable<AssetType> = GenericConfigTable(
            AssetType::class.java, "id ASC", TABLE_NAME
        )

        /**
         * Queries for uid field value, based on the [layerUrl]
         */
        fun findUidFieldByLayerUrl(layerUrl: String): String? {
            // The URL is bound through the "?" placeholder, so quotes in it need no escaping.
            val selection = "layerUrl = ?"
            val selectionArgs = arrayOf(layerUrl)

            val assetType: AssetType? = TABLE.querySingleItem(false, selection, selectionArgs)
            // A missing row and a row with no uidField both give null.
            return assetType?.uidField
        }

        fun deleteAll() {
            // The cast picks the String overload of delete, since a bare null argument would be
            // ambiguous.
            TABLE.delete(false, null as String?, null)
        }
    }
}
