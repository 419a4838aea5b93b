/*
 * Holds one GIS service record decoded from JSON with kotlinx.serialization. Every property is
 * nullable and defaults to null, so a key missing from the payload decodes to null instead of
 * failing.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("PropertyName")
data class SimpleGisServiceInfo(

	@SerialName("Active")
	val active: Boolean? = null,

	@SerialName("DomainId")
	val domainId: Int? = null,

	@SerialName("MobileSync")
	val mobileSync: Boolean? = null,

	@SerialName("RefreshInterval")
	val refreshInterval: Int? = null,

	@SerialName("Security")
	val security: ArrayList<String?>? = null,

	@SerialName("SecurityId")
	val securityId: Int? = null,

	@SerialName("SequenceId")
	val sequenceId: Int? = null,

	@SerialName("Service")
	val service: String? = null,

	@SerialName("ServiceId")
	val serviceId: Int? = null,

	@SerialName("ServiceName")
	val serviceName: String? = null,

	@SerialName("ServiceType")
	val serviceType: GISServiceType? = null,

	@SerialName("SharingUrl")
	val sharingUrl: String? = null,

	@SerialName("TokenRequired")
	val tokenRequired: Boolean? = null,

	@SerialName("DefinitionId")
	val definitionId: Int? = null
)
