/*
 * Callbacks that report RTU actions to a handler: install, tamper, dormant mode, uninstall,
 * battery date update, live readings and the recorder template dialog.
 */
package com.welvavex.unity.forms

interface RTUActionManagerDelegate {
    fun onInstall(isNewSite: Boolean)
    fun onTamperACall(isTamperByBluetooth: Boolean)
    fun onEnableDormantMode(enableDormantMode: Boolean)
    fun onUninstall(enableDormantMode: Boolean)
    fun onUpdateBatteryReplacementDate()
    fun onLiveReadings()
    fun onShowRecorderTemplateListDialog()
}
