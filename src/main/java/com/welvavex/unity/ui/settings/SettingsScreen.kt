/*
 * Shows a settings view with option groups in a left list and the selected group's sub-items in a
 * center list, driven by SettingsStore state. onCreate gives the anonymous SettingsManager a
 * mutable copy of the groups and subscribes updateViews to the store. onResume registers that
 * manager on the EventBus and starts a coroutine that redraws on each receiver connection message;
 * onPause undoes both. _updateViews looks up sub-items in settingsManager.settingsItems by the
 * selected index, so both lists must already have been built by _buildNode. When no user database
 * helper is initialized, the screen opens a session for the last user and closes it again in
 * onDestroy.
 */
package com.welvavex.unity.ui.settings

import com.jfoenix.controls.JFXListView
import com.welvavex.common.db.CommonDatabaseHelper
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.BaseAgoUtils
import com.welvavex.unity.BaseAzureUtils
import com.welvavex.unity.R
import com.welvavex.unity.UnityApplication
import com.welvavex.unity.forms.utils.DomainItemSelectionModel
import com.welvavex.unity.receiver.FxTPSDKManager
import com.welvavex.unity.settings.AboutPrefsUtils
import com.welvavex.unity.settings.CopyrightItemSelectedEvent
import com.welvavex.unity.settings.DataPrefsUtils
import com.welvavex.unity.settings.OpenBrowserEvent
import com.welvavex.unity.settings.SettingsItem
import com.welvavex.unity.settings.SettingsManager
import com.welvavex.unity.settings.SettingsSubItem
import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.settings.ShowDevSettingsEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.login.LoginScreen
import com.welvavex.unity.ui.receiver.LocationStatusDialog
import com.welvavex.unity.ui.settings.alerts.InfoAlert
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.RefreshDataPrefsEvent
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.layout.BorderPane
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SettingsScreen(val optionGroups: List<SettingsItem>) : Screen() {
    companion object {
        /**
         * Holds the most recently constructed SettingsScreen, assigned in init.
         */
        var instance: SettingsScreen? = null
    }

    init {
        instance = this
    }

    /**
     * Settings manager of this screen; registered on the event bus while the screen is resumed
     */
    private val settingsManager = object : SettingsManager() {

        // Makes sure the developer item is appended only once per manager.
        var devSettingsVisible = false

        override fun tpsdkConnect() {
            LogUtils.i("SettingsScreen.settingsManager.tpsdkConnect Not Implemented")
        }

        override fun resetPositioningConfig() {
            LogUtils.i("SettingsScreen.settingsManager.resetPositioningConfig Not Implemented")
        }

        override fun showGpsStatus() {
            // The dialog is created inside runLater so it is shown on the JavaFX application
            // thread.
            Platform.runLater {
                LocationStatusDialog().show()

            }
        }

        override fun refresh() {
            _updateViews(null)
        }

        @Subscribe
        fun onOpenBrowserEvent(event: OpenBrowserEvent) {
            UnityApplication.instance.hostServices.showDocument(event.url)
        }

        @Subscribe
        fun onCopyrightItemSelectedEvent(event: CopyrightItemSelectedEvent) {
            // Each entry becomes three lines (title, author, text), and entries are separated by a
            // blank line; two entries give "T1\nA1\nC1\n\nT2\nA2\nC2".
            val text = AboutPrefsUtils.getCopyrightListItems().joinToString("\n\n") { "${it.title}\n${it.author}\n${it.copyrightText}" }
            Platform.runLater {
                InfoAlert(getText(R.string.pr_about_maps_copyright_title), text, getText(R.string.dialog_ok)).show()
            }
        }

        @Subscribe
        fun onRefreshDataPrefsEvent(event: RefreshDataPrefsEvent?) {
            // Removes the event from EventBus's sticky store so that later sticky subscribers do
            // not receive it again.
            EventBus.getDefault().removeStickyEvent(event)
            com.welvavex.common.Platform.getInstance().foreground {
                refresh()
            }
        }

        override fun onShowDevSettingsEvent(event: ShowDevSettingsEvent?) {
            super.onShowDevSettingsEvent(event)

            if (!devSettingsVisible) {
                devSettingsVisible = true
                val developerItem = SettingsUtils.developerItem
                (settingsItems as MutableList<SettingsItem>).add(developerItem)
                optionGroupList.items.add(developerItem)
            }
        }

        // after addition of support token , take user to login screen
        override fun supportTokenUrlAdded(supportTokenUrl: String) {
            super.supportTokenUrlAdded(supportTokenUrl)
            // The event is posted from the callback passed to popTo, which is where the support
            // token url reaches the login flow.
            Navigator.popTo(LoginScreen::class.java) {
                EventBus.getDefault().post(SupportTokenUrlAddedEvent(supportTokenUrl))
            }
        }
    }

    /**
     * Non-null only between onResume and onPause; it collects receiver connection messages.
     */
    var receiverConnectionJob: Job? = null
    private lateinit var root: Parent
    private lateinit var optionGroupList:  JFXListView<SettingsItem>
    private lateinit var optionList: JFXListView<SettingsSubItem>
    /**
     * True only when onCreate opened the user session itself, so onDestroy tears down only a
     * session this screen created.
     */
    private var resetUserDbHelper = false

    override fun onResume() {
        // A destroyed screen neither re-registers on the bus nor starts a new job.
        if (destroyed) return

        super.onResume()
        EventBus.getDefault().register(settingsManager)
        launchChannelJob()
    }

    override fun onPause() {
        EventBus.getDefault().unregister(settingsManager)

        // Cancelling ends the collecting coroutine, and clearing the field lets the next onResume
        // start a fresh one.
        receiverConnectionJob?.cancel()
        receiverConnectionJob = null
    }

    override fun onCreate() {

        if (!CommonDatabaseHelper.isUserHelperInitialized()) {
            // Restore the session of the last logged-in user
            resetUserDbHelper = true
            DataPrefsUtils.makeSessionForLastLoggedInUser()
        }

        // A mutable copy, so that onShowDevSettingsEvent can append the developer item.
        settingsManager.setSettingsItems(optionGroups.toMutableList())
        SettingsStore.subscribe(::updateViews)
    }

    override fun _buildNode(context: BuildContext): Node {
        root = BorderPane().apply {
            top = NavigationToolbar("Settings", false, true).buildNode(context)
            optionGroupList = JFXListView<SettingsItem>().apply {
                prefWidth = 300.0
                selectionModel = DomainItemSelectionModel()
                setCellFactory { OptionGroupCell() }
                // Groups appear in their given order, so a list position equals its index in
                // settingsItems.
                items.setAll(optionGroups)
                left = this
            }
            optionList = JFXListView<SettingsSubItem>().apply {
                selectionModel = DomainItemSelectionModel()
                setCellFactory { OptionCell() }
                center = this
            }
        }
        return root
    }

    override fun onDestroy() {
        // Logs out and de-initializes only when this screen opened the session.
        if (resetUserDbHelper) {
            // De-Initialize UserDBHelper and DB Manager
            BaseAgoUtils.instance.logout()
            BaseAzureUtils.getInstance().logout()
            CommonDatabaseHelper.deInitializeUserHelpers()
            resetUserDbHelper = false
        }

        // This uses a new bound reference to the same function and receiver; Kotlin treats such
        // references as equal to the one subscribed in onCreate.
        SettingsStore.unsubscribe(::updateViews)
        super.onDestroy()
    }

    fun refresh() {
        // Passing null redraws the cells without changing the selection or the sub-items.
        _updateViews(null)
    }

    private fun updateViews(state: SettingsState) {
        _updateViews(state)
    }

    /**
     * Refreshes both lists, selecting the group of the given state when there is one
     */
    private fun _updateViews(state: SettingsState?) {
        Platform.runLater { // force to UI thread
            optionGroupList.apply {
                state?.let {
                    // For example, selectedGroup 2 selects the third group, and the center list is
                    // filled with settingsItems[2].subItems; the index must lie within
                    // settingsItems.
                    selectionModel.select(it.selectedGroup)
                }
                refresh()
            }
            optionList.apply {
                state?.let {
                    items.setAll(settingsManager.settingsItems[it.selectedGroup].subItems)
                }
                refresh()
            }
        }
    }

    private fun launchChannelJob() {
        // Runs in GlobalScope, so only the stored Job limits its lifetime.
        receiverConnectionJob = GlobalScope.launch {
            FxTPSDKManager.receiverConnectionChannel.consumeEach {
                // The received value is ignored; every message causes a full redraw.
                Platform.runLater { refresh() }
            }
        }
    }

    /**
     * Event posted with the support token url after returning to the login screen
     */
    class SupportTokenUrlAddedEvent(val url: String)
}
