/*
 * Maps one row of the device_users table, keyed by organisation and user name, and offers
 * companion helpers that read and write it through the global device table. The last_logged_in
 * column acts as a flag: updateLastLoggedIn clears it everywhere before setting it on one user.
 * The SSO provider getter and setter then act on an organisation's flagged row. insertNewUser
 * relies on that order: it inserts with the flag at 0 and then flags the new user.
 */
package com.welvavex.common.model.global

import android.content.ContentValues
import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.common.db.global.GenericDeviceGlobalTable
import com.welvavex.common.util.StringUtils
import java.io.Serializable
import kotlin.jvm.JvmStatic

/**
 * Because the composite key declares ON CONFLICT REPLACE, inserting an existing organisation and
 * user pair replaces the whole row, including its SSO provider and flag.
 */
@Table(key = "PRIMARY KEY (organisation_name, user_name) ON CONFLICT REPLACE")
class DeviceUsers(
    @Column(type = SqliteType.TEXT, nullable = false, name = ORGANISATION_NAME) var organisationName: String? = "",
    @Column(type = SqliteType.TEXT, name = USER_NAME) var userName: String? = null,
    lastLoggedIn : Int = 0,
    @Column(type = SqliteType.TEXT, name = SSO_PROVIDER_NAME) var ssoProviderName : String? = null

    ) : Serializable {

    // Built from the cleaned organisation and user names when both are present
    @Column(type = SqliteType.TEXT, name = DIRECTORY_NAME)
    var directoryName: String? = if (!organisationName.isNullOrEmpty()) {
        // This is computed once at construction from the constructor values, and later changes to
        // either name do not recompute it. For organisation "Acme" and user "", it is null.
        if(!userName.isNullOrEmpty()) {
            StringUtils.getCleanedName(organisationName) + "_" + StringUtils.getCleanedName(userName)
        } else {
            null
        }
    } else {
        null
    }

    /**
     * Holds 1 for the user who logged in last and 0 otherwise.
     */
    @Column(type = SqliteType.INTEGER, nullable = false, name = LAST_LOGGED_IN)
    var lastLoggedIn : Int? = lastLoggedIn

    companion object {
        const val TABLE_NAME = "device_users"
        const val ORGANISATION_NAME = "organisation_name"
        const val USER_NAME = "user_name"
        const val DIRECTORY_NAME = "directory_name"
        const val LAST_LOGGED_IN = "last_logged_in"
        const val SSO_PROVIDER_NAME = "sso_provider_name"

        @JvmStatic
        val TABLE: GenericDeviceGlobalTable<DeviceUsers> = GenericDeviceGlobalTable(
            DeviceUsers::class.java,
            "",
            TABLE_NAME
        )

        // Clears the flag on every user, then marks the given user as last logged in
        fun updateLastLoggedIn(orgName: String, userName: String): Int {
            val initialWhereClause = "last_logged_in = ?"
            val initialWhereArgs = arrayOf("1")
            var initialContentValues = ContentValues()
            initialContentValues.put(LAST_LOGGED_IN, 0)
            TABLE.update(false, initialWhereClause, initialWhereArgs, initialContentValues)
            // COLLATE NOCASE binds only to the user_name comparison, so organisation names must
            // match exactly. If nothing matches, the earlier reset leaves no user flagged and the
            // returned count is 0.
            val whereClause = "organisation_name = ? AND user_name = ?  COLLATE NOCASE"
            val whereArgs = arrayOf(orgName, userName)
            val contentValues = ContentValues()
            contentValues.put(LAST_LOGGED_IN, 1)
            return TABLE.update(false, whereClause, whereArgs, contentValues);
        }

        fun getSsoProviderNameForOrg(orgName: String?): String? {
            orgName?.let { name ->
                val whereClause = "organisation_name = ? AND last_logged_in = 1"
                val whereArgs = arrayOf(name)
                val deviceUser = TABLE.querySingleItem(whereClause, whereArgs)
                deviceUser?.let { user ->
                    return user.ssoProviderName
                }

            }
            return null
        }

        fun updateSsoProviderNameForOrg(orgName: String, ssoProviderName: String?) {
            // Nothing is updated if the organisation has no flagged user, and a null provider
            // clears the column.
            val whereClause = "organisation_name = ? AND last_logged_in = 1"
            val whereArgs = arrayOf(orgName)
            val contentValues = ContentValues()
            contentValues.put(SSO_PROVIDER_NAME, ssoProviderName)
            TABLE.update(false, whereClause, whereArgs, contentValues)
        }

        fun getUserDirectoryPath(orgName : String, userName : String): String? {
            val whereClause = "organisation_name = ? AND user_name = ?  COLLATE NOCASE"
            val whereArgs = arrayOf(orgName, userName)
            val deviceUsers = TABLE.querySingleItem(whereClause, whereArgs)
            // Returns an empty string when no row matches, and null only when the matched row has
            // no directory name.
            return deviceUsers?.directoryName ?: ""
        }

        fun isUserAlreadyExist(orgName: String, userName: String): Boolean {
            val whereClause = "organisation_name = ? AND user_name = ?  COLLATE NOCASE"
            val whereArgs = arrayOf(orgName, userName)
            val list = TABLE.query(whereClause, whereArgs)
            return !list.isNullOrEmpty()
        }

        fun insertNewUser(orgName: String, userName: String) {
            // The constructor derives directoryName here, and lastLoggedIn stays at its default of
            // 0 until updateLastLoggedIn below flags this user.
            val deviceUsers = DeviceUsers(organisationName = orgName, userName = userName)
            TABLE.insert(deviceUsers)
            updateLastLoggedIn(orgName, userName)
        }

        fun deleteUser(orgName: String, userName: String) {
            val whereClause = "organisation_name = ? AND user_name = ?  COLLATE NOCASE"
            val whereArgs = arrayOf(orgName, userName)
            TABLE.delete(false, whereClause, whereArgs)
        }
    }
}
