package com.welvavex.cityworks.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An inspection as Inspection/ByIds and the create calls return it. Every field defaults to null,
 * so a reply missing any key still decodes. The property names are also the keys of the domain
 * item values the sync code builds from this object and the push code reads back.
 */
@Serializable
data class InspectionBase(
    @SerialName("ActFinishDate") var actFinishDate: String? = null,
    @SerialName("Date1") var date1: String? = null,
    @SerialName("Date2") var date2: String? = null,
    @SerialName("Date3") var date3: String? = null,
    @SerialName("Date4") var date4: String? = null,
    @SerialName("Date5") var date5: String? = null,
    @SerialName("Description") var description: String? = null,
    @SerialName("EntitySid") var entitySid: Int? = null,
    @SerialName("EntityType") var entityType: String? = null,
    @SerialName("EntityUid") var entityUid: String? = null,
    @SerialName("Facility_Id") var facility_Id: String? = null,
    @SerialName("FeatureId") var featureId: Int? = null,
    @SerialName("FeatureType") var featureType: String? = null,
    @SerialName("FeatureUid") var featureUid: String? = null,
    @SerialName("ForemanRecomnd") var foremanRecomnd: String? = null,
    @SerialName("InitiatedBySid") var initiatedBySid: Int? = null,
    @SerialName("InspDate") var inspDate: String? = null,
    @SerialName("InspectedBy") var inspectedBy: String? = null,
    @SerialName("InspectedBySid") var inspectedBySid: Int? = null,
    @SerialName("InspectionId") var inspectionId: Int? = null,
    @SerialName("InspTemplateId") var inspTemplateId: Int? = null,
    @SerialName("InspTemplateName") var inspTemplateName: String? = null,
    @SerialName("InspX") var inspX: Double? = null,
    @SerialName("InspY") var inspY: Double? = null,
    @SerialName("Level_Id") var level_Id: String? = null,
    @SerialName("Location") var location: String? = null,
    @SerialName("Metadata") var metadata: String? = null,
    @SerialName("Num1") var num1: Double? = null,
    @SerialName("Num2") var num2: Double? = null,
    @SerialName("Num3") var num3: Double? = null,
    @SerialName("Num4") var num4: Double? = null,
    @SerialName("Num5") var num5: Double? = null,
    @SerialName("ObservationSum") var observationSum: String? = null,
    @SerialName("PrjFinishDate") var prjFinishDate: String? = null,
    @SerialName("PrjStartDate") var prjStartDate: String? = null,
    @SerialName("Priority") var priority: String? = null,
    @SerialName("RepairsMade") var repairsMade: String? = null,
    @SerialName("Resolution") var resolution: String? = null,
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
