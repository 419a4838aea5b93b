package com.welvavex.cityworks.api.json

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a labor cost entry.
 *
 * The class uses kotlinx.serialization annotations to map Kotlin property names
 * to the underlying API field names, which use different naming conventions.
 */
@Serializable
data class LaborCostJson(
    /**
     * Identifier for this labor cost item.
     */
    @SerialName("labor_cost_id") val costId: Int? = null,

    /**
     * Identifier for the crew associated with this labor cost.
     */
    @SerialName("labor_crew") val crew: Int? = null,

    /**
     * Identifier for the employee associated with this labor cost.
     */
    @SerialName("labor_employee") val employeeId: Int? = null,

    /**
     * Hours worked for this labor cost.
     */
    @SerialName("labor_hours") val hours: Double? = null,

    /**
     * Rates associated with this labor cost.
     */
    @SerialName("labor_rates") val rates: List<String?>? = null,

    /**
     * Account code for this labor cost.
     */
    @SerialName("labor_account") val account: String? = null,

    /**
     * Date when labor started for this cost.
     */
    @SerialName("labor_start_date") val startDate: String? = null,

    /**
     * Date when labor finished for this cost.
     */
    @SerialName("labor_finish_date") val finishDate: String? = null,

    /**
     * Description or notes about this labor cost.
     */
    @SerialName("labor_description") val description: String? = null,

    /**
     * Status of this labor cost.
     */
    @SerialName("cost_status") val costStatus: String? = null,

    /**
     * Asset associated with this labor cost.
     */
    @SerialName("labor_cost_asset") val laborCostAsset: String? = null,

    /**
     * Type of the entity this labor cost is associated with.
     */
    @SerialName("EntityType") var entityType: String? = null,

    /**
     * Identifier of the entity this labor cost is associated with.
     */
    @SerialName("EntityUid") var entityUid: String? = null
)
