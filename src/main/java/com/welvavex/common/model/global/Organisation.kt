/*
 * Organisation describes an organisation record that is both stored as a row in a SQLite table and
 * read or written through kotlinx.serialization. Each constructor property marked with @Column
 * maps to the column named by the matching companion constant, and the companion's TABLE binds the
 * class to the "organisation" table.
 */
package com.welvavex.common.model.global

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.common.db.global.GenericDeviceGlobalTable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.jvm.Transient

@Serializable
@Table(key = "PRIMARY KEY (description, tenant) ON CONFLICT REPLACE")
data class Organisation(

    @Column(type = SqliteType.INTEGER, nullable = false, name = ID)
    var id: Long = 0L,
    @Column(type = SqliteType.TEXT, name = DESCRIPTION)
    var description: String? = null,
    @Column(type = SqliteType.TEXT, name = URL)
    var url: String? = null,
    @Column(type = SqliteType.TEXT, name = TENANT)
    var tenant: String? = null,
    @Column(type = SqliteType.INTEGER, nullable = false, name = SSO)
    var sso: Boolean = false,
    @Column(type = SqliteType.TEXT, name = CLIENT_ID)
    var clientId: String? = null,
    @Column(type = SqliteType.TEXT, name = AUTHORITY_URL)
    var authorityUrl: String? = null,
    @Column(type = SqliteType.TEXT, name = SSO_TOKEN_EXCHANGE_URL)
    var ssoTokenExchangeUrl: String? = null,
    @Column(type = SqliteType.TEXT, name = SSO_RESOURCE)
    var ssoResource: String? = null,
    @Transient @Column(type = SqliteType.INTEGER, name = LAST_REFRESH)
    var lastRefresh: Long? = null,
    @SerialName("ssoconfig")
    val ssoConfig: List<OrganisationSsoConfig>? = null
): java.io.Serializable {

    fun isSso(): Boolean = sso

    companion object {
        const val TABLE_NAME = "organisation"

        const val ID = "_id"

        const val DESCRIPTION = "description"
        const val URL = "url"
        const val TENANT = "tenant"
        const val SSO = "sso"
        const val CLIENT_ID = "client_id"
        const val AUTHORITY_URL = "authority_url"
        const val SSO_TOKEN_EXCHANGE_URL = "sso_token_exchange_url"
        const val SSO_RESOURCE = "sso_resource"
        const val LAST_REFRESH = "last_refresh"

        @JvmStatic
        val TABLE = GenericDeviceGlobalTable(
            Organisation::class.java,
            "",
            TABLE_NAME
        )
    }
}
