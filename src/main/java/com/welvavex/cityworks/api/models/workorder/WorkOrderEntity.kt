package com.welvavex.cityworks.api.models.workorder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Feature/entity class.
 * The properties in this object can be populated from Cityworks server response.
 *
 * @property attributeOIDFieldName: String? The OID (Object ID) field name for the defined properties
 * @property attributes: Map<String, JsonElement>? Workorder attributes and inspection attributes (if grouped)
 * @property attributeUIDFieldName: String? The UID (Unique ID) field name for the defined properties
 * @property relatedFeature: WorkOrderEntity? Related entity (/feature) from Cityworks server
 * @property tag: JsonElement? anything comes as an object within the related feature in Cityworks is dynamic
 *
 * @see WorkOrderEntityBase
 */
@Serializable
data class WorkOrderEntity(
    @SerialName("AttributeOIDFieldName")
    var attributeOIDFieldName: String? = null,
    @SerialName("Attributes")
    var attributes: Map<String, JsonElement>? = null,
    @SerialName("AttributeUIDFieldName")
    var attributeUIDFieldName: String? = null,
    @SerialName("RelatedFeature")
    var relatedFeature: WorkOrderEntity? = null,
    @SerialName("Tag")
    var tag: JsonElement? = null
) : WorkOrderEntityBase()
