/*
 * Decides whether a coordinate transformation name such as "NAD_1983_To_WGS_1984" converts toward
 * WGS 1984 by comparing where "_to_" and "wgs_1984" first appear in the lowercased name. While the
 * opt-out flag is set, every query returns null instead of a direction, so callers must treat null
 * as an unknown direction.
 */
package com.welvavex.common.location

import com.welvavex.common.util.LogUtils
import com.welvavex.unity.db.config.GlobalParameterData
import java.util.Locale

object TransformationUtils {

    @JvmStatic
    var isFixOptOut_UM3585: Boolean = false

    @JvmStatic
    fun isForwardToWGS84(transformationName: String) : Boolean? {
        return if (isFixOptOut_UM3585) {
            null
        } else {
            _isForwardToWGS84(transformationName)
        }
    }

    @JvmStatic
    fun setIsFixOptOut_UM3585(globalParameterData: GlobalParameterData?) {
        // Only a value of "true", in any letter case, sets the flag; a null parameter or a null
        // value clears it.
        isFixOptOut_UM3585 = globalParameterData?.`val`?.lowercase() == "true"
    }

    @JvmStatic
    private fun _isForwardToWGS84(transformationName: String) : Boolean? {
        val normalizedName = transformationName.lowercase(Locale.getDefault())

        val toIndex = normalizedName.indexOf("_to_")
        val wgs84Index = normalizedName.indexOf("wgs_1984")

        if ((toIndex != -1) && (wgs84Index != -1)) {
            // Example: "nad_1983_to_wgs_1984" has "_to_" at 8 and "wgs_1984" at 12, so it is
            // forward; "WGS_1984_To_NAD_1983" is reverse.
            if (toIndex < wgs84Index) {
                LogUtils.d("Forward transformation: $transformationName")
                return true
            } else {
                LogUtils.d("Reverse transformation: $transformationName")
                return false
            }
        }

        LogUtils.w("Failed to determine transformation direction: $transformationName")
        return null
    }
}
