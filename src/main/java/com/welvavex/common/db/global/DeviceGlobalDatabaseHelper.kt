/*
 * Creates the device-wide database at schema version 1, which reports itself as not user-specific.
 * On first creation it builds the device user, organisation, preference, task and organisation SSO
 * config tables, in that order.
 */
package com.welvavex.common.db.global

import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.model.global.Organisation
import com.welvavex.common.model.global.OrganisationSsoConfig
import com.welvavex.unity.db.TaskTable
import com.welvavex.unity.model.work.Preference
import org.sqlite.database.sqlite.SQLiteDatabase

class DeviceGlobalDatabaseHelper : CommonDatabaseHelper(GLOBAL_DATABASE_NAME, DATABASE_VERSION) {

    override fun isUserSpecific(): Boolean = false

    override fun onCreate(db: SQLiteDatabase?) {
        DeviceUsers.TABLE.createTable(db)
        Organisation.TABLE.createTable(db)
        Preference.TABLE.createTable(db)
        TaskTable.createTable(db)
        OrganisationSsoConfig.TABLE.createTable(db)
    }

    /**
     * This is empty, so raising DATABASE_VERSION would leave existing tables unchanged unless
     * migration code is added here.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    companion object {
        const val GLOBAL_DATABASE_NAME = "global.db"
        private const val DATABASE_VERSION = 1
    }
}
