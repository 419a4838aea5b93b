/*
 * Checks for and obtains an SDK product license. isLicensed reads the default license from a newly
 * created licensing object. It accepts the license only when the status is S_OK and the text
 * contains the app GUID inside guid tags. licenseApp first downloads any existing license and
 * re-checks. Failing that, it adds a product license using the stored account credentials and app
 * name, downloads again and re-checks.
 */
@file:JvmName("LicenceKt")

package com.welvavex.unity.receiver

import com.welvavex.common.util.LogUtils
import welvavex.licensing.LicensingFactory
import welvavex.licensing.v1.ILicensing
import welvavex.licensing.v1.OnlineLicensingException
import welvavex.licensing.v1.Status

private val GUID = "YOUR_APP_GUID"
private val APP_NAME = "TPSDK - Welvavex Unity v1.0"
private val TSSO_USERNAME = "tsso.user@company.example"
private val TSSO_PASSWORD = "YOUR_TSSO_PASSWORD"

fun isLicensed(): Boolean {
    val licensing = LicensingFactory.CreateV1Licensing()
    val serialNumber = licensing.serialNumber
    LogUtils.i("Licensing Serial Number: ${serialNumber.serial}")

    // Get the default license
    val licenseInfo = licensing.defaultLicense
    LogUtils.i("License: ${licenseInfo.license}")
    var result = false
    // Any status other than S_OK yields false without inspecting the license text.
    when (licenseInfo.status) {
        Status.S_OK -> {
            LogUtils.i("Licensing Status OK: ${licenseInfo.status}")
            val license: String = licenseInfo.license
            // This is a plain substring test, so the tags and GUID must match exactly, including
            // case, with no whitespace inside the tags.
            val unityLicensed = license.contains("<guid>$GUID</guid>")
            LogUtils.i("Licensing Unity licensed: $unityLicensed")
            result = unityLicensed
        }
        else -> LogUtils.i("Licensing Status not OK: ${licenseInfo.status}")
    }
    return result
}

@Throws(OnlineLicensingException::class)
private fun licenseApp(licensing: ILicensing): Boolean {
    val serialInfo = licensing.serialNumber
    var result = false
    // Download any existing licensing
    LogUtils.i("Attempting to download existing license...")
    if (licensing.downloadLicense()) {
        LogUtils.i("Download license successful")
    }
    // Checked whether or not the download reported success. A true result skips creating a new
    // license.
    result = isLicensed()
    if (result) {
        return true
    }
    LogUtils.i("Failed to download existing license. Attempting to create new license: ${serialInfo.serial}")

    // If not already licensed, add the license
    if (licensing.addProductLicense(
            TSSO_USERNAME,
            TSSO_PASSWORD,
            "$APP_NAME : Full",
            serialInfo.serial
        )
    ) {
        LogUtils.i("Add license successful.")

        // New license added, download new license
        if (licensing.downloadLicense()) {
            LogUtils.i("License download successful.")
            // Check the state after the download
            result = isLicensed()
            if (result) {
                LogUtils.i(" -- Licensed!")
            } else {
                LogUtils.i(" -- Not Licensed!")
            }
        } else {
            LogUtils.i("License download failed.")
        }
    } else {
        LogUtils.i("Add license failed.")
    }
    // Returns false if adding or downloading fails, or if the new license still lacks the GUID. An
    // OnlineLicensingException from the licensing calls propagates to the caller.
    return result
}
