/*
 * Turns confirmations from settings dialogs into stored preferences, clean-up jobs, database
 * restores and backup uploads. EventBus hands each DialogConfirmEvent to onConfirmGenericDialog,
 * which branches on the dialog tag. Branches that store a value then call the subclass's refresh
 * so the shown items match the new value. Backup uploads start in uploadFiles, which either sends
 * at once, asks Azure or ArcGIS Online for an interactive token, or falls back to
 * sendBackupForRegularLogin. The token route returns through a sticky AuthenticationEvent, and the
 * password route returns as a DIALOG_TAG_REQUEST_PASSWORD confirmation; both carry the attachments
 * and latest-backups flags in a map under the private keys. Subclasses supply refresh and fill the
 * empty hooks for platform screens, GPS and positioning, and the handlers run only while an
 * instance is registered with EventBus.
 */
package com.welvavex.unity.settings

import android.widget.Toast
import com.welvavex.common.Platform
import com.welvavex.common.db.DatabaseManager
import com.welvavex.common.model.global.DeviceUsers
import com.welvavex.common.model.global.Organisation
import com.welvavex.common.sqlite.database.TextUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.common.util.PrefUtils
import com.welvavex.unity.AuthenticationEvent
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.BaseAzureUtils
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.data.Credentials
import com.welvavex.unity.data.DeviceGlobalData
import com.welvavex.unity.location.BaseTPSDKManager
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.text
import com.welvavex.unity.util.UploadUtil
import com.welvavex.unity.ws.TokenManager
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_CLEAR_ARTIFACTS
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_CLEAR_BACKUP_FILES
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_CLEAR_BASE_MAPS
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_CLEAR_CONFIG_CACHE
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_CLEAR_NETWORK_MAPS
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_CLEAR_WORK_ORDER_CACHE
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_DEV_PW as DIALOG_TAG_DEV_PASSWORD
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_DEV_RTX_SUBSCRIPTION
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_DIRECTORY_SERVER_URL
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_DOWNLOAD_INTERVAL
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_MARK_UNSYNCED_WOS_AND_FORMS_FOR_SYNC
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_MIN_UPLOAD_INTERVAL
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_PASTE_SUPPORT_TOKEN_DIALOG
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_POLE_HEIGHT
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_REQUEST_PW as DIALOG_TAG_REQUEST_PASSWORD
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_RESTORE_DATABASES
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_SEND_BACKUP_FILES
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_SEND_BACKUP_FILES_WITH_ATTACHMENTS
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_SEND_LATEST_BACKUP_FILES
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_SHOW_CHANGE_PW_SCREEN as DIALOG_TAG_SHOW_CHANGE_PASSWORD_SCREEN
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_SHOW_GPS_RECEIVER
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_SHOW_GPS_STATUS
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_TELOG_EVENT_SWITCH_CLOSE_SYMBOL
import com.welvavex.unity.settings.SettingsUtils.DIALOG_TAG_TELOG_EVENT_SWITCH_OPEN_SYMBOL
import com.welvavex.unity.ui.BaseUiUtils.DIALOG_TAG_TEXT_INPUT
import com.welvavex.util.android.task.UploadFilesTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base class that every platform specific implementation of a Settings manager should extend.
 */
abstract class SettingsManager {

    /**
     * Keys and tag shared by the upload flow, so the flags survive an authentication round trip
     * that leaves this class and comes back through an event or a dialog.
     */
    companion object {
        /**
         * onAuthenticationEvent acts only when an event's tag equals this exact string, so it must
         * match the tag uploadFiles passes to the token requests.
         */
        const val TAG_UPLOAD_BACKUPS_AUTHENTICATION_REQUEST = "TAG_UPLOAD_BACKUPS_AUTHENTICATION_REQUEST "
        /**
         * The Boolean flag maps built in uploadFiles and sendBackupForRegularLogin use these two
         * keys, and both reading handlers look them up by the same keys.
         */
        private const val KEY_ATTACHMENTS = "ATTACHMENTS"
        private const val KEY_ONLY_LATEST_BACKUPS = "ONLY_LATEST_BACKUPS"
    }

