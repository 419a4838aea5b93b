/*
 * Maps a user's last configuration sync to a SQLite table row keyed by user id, holding the sync
 * time, server URL and version, upgrade status and sub-tenant. TABLE binds the class to the
 * "config_sync" table through GenericConfigTable. updateLastSyncSubTenant reads the latest sync
 * through ConfigData, changes only its sub-tenant and passes the record back to insertSync.
 */
package com.welvavex.unity.model.config

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.GenericConfigTable
import java.util.Date

@Table
class UnityConfigSync(
    @field:Column(
        type = SqliteType.INTEGER, nullable = false, id = true,
        name = USER_ID_COLUMN_NAME
    )
    var userId: Long = 0,

    @field:Column(type = SqliteType.INTEGER, nullable = false)
    var timestamp: Date? = null,

    @field:Column(nullable = false)
    var serverUrl: String? = null,

    @field:Column(nullable = false)
    var serverVersion: String? = null,

    @field:Column(
        nullable = false, name = UPGRADE_REQUIRED,
        config = "NULL DEFAULT 'NOT_REQUIRED'"
    )
    var upgradeRequired: UpgradeRequired? = null,

    @field:Column(type = SqliteType.INTEGER)
    var subTenant: Long? = null
) {
    companion object {
        const val USER_ID_COLUMN_NAME = "user_id"
        const val UPGRADE_REQUIRED = "upgraderequired"

        @JvmField
        val TABLE: GenericConfigTable<UnityConfigSync> =
            GenericConfigTable(UnityConfigSync::class.java, USER_ID_COLUMN_NAME, "config_sync")

        @JvmStatic
        fun updateLastSyncSubTenant(subTenant: Long?) {
            // The whole last record is read first so that its other fields go back to insertSync
            // unchanged alongside the new sub-tenant.
            val unityConfigSync = ConfigData.queryLastConfigSync()
            unityConfigSync.subTenant = subTenant
            ConfigData.insertSync(unityConfigSync)
        }
    }

    /**
     * Stored in the upgraderequired column, whose column config gives NOT_REQUIRED as the default.
     */
    enum class UpgradeRequired {
        NOT_REQUIRED, RECOMMENDED_CONFIG, RECOMMENDED, FORCE_CONFIG, FORCE, CITYWORKS_FORCE
    }
}
