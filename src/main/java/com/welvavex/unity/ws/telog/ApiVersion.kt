/*
 * Splits a version string like major.minor.build-hash into nullable numeric parts, then compares
 * them against 2.4 and 2.9 thresholds.
 */
package com.welvavex.unity.ws.telog

class ApiVersion(val version: String) {
    var major : Int? = null
    var minor : Int? = null
    var build : Int? = null
    var hash : String? = null

    init {
        val versionHash = version.split("-")
        // Parts are set only when exactly one hyphen is present: "2.9.1-abc" gives 2, 9, 1 and
        // "abc", while "2.9.1" leaves every part null.
        if (versionHash.size == 2) {
            hash = versionHash[1]
            val versionParts = versionHash[0].split(".")
            if (versionParts.isNotEmpty()) {
                major = versionParts[0].toIntOrNull()
            }
            if (versionParts.size >= 2) {
                minor = versionParts[1].toIntOrNull()
            }
            if (versionParts.size >= 3) {
                build = versionParts[2].toIntOrNull()
            }
        }
    }

    fun isPreTwoPointFour(): Boolean {
        // Missing parts count as 2.3, so an unparsed version is treated as older than 2.4.
        return (version == PRE_TWO_POINT_FOUR || (major ?: 2) < 2 || ((major ?: 2) == 2 && (minor ?: 3) < 4))
    }

    fun isLegacyTemplateApi(): Boolean {
        // Missing parts count as 2.3 here too, so such a version counts as legacy.
        return ((major ?: 2) < 2 || ((major ?: 2) == 2 && (minor ?: 3) < 9))
    }

    override fun toString(): String {
        return version
    }

    companion object {
        const val PRE_TWO_POINT_FOUR = "-1.1"
    }

}