    /**
     * Starts as an empty list and is replaced as a whole by setSettingsItems, never changed in
     * place here.
     */
    var settingsItems: List<SettingsItem> = ArrayList()
    /**
     * Subclasses rebuild their shown settings here. It runs after every stored change, after each
     * cache clear and on SettingsUpdatedEvent.
     */
    protected abstract fun refresh()

    /**
     * Returns this so a subclass can chain the call while it sets itself up.
     */
    fun setSettingsItems(settingsItems: List<SettingsItem>): SettingsManager {
        this.settingsItems = settingsItems
        return this
    }

    /**
     * Reached only from the DIALOG_TAG_SHOW_CHANGE_PASSWORD_SCREEN branch, so a subclass without
     * an override shows nothing.
     */
    protected open fun showChangePasswordScreen() {
        //do nothing in base
    }

    /**
     * Handles confirmations by tag. An event with a null tag, or a tag not listed below, does
     * nothing.
     */
    @Suppress("unused")
    @Subscribe
    fun onConfirmGenericDialog(event: DialogConfirmEvent<*>) {
        event.tag?.also { tag ->
            when (tag) {
                // Empty input stores null for the interval. Otherwise the text must parse as an
                // Int: "0" and "120" are stored as typed, "30" or "-5" only show the too-small
                // toast, and "abc" or "3000000000" throw NumberFormatException and show the
                // invalid-number toast. In the rejected cases nothing is stored and refresh is
                // skipped.
                DIALOG_TAG_MIN_UPLOAD_INTERVAL -> {
                    event.extras?.let { extras ->
                        val newInterval = extras.getString(DIALOG_TAG_TEXT_INPUT)
                        LogUtils.i("New min. upload interval value: $newInterval")
                        if (TextUtils.isEmpty(newInterval)) {
                            PrefUtils.getInstance().setStringPref(State.Prefs.AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS.toString(), null)
                            refresh()
                        } else {
                            try {
                                newInterval?.let {
                                    val newIntervalLong = it.toInt().toLong()
                                    if (newIntervalLong < 60 && newIntervalLong != 0L)
                                        Platform.getInstance().showToast(Platform.getInstance().getString(R.string.auto_sync_download_interval_too_small, 60), Toast.LENGTH_LONG)
                                    else {
                                        PrefUtils.getInstance().setStringPref(State.Prefs.AUTO_SYNC_MINIMUM_UPLOAD_INTERVAL_SECONDS.toString(), newInterval) //intentionally saving the new interval instead of the long value.
                                        refresh()
                                    }
                                }
                            } catch (e: NumberFormatException) {
                                Platform.getInstance().showToast(R.string.auto_sync_invalid_number, Toast.LENGTH_LONG)
                            }
                        }
                    } ?: LogUtils.e("No extras were passed to the callback!")
                }
                // Applies the same rules as the upload interval: empty input stores null, 0 or at
                // least 60 is stored as the typed text, other numbers toast too-small, and
                // unparsable text toasts invalid.
                DIALOG_TAG_DOWNLOAD_INTERVAL -> {
                    event.extras?.let { extras ->
                        val newInterval = extras.getString(DIALOG_TAG_TEXT_INPUT)
                        LogUtils.i("New download interval value: $newInterval")
                        if (TextUtils.isEmpty(newInterval)) {
                            PrefUtils.getInstance().setStringPref(State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.toString(), null)
                            refresh()
                        } else {
                            try {
                                newInterval?.let {
                                    val newIntervalLong = it.toInt().toLong()
                                    if (newIntervalLong < 60 && newIntervalLong != 0L)
                                        Platform.getInstance().showToast(Platform.getInstance().getString(R.string.auto_sync_download_interval_too_small, 60), Toast.LENGTH_LONG)
                                    else {
                                        PrefUtils.getInstance().setStringPref(State.Prefs.AUTO_SYNC_DOWNLOAD_INTERVAL_SECONDS.toString(), newInterval) //intentionally saving the new interval instead of the long value.
                                        refresh()
                                    }
                                }
                            } catch (e: NumberFormatException) {
                                Platform.getInstance().showToast(R.string.auto_sync_invalid_number, Toast.LENGTH_LONG)
                            }
                        }
                    } ?: LogUtils.e("No extras were passed to the callback!")
                }
                // Blank input, or text that is not a double such as "abc", is dropped without a
                // message or a refresh. "7.5" is stored as the double 7.5.
                DIALOG_TAG_POLE_HEIGHT -> {
                    val newValue = event.extras.getString(DIALOG_TAG_TEXT_INPUT)
                    if (!newValue.isNullOrEmpty()) {
                        newValue.toDoubleOrNull()?.let { newDoubleValue ->
                            PrefUtils.getInstance().setDoublePref(State.Prefs.pk_pole_height.toString(), newDoubleValue)
                            refresh()
                        }
                    }
                }
                // An empty URL skips validation and is stored, which replaces the current value. A
                // non-empty URL is stored only if isValidUrl accepts it; otherwise it is only
                // logged and the screen is not refreshed.
                DIALOG_TAG_DIRECTORY_SERVER_URL -> {
                    event.extras?.let { extras ->
                        val newUrl = extras.getString(DIALOG_TAG_TEXT_INPUT)
                        LogUtils.i("New directory server url: $newUrl")
                        if (!TextUtils.isEmpty(newUrl) && !PrefUtils.getInstance().isValidUrl(newUrl)) {
                            LogUtils.e("'$newUrl' is not a valid URL")
                        } else {
                            PrefUtils.getInstance().setStringPref(State.Prefs.pk_directory_server_url.toString(), newUrl)
                            refresh()
                        }
                    } ?: LogUtils.e("No extras were passed to the callback!")
                }
                // A missing or empty symbol leaves the stored open symbol unchanged; only
                // non-empty text is saved.
                DIALOG_TAG_TELOG_EVENT_SWITCH_OPEN_SYMBOL -> {
                    event.extras.run {
                        getString(DIALOG_TAG_TEXT_INPUT)?.let {
                            if (it.isNotEmpty()) {
                                PrefUtils.getInstance().setStringPref(State.Prefs.pk_telog_switch_open.toString(), it)
                                refresh()
                            }
                        }
                    }
                }
                // Works like the open symbol: only non-empty text replaces the stored closed
                // symbol.
                DIALOG_TAG_TELOG_EVENT_SWITCH_CLOSE_SYMBOL -> {
                    event.extras.run {
                        getString(DIALOG_TAG_TEXT_INPUT)?.let {
                            if (TextUtils.isEmpty(it).not()) {
                                PrefUtils.getInstance().setStringPref(State.Prefs.pk_telog_switch_closed.toString(), it)
                                refresh()
                            }
                        }
                    }
                }
                DIALOG_TAG_REQUEST_PASSWORD -> {
                    event.extras?.let { extras ->
                        val credentials = State.getInstance().getArtifactCredentials(null)
                        // Rebuilds the stored artifact credentials with the typed password. The
                        // request's arg carries the attachments and latest-backups flags that
                        // sendBackupForRegularLogin set, and a missing or non-Boolean flag counts
                        // as false.
                        val arg = event.arg
                        // When arg is a bare Boolean instead of a map, that Boolean is used as the
                        // attachments flag, while only-latest falls back to false.
                        val argMap = arg as? Map<*, *>
                        UploadUtil.sendWithCredentials(Credentials(credentials.username,
                                extras.getString(DIALOG_TAG_TEXT_INPUT),
                                credentials.tenant,
                                credentials.isSsoEnabled,
                                credentials.ssoUsername,
                                credentials.supportToken),
                                argMap?.get(KEY_ATTACHMENTS) as? Boolean ?: arg as? Boolean ?: false,
                                argMap?.get(KEY_ONLY_LATEST_BACKUPS) as? Boolean ?: false)
                    } ?: LogUtils.e("No extras were passed to the callback!")
                }
                // Each of the three send tags maps to one uploadFiles call: this one to (false,
                // false), the next to (true, false), and DIALOG_TAG_SEND_LATEST_BACKUP_FILES to
                // (false, true).
                DIALOG_TAG_SEND_BACKUP_FILES -> {
                    LogUtils.i("User chose to send backups to the server")
                    uploadFiles(false)
                }
                DIALOG_TAG_SEND_BACKUP_FILES_WITH_ATTACHMENTS -> {
                    LogUtils.i("User chose to send backups to the server")
                    uploadFiles(true)
                }
                // The DatabaseManager is closed only after copyDBFilesFromSdCard reports success.
                // After a failed restore only the failure toast shows, and the database is not
                // closed.
                DIALOG_TAG_RESTORE_DATABASES -> {
                    if (State.copyDBFilesFromSdCard()) {
                        Platform.getInstance().showToast(R.string.pr_databases_restored, Toast.LENGTH_LONG)
                        DatabaseManager.getInstance().close()
                    } else {
                        Platform.getInstance().showToast(R.string.pr_databases_restore_failed, Toast.LENGTH_LONG)
                    }
                }
                // Only a success toast is passed here, while the other clear calls also pass a
                // failure toast.
                DIALOG_TAG_CLEAR_ARTIFACTS -> {
                    LogUtils.i("User chose to clear artifacts")
                    DataPrefsUtils.clearArtifacts(showToastCallback(R.string.pr_artifacts_cleared))
                }
                DIALOG_TAG_CLEAR_BACKUP_FILES -> {
                    LogUtils.i("User chose to clear backup files")
                    DataPrefsUtils.clearBackupFiles(showToastCallback(R.string.backup_files_clear_success), showToastCallback(R.string.backup_files_clear_fail))
                }
                DIALOG_TAG_CLEAR_NETWORK_MAPS -> {
                    LogUtils.i("User chose to clear network maps")
                    DataPrefsUtils.clearNetworkMaps(showToastCallback(R.string.network_maps_clear_success), showToastCallback(R.string.network_maps_clear_fail))
                }
                DIALOG_TAG_CLEAR_BASE_MAPS -> {
                    LogUtils.i("User chose to clear base maps")
                    DataPrefsUtils.clearBaseMaps(showToastCallback(R.string.base_maps_clear_success), showToastCallback(R.string.base_maps_clear_fail))
                }
                DIALOG_TAG_CLEAR_WORK_ORDER_CACHE -> {
                    LogUtils.i("User chose to clear work order cache")
                    // The three booleans pick what clearCache clears: this work-order clear sets
                    // only the third, and the config clear below sets only the first. Either
                    // outcome refreshes the screen and resets positioning before its toast.
                    DataPrefsUtils.clearCache(false, false, true,
                        getClearCacheCallback(true), getClearCacheCallback(false))
                }
                DIALOG_TAG_CLEAR_CONFIG_CACHE -> {
                    LogUtils.i("User chose to clear the cache")
                    DataPrefsUtils.clearCache(true, false, false,
                        getClearCacheCallback(true), getClearCacheCallback(false))
                }
                // The typed text is stored as given, with no empty check, and the screen is
                // refreshed.
                DIALOG_TAG_DEV_PASSWORD -> {
                    event.extras?.let { extras ->
                        PrefUtils.getInstance().setStringPref(State.Prefs.pk_dev_password.toString(), extras.getString(DIALOG_TAG_TEXT_INPUT))
                        refresh()
                    } ?: LogUtils.e("No extras were passed to the callback!")
                }
                DIALOG_TAG_SHOW_GPS_STATUS -> {
                    showGpsStatus()
                }
                DIALOG_TAG_SHOW_CHANGE_PASSWORD_SCREEN -> {
                    showChangePasswordScreen()
                }
                DIALOG_TAG_SHOW_GPS_RECEIVER -> {
                    showGpsReceiver()
                }
                // Runs on a background thread. tpsdkConnect runs first so the device is set up
                // before the typed option code is applied.
                DIALOG_TAG_DEV_RTX_SUBSCRIPTION -> {
                    Platform.getInstance().background {
                        val optionCode = event.extras.getString(DIALOG_TAG_TEXT_INPUT)
                        tpsdkConnect()
                        BaseTPSDKManager.getInstance().applyOptionCode(optionCode)
                    }
                }
                // Work orders and forms are marked for upload without a toast or refresh from this
                // branch.
                DIALOG_TAG_MARK_UNSYNCED_WOS_AND_FORMS_FOR_SYNC -> {
                    SettingsUtils.markUnsyncedWorkOrdersAndFormsForUpload()
                }
                DIALOG_TAG_SEND_LATEST_BACKUP_FILES -> {
                    LogUtils.i("User chose to send latest backups to the server")
                    uploadFiles(false, true)
                }
                // Uses the same check as the directory server URL. Empty or valid input goes to
                // the supportTokenUrlAdded hook, and an invalid URL is only logged.
                DIALOG_TAG_PASTE_SUPPORT_TOKEN_DIALOG -> {
                    event.extras?.let { extras ->
                        val supportTokenUrl = extras.getString(DIALOG_TAG_TEXT_INPUT)
                        LogUtils.i("Support Token Redirect url: $supportTokenUrl")
                        if (!TextUtils.isEmpty(supportTokenUrl) && !PrefUtils.getInstance().isValidUrl(supportTokenUrl)) {
                            LogUtils.e("'$supportTokenUrl' is not a valid URL")
                        } else {
                            supportTokenUrlAdded(supportTokenUrl)
                        }
                    } ?: LogUtils.e("No extras were passed to the callback!")
                }
            }
        }
    }

