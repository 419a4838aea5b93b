package com.welvavex.unity.ws

import com.welvavex.common.json.IJsonObject

class ArcgisRestInfoModel :
    IJsonObject {

    /**
     * Stays null when the response omits it, because validate accepts any content.
     */
    var currentVersion: Double? = null

    var authInfo: Map<String, Any>? = null

    /**
     * Validate the parsed JSON of the response
     */
    override fun validate() {
    }

    /**
     * Get the IJsonObject.JsonDataType of JSON configuration.
     *
     * @return JsonDataType.
     */
    override fun getJsonDataType(): IJsonObject.JsonDataType {
        return IJsonObject.JsonDataType.UNKNOWN
    }

}
