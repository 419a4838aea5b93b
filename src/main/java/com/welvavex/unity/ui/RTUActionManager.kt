/*
 * Routes a configured action's type string to a dialog or delegate callback for one feature, while
 * subclasses supply the dialogs themselves. Installing checks the feature's dormant flag first. If
 * it is set, a confirmation alert is shown, and that alert's EventBus confirmation then opens the
 * install dialog. That confirmation arrives only while the object is registered, so onResume and
 * onPause must bracket the visible lifecycle.
 */
package com.welvavex.unity.ui

import com.welvavex.common.Platform
import com.welvavex.unity.R
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.db.config.ActionData
import com.welvavex.unity.forms.RTUActionManagerDelegate
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

abstract class RTUActionManager(
    @JvmField val delegate: RTUActionManagerDelegate,
    val featureDetail: FeatureDetail
) {
    /**
     * Guards EventBus registration so that repeated onResume or onPause calls register or
     * unregister at most once.
     */
    var subscribed: Boolean = false


    open fun onCreate() {

    }


    open fun onResume(sender: Any?) {

        if (!subscribed) {

            EventBus.getDefault().register(this)

            subscribed = true
        }
    }


    open fun onPause() {

        if (subscribed) {

            EventBus.getDefault().unregister(this)

            subscribed = false
        }
    }

    abstract fun showInstallDialog()


    abstract fun showTamperACallDialog()


    abstract fun showRecorderTemplateListDialog()


    abstract fun showEnableDormantModeDialog()


    abstract fun showUninstallDialog()


    /**
     * Only confirmations carrying the dormant-install tag are handled, and all other tags are
     * ignored.
     */
    @Subscribe
    fun onConfirmGenericEvent(event: DialogConfirmEvent<*>) {

        if (event.tag == "DIALOG_ARGS_INSTALL_RTU") {

            showInstallDialog()
        }
    }


    /**
     * An action type matching none of the upper-cased constants, including differently cased text,
     * does nothing.
     */
    fun performAction(action: ActionData) {

        val actionType = action.actionType

        when (actionType) {

            ACTION_INSTALL -> showInstallDialogAlert(action)

            ACTION_TAMPER_A_CALL -> showTamperACallDialog()

            ACTION_RTU_APPLY_TEMPLATE -> showRecorderTemplateListDialog()

            ACTION_ENABLE_DORMANT -> showEnableDormantModeDialog()

            ACTION_UNINSTALL -> showUninstallDialog()

            ACTION_UPDATE_BATTERY_REPLACEMENT_DATE -> delegate.onUpdateBatteryReplacementDate()

            ACTION_LIVE_READINGS -> delegate.onLiveReadings()
        }
    }


    private fun showInstallDialogAlert(action: ActionData) {

        // Requires featureDetail to be a DomainItemDetail whose "isDormant" value is a non-null
        // Boolean, because otherwise either cast throws.
        val isDormant = (this.featureDetail as DomainItemDetail).values["isDormant"] as Boolean

        if (isDormant) {

            val dialogArgs = DialogArgs<ActionData>()

            dialogArgs.title = Platform.instance.getString(R.string.rtu_install_alert_title)
            dialogArgs.message = Platform.instance.getString(R.string.rtu_install_alert_message)
            dialogArgs.setShowOkButton(true)
            dialogArgs.setCancelable(true)
            dialogArgs.okButtonText = Platform.instance.getString(R.string.rtu_install_alert_ok_button_title)
            dialogArgs.cancelButtonText = Platform.instance.getString(R.string.rtu_install_alert_cancel_button_title)
            // Must match the tag checked in onConfirmGenericEvent, or confirming never opens the
            // install dialog.
            dialogArgs.tag = "DIALOG_ARGS_INSTALL_RTU"
            dialogArgs.arg = action

            BaseUiUtils.instance.show(dialogArgs)

        } else {

            // when dormant mode is not enabled
            showInstallDialog()
        }
    }

    companion object {

        /**
         * Locale.ROOT keeps upper-casing independent of the device locale, so "Install" always
         * becomes "INSTALL".
         */
        val ACTION_INSTALL = "Install".uppercase(Locale.ROOT)
        val ACTION_UNINSTALL = "Uninstall".uppercase(Locale.ROOT)
        val ACTION_RTU_APPLY_TEMPLATE = "RTU APPLY TEMPLATE"
        val ACTION_TAMPER_A_CALL = "Tamper a call".uppercase(Locale.ROOT)
        @JvmStatic
        val ACTION_ENABLE_DORMANT = "Enable dormant mode".uppercase(Locale.ROOT)
        val ACTION_UPDATE_BATTERY_REPLACEMENT_DATE = "Update Battery Replacement Date".uppercase(Locale.ROOT)
        val ACTION_LIVE_READINGS = "Live RTU Readings".uppercase(Locale.ROOT)
    }
}
