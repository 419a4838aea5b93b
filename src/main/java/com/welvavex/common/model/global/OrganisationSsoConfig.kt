/*
 * Holds one organisation's identity-provider settings as a single record that
 * kotlinx.serialization decodes from JSON and the column annotations map onto a SQLite table. Each
 * annotation, the primary key and the table registration refer to columns through the companion's
 * constants.
 */
package com.welvavex.common.model.global

import com.welvavex.common.annotations.Column
import com.welvavex.common.annotations.Table
import com.welvavex.common.db.SqliteType
import com.welvavex.common.db.global.GenericDeviceGlobalTable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the key is the organisation_desc and idp_id pair, one organisation can list several
 * providers, and saving a pair that already exists replaces the old row rather than failing.
 */
@Table(
    key = "PRIMARY KEY (${OrganisationSsoConfig.ORGANISATION_DESC}, ${OrganisationSsoConfig.IDP_ID}) ON CONFLICT REPLACE"
)
@Serializable
class OrganisationSsoConfig : java.io.Serializable {

    @Column(nullable = false, name = ORGANISATION_DESC, type = SqliteType.TEXT)
    var organisationDesc: String = ""

    @Column(name = CLIENT_ID, type = SqliteType.TEXT)
    @SerialName("clientId")
    var clientId: String? = null

    /**
     * Decoded from the JSON key description, not providerName.
     */
    @Column(name = PROVIDER_NAME, type = SqliteType.TEXT)
    @SerialName("description")
    var providerName: String? = null

    @Column(name = PROVIDER_TYPE, type = SqliteType.TEXT)
    var providerType: String? = null

    @Column(name = BASE_URL, type = SqliteType.TEXT)
    var baseUrl: String? = null

    @Column(name = ACTIVE, type = SqliteType.INTEGER)
    @SerialName("active")
    var active: Boolean? = null

    /**
     * Decoded from JSON id and part of the key; if id is missing it stays 0, so two such rows for
     * one organisation replace each other.
     */
    @Column(name = IDP_ID, type = SqliteType.INTEGER)
    @SerialName("id")
    var idpId: Long = 0

    companion object {
        public const val ORGANISATION_DESC = "organisation_desc"
        public const val CLIENT_ID = "client_id"
        public const val PROVIDER_NAME = "provider_name"
        public const val PROVIDER_TYPE = "provider_type"
        public const val BASE_URL = "base_url"
        public const val ACTIVE = "active"
        public const val IDP_ID = "idp_id"
        public const val TABLE_NAME = "organisation_ssoconfig"

        /**
         * JvmStatic gives Java callers a static getter for this table object, built from the
         * class, an ascending clause on organisation_desc and the table name.
         */
        @JvmStatic
        val TABLE = GenericDeviceGlobalTable(
            OrganisationSsoConfig::class.java,
            "$ORGANISATION_DESC ASC", TABLE_NAME
        )
    }
}
