/*
 * Builds the API base URL from the current user's global parameter, always ending it with a slash.
 */
package com.welvavex.unity.cityworks.common

import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.db.config.GlobalParameterData

object BaseUrlHelper {
    @JvmStatic
    fun getBaseUrl(): String {
        val globalParams: GlobalParameterData? =
            ConfigData.getGlobalParameter(State.getInstance().currentUserId, "CITYWORKS_API_URL")
        // With no parameter or no value, the result is a lone slash.
        var url: String = globalParams?.`val` ?: ""

        // A value like host/api becomes host/api/, while one already ending in a slash is left as
        // is.
        if (!url.endsWith("/")) {
            url += "/"
        }

        return url
    }
}
