package com.welvavex.cityworks.api.models.servicerequest.create

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields shared by the service request requests. Every field defaults to null, and the service
 * encodes with explicitNulls off, so unset fields are not sent.
 */
@Serializable
open class PostServiceRequestBase(
    @SerialName("Address") var address: String? = null,
    @SerialName("Date1") var date1: String? = null,
    @SerialName("Date2") var date2: String? = null,
    @SerialName("Date3") var date3: String? = null,
    @SerialName("Date4") var date4: String? = null,
    @SerialName("Date5") var date5: String? = null,
    @SerialName("Details") var details: String? = null,
    @SerialName("Facility_Id") var facility_Id: String? = null,
    @SerialName("Level_Id") var level_Id: String? = null,
    @SerialName("Num1") var num1: Double? = null,
    @SerialName("Num2") var num2: Double? = null,
    @SerialName("Num3") var num3: Double? = null,
    @SerialName("Num4") var num4: Double? = null,
    @SerialName("Num5") var num5: Double? = null,
    @SerialName("Priority") var priority: String? = null,
    @SerialName("Status") var status: String? = null,
    @SerialName("SubmitToSid") var submitToSid: Int? = null,
    @SerialName("Text1") var text1: String? = null,
    @SerialName("Text2") var text2: String? = null,
    @SerialName("Text3") var text3: String? = null,
    @SerialName("Text4") var text4: String? = null,
    @SerialName("Text5") var text5: String? = null,
    @SerialName("Text6") var text6: String? = null,
    @SerialName("Text7") var text7: String? = null,
    @SerialName("Text8") var text8: String? = null,
    @SerialName("Text9") var text9: String? = null,
    @SerialName("Text10") var text10: String? = null,
    @SerialName("Text11") var text11: String? = null,
    @SerialName("Text12") var text12: String? = null,
    @SerialName("Text13") var text13: String? = null,
    @SerialName("Text14") var text14: String? = null,
    @SerialName("Text15") var text15: String? = null,
    @SerialName("Text16") var text16: String? = null,
    @SerialName("Text17") var text17: String? = null,
    @SerialName("Text18") var text18: String? = null,
    @SerialName("Text19") var text19: String? = null,
    @SerialName("Text20") var text20: String? = null
)
