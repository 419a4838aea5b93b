/*
 * Names the numeric search-type codes used by the API; kotlinx.serialization reads and writes each
 * constant as its code, not its name.
 */
package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SearchType {
    /**
     * Code 0 is a plain constant called Null, not a Kotlin null.
     */
    @SerialName("0")
    Null,

    @SerialName("1")
    Request,

    @SerialName("2")
    WorkOrder,

    @SerialName("3")
    Inspection,

    @SerialName("4")
    Contract,

    @SerialName("5")
    Permit,

    @SerialName("6")
    GIS,

    @SerialName("7")
    PermitTask,

    @SerialName("8")
    PermitAddress,

    @SerialName("9")
    InspCommon,

    @SerialName("10")
    Case,

    @SerialName("11")
    WorkOrderEntity,

    @SerialName("12")
    StoreTransaction,

    @SerialName("13")
    Requisition,

    @SerialName("14")
    Material,

    @SerialName("15")
    WorkActivity,

    @SerialName("16")
    MaterialLeaf,

    @SerialName("17")
    WoTemplate,

    /**
     * Unknown is only code 18; any code outside 0 to 31 still fails to decode.
     */
    @SerialName("18")
    Unknown,

    @SerialName("19")
    Employee,

    @SerialName("20")
    MessageQueue,

    @SerialName("21")
    Analytics,

    @SerialName("22")
    TokenState,

    @SerialName("23")
    AssetCalculationResult,

    @SerialName("24")
    Equipment,

    @SerialName("25")
    CustomerAccount,

    @SerialName("26")
    InspTemplate,

    @SerialName("27")
    ProblemLeaf,

    @SerialName("28")
    AssetSplitRecord,

    @SerialName("29")
    PavementInsp,

    @SerialName("30")
    TvInspection,

    /**
     * Codes run 0 to 31 without gaps; changing one changes what is sent and accepted.
     */
    @SerialName("31")
    Projects,
}