    /**
     * Wraps a toast in a Runnable because the DataPrefsUtils clear calls take their outcomes as
     * callbacks.
     */
    private fun showToastCallback(messageRes: Int): Runnable {
        return Runnable {
            Platform.getInstance().showToast(messageRes, Toast.LENGTH_SHORT)
        }
    }

    /**
     * The message is chosen when the callback is built. The Runnable refreshes the screen and
     * resets positioning before showing it.
     */
    private fun getClearCacheCallback(clearOk: Boolean): Runnable {
        val messageRes = if (clearOk) R.string.config_clear_success else R.string.config_clear_fail

        return Runnable {
            refresh()
            resetPositioningConfig()
            Platform.getInstance().showToast(messageRes, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Delivered sticky, so it also fires for an event posted before registration. Only events
     * tagged for backup upload are used. eventData is cast to a map whose two keys must hold
     * Booleans, as in the maps uploadFiles builds.
     */
    @Suppress("unused")
    @Subscribe(sticky = true)
    open fun onAuthenticationEvent(event: AuthenticationEvent) {
        // Removing the sticky event first stops the same request from being delivered again on a
        // later registration, which would upload twice.
        if (TAG_UPLOAD_BACKUPS_AUTHENTICATION_REQUEST == event.tag) {
            //remove sticky event after it is accessed.
            EventBus.getDefault().removeStickyEvent(event)
            UploadUtil.sendWithCredentials(event.credentials, (event.eventData as Map<*, *>)[KEY_ATTACHMENTS] as Boolean, event.eventData[KEY_ONLY_LATEST_BACKUPS] as Boolean)
        }
    }

    /**
     * Sticky on the main thread, so the latest UploadFilesTask, which may be null, reaches
     * UploadUtil even if it was posted before this manager registered.
     */
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    open fun onUploadFilesEvent(task: UploadFilesTask?) {
        UploadUtil.onUploadFilesTask(task)
    }

    /**
     * Chooses how to authenticate before sending. An SSO organisation with an ssoUsername sends at
     * once, and one without asks Azure for a token. An organisation with SSO config, a provider
     * name and no support-org flag asks ArcGIS Online. Every other case, including a null
     * organisation, goes to sendBackupForRegularLogin. Both token requests carry the flags in a
     * map so onAuthenticationEvent can finish the upload.
     */
    fun uploadFiles(attachments: Boolean, onlyLatestBackups: Boolean = false) {
        val credentials: Credentials = State.getInstance().getArtifactCredentials(null)
        val org: Organisation? = DeviceGlobalData.getOrganisation()
        if (org != null && org.isSso()) {
            val azureUserId = credentials.ssoUsername
            if (azureUserId != null) {
                UploadUtil.sendWithCredentials(credentials, attachments, onlyLatestBackups)
            } else {
                BaseAzureUtils.getInstance().acquireTokenInteractively(TAG_UPLOAD_BACKUPS_AUTHENTICATION_REQUEST, mapOf(KEY_ATTACHMENTS to attachments, KEY_ONLY_LATEST_BACKUPS to onlyLatestBackups))
            }
        } else if (org != null && DeviceGlobalData.getOrganisationSsoConfig(org.description).isNotEmpty()) {
            val ssoProviderName = DeviceUsers.getSsoProviderNameForOrg(org.description)
            // Read by the enum constant's name with default false. When true, the ArcGIS token
            // request is skipped in favour of the regular login path.
            val isSupportLogin = PrefUtils.getInstance().getBooleanPref(State.Prefs.pk_is_support_org.name, false)
            if (ssoProviderName != null && !isSupportLogin) {
                // The ArcGIS Online token request is started on a background thread.
                Platform.getInstance().background {
                    val eventData = mapOf(KEY_ATTACHMENTS to attachments, KEY_ONLY_LATEST_BACKUPS to onlyLatestBackups)
                    BaseAgoUtils.instance.getArcGISOnlineTokenInteractively(TAG_UPLOAD_BACKUPS_AUTHENTICATION_REQUEST, eventData)
                }
            } else {
                sendBackupForRegularLogin(credentials, attachments, onlyLatestBackups)
            }
        } else {
            sendBackupForRegularLogin(credentials, attachments, onlyLatestBackups)
        }
    }

    /**
     * Empty hook that receives an empty or validated support-token URL from the paste dialog.
     */
    protected open fun supportTokenUrlAdded(supportTokenUrl: String) {
    }

    /**
     * Resets the positioning configuration.
     */
    protected open fun resetPositioningConfig() {
    }

    /**
     * Sends at once when any of these holds: a stored password, SSO enabled, or a TokenManager
     * token. Otherwise it shows a cancelable dialog with a secure text field. Confirming it
     * reaches the DIALOG_TAG_REQUEST_PASSWORD branch, which sends with the typed password and the
     * flags set here; cancelling sends nothing from this class.
     */
    open fun sendBackupForRegularLogin(credentials: Credentials, attachments: Boolean, onlyLatestBackups: Boolean) {
        if (credentials.password != null || credentials.isSsoEnabled || TokenManager.getInstance().token != null) {
            UploadUtil.sendWithCredentials(credentials, attachments, onlyLatestBackups)
        } else {
            val message = text(R.string.please_enter_password, credentials.username)
            BaseUiUtils.getInstance().show(DialogArgs<Any>(getText(R.string.auth_required), message)
                    .setError(false)
                    .setOkButtonText(getText(R.string.dialog_ok))
                    .setCancelButtonText(getText(R.string.dialog_cancel))
                    .setTag(DIALOG_TAG_REQUEST_PASSWORD)
                    .setArg(mapOf(KEY_ATTACHMENTS to attachments, KEY_ONLY_LATEST_BACKUPS to onlyLatestBackups))
                    .setCancelable(true)
                    .setHasTextInput(true)
                    .setTextInputSecure(true))

        }
    }

    /**
     * Configures the Device for connecting to TPSDK API
     */
    protected open fun tpsdkConnect() {}

    /**
     * Show GPS status.
     */
    protected open fun showGpsStatus() {}

    /**
     * Show GPS Receiver.
     */
    protected open fun showGpsReceiver(){}

    /**
     * Show Dev Settings screen
     */
    @Suppress("unused")
    @Subscribe
    open fun onShowDevSettingsEvent(event: ShowDevSettingsEvent?) {
        //do nothing in base
    }

    /**
     * Refresh items when [SettingsUpdatedEvent] is received.
     */
    @Suppress("unused")
    @Subscribe
    open fun onRefreshTableViewEvent(event: SettingsUpdatedEvent?) {
        // An incoming SettingsUpdatedEvent leads to the same refresh the dialog branches use after
        // storing a value.
        refresh()
    }
}
