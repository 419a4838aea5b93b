package com.welvavex.cityworks.api.models.inspection

import com.welvavex.cityworks.api.models.form.InspectionAnswer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields shared by the inspection create and update requests. Every field defaults to null, and
 * the service encodes with explicitNulls off, so unset fields are not sent.
 */
@Serializable
open class PostInspectionBase(
    @SerialName("Answers") var answers: MutableList<InspectionAnswer>? = null,
    @SerialName("Date1") var date1: String? = null,
    @SerialName("Date2") var date2: String? = null,
    @SerialName("Date3") var date3: String? = null,
    @SerialName("Date4") var date4: String? = null,
    @SerialName("Date5") var date5: String? = null,
    @SerialName("Facility_Id") var facility_Id: String? = null,
    @SerialName("ForemanRecomnd") var foremanRecomnd: String? = null,
    @SerialName("Level_Id") var level_Id: String? = null,
    @SerialName("Location") var location: String? = null,
    @SerialName("Metadata") var metadata: String? = null,
    @SerialName("Num1") var num1: Double? = null,
    @SerialName("Num2") var num2: Double? = null,
    @SerialName("Num3") var num3: Double? = null,
    @SerialName("Num4") var num4: Double? = null,
    @SerialName("Num5") var num5: Double? = null,
    @SerialName("ObservationSum") var observationSum: String? = null,
    @SerialName("PrjStartDate") var prjStartDate: String? = null,
    @SerialName("Priority") var priority: String? = null,
    @SerialName("ProjectedStartDate") var projectedStartDate: String? = null,
    @SerialName("RepairsMade") var repairsMade: String? = null,
    @SerialName("Status") var status: String? = null,
    @SerialName("SubmitToEmployeeSid") var submitToEmployeeSid: Int? = null,
    @SerialName("Text1") var text1: String? = null,
    @SerialName("Text2") var text2: String? = null,
    @SerialName("Text3") var text3: String? = null,
    @SerialName("Text4") var text4: String? = null,
    @SerialName("Text5") var text5: String? = null,
    @SerialName("Text6") var text6: String? = null,
    @SerialName("Text7") var text7: String? = null,
    @SerialName("Text8") var text8: String? = null,
    @SerialName("Text9") var text9: String? = null,
    @SerialName("Text10") var text10: String? = null
)
