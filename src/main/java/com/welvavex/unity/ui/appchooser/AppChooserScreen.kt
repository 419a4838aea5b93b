/*
 * Shows the current user's modules as a grid of fixed-size tiles, each with an icon, a
 * description, priority and non-priority count badges, and a lock marker. Construction copies the
 * user's modules from ConfigData into the shared AppChooserManager, and _buildNode lays out the
 * toolbar, the scroll pane and the flow pane that refreshAppList fills. onResume registers the
 * screen with the EventBus and onPause unregisters it, so dialog and authentication events reach
 * it only while it is in front. Dialog results lead to logout, a support mail or the artifact
 * dialog, and a sticky WorkOrdersUpdatedEvent reloads the modules and rebuilds the tiles.
 */
package com.welvavex.unity.ui.appchooser

import android.widget.Toast
import com.jfoenix.controls.JFXScrollPane
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.ui.Color
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setHidden
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.AuthenticationEvent
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.WorkOrdersUpdatedEvent
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.model.common.DomainItemClassification
import com.welvavex.unity.model.common.Module
import com.welvavex.unity.model.common.ModuleWebMapConfig
import com.welvavex.unity.settings.SettingsUtils
import com.welvavex.unity.ui.AppChooserManager
import com.welvavex.unity.ui.ArtifactDataManager
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.DialogCancelEvent
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.settings.SettingsScreen
import com.welvavex.unity.ui.syncsummary.SyncSummaryAlert
import com.welvavex.unity.ui.syncsummary.SyncSummaryUtil
import com.welvavex.util.FxUiUtils
import com.welvavex.util.arcgis.GeodatabaseCache

import java.awt.Desktop
import java.io.ByteArrayInputStream
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder

import javafx.application.Platform
import javafx.geometry.HPos
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.BorderPane
import javafx.scene.layout.CornerRadii
import javafx.scene.layout.FlowPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.text.TextAlignment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.MyEventBus
import org.greenrobot.eventbus.Subscribe

class AppChooserScreen : Screen() {
    /**
     * Tracks EventBus registration so that register and unregister stay paired, because
     * greenrobot's register throws if the subscriber is already registered.
     */
    private var subscribed = false

    private val manager: AppChooserManager
    private var scrollPane: ScrollPane? = null
    private var flowPane: FlowPane? = null
    /**
     * One edge length in pixels shared by the tile button, its StackPane and the label's maximum
     * width, so every tile is a 122 by 122 square.
     */
    private val size = 122.0
    /**
     * Set by the first click that launches a module and cleared in onResume, so further clicks are
     * ignored until this screen is resumed again.
     */
    private var appLaunched = false

    init {
        // The manager must be assigned before loadModules runs, because loadModules writes into
        // manager.modules.
        manager = AppChooserManager.getInstance()
        loadModules()
    }

    override fun onCreate() {
        // The layout request is deferred to a later FX pulse, after the node has been built and
        // attached.
        Platform.runLater {
            scrollPane?.requestLayout()
        }
        JFXScrollPane.smoothScrolling(scrollPane)
    }

    override fun onResume() {

        // A destroyed screen returns before super.onResume, so it neither subscribes nor shows a
        // sync summary.
        if (destroyed) {
            return
        }

        super.onResume()

        if (!subscribed) {
            EventBus.getDefault().register(this)
            subscribed = true
        }

        // clear out the bridge subscribers
        MyEventBus.dumpSubscribers()

        // reset the geodatabase cache
        GeodatabaseCache.reset()

        // A null summary shows nothing, and an empty one is left in State without an alert.
        State.getInstance().syncSummary?.let { syncSummary ->

            if (!syncSummary.isEmpty()) {
                Platform.runLater { // Display an alert explaining what happened.
                    SyncSummaryAlert(SyncSummaryUtil.makeSyncSummaryTitle(syncSummary),
                                     SyncSummaryUtil.makeSyncSummaryDisplayItemList(syncSummary)).show()

                    // clear the summary once it has been shown
                    State.getInstance().syncSummary = null
                }
            }
        }
        // Clearing the flag here lets a module be launched again after the user comes back to this
        // screen.
        appLaunched = false
    }

    override fun onPause() {
        super.onPause()
        if (subscribed) {
            EventBus.getDefault().unregister(this)
            subscribed = false
        }
    }

    /**
     * Gets the image URL for this asset name.
     *
     * @param xcassetName the asset catalog name
     * @param nameSuffix the file name suffix (defaults to "@3x")
     * @return image url
     */
    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
        return "Images/" + xcassetName + ".xcassets/" + this + ".imageset/" + this + nameSuffix + ".png"
    }

    fun String.urlEncode(): String {
        try {
            // URLEncoder uses form encoding, which writes spaces as "+", so "Help me" becomes
            // "Help%20me"; a literal "+" in the input is already "%2B" and is left unchanged by
            // the replace.
            return URLEncoder.encode(this, "UTF-8").replace("+", "%20")
        } catch (e: UnsupportedEncodingException) {
            // UTF-8 is always available on the JVM, so the checked exception is only rethrown as
            // an unchecked one.
            throw RuntimeException(e)
        }
    }

    override fun _buildNode(context: BuildContext): Node {
        val borderPane = BorderPane()
        val actionItems = listOf<ActionItem>(
                ActionItem(title = "", icon = Image("menu_settings_normal".imageUrl("Menu")), action = {
                    Navigator.push(SettingsScreen(SettingsUtils.makeAppAccessedSettings()))
                }))

        borderPane.top = NavigationToolbar(title = "",
                                           isBackButtonVisible = true,
                                           actions = actionItems,
                                           onBack = {
                                               if (!((State.getInstance().loginType == "Azure SSO") || (State.getInstance().loginType == "Arcgis Online") || (State.getInstance().loginType == "Arcgis Enterprise"))) {
                                                   logoutAfterConfirm()
                                               } else {
                                                   AppChooserManager.confirmExitNotification()
                                               }
                                           }).buildNode(context)

        scrollPane = ScrollPane()
        scrollPane!!.isFitToWidth = true
        scrollPane!!.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        scrollPane!!.style = "-fx-background: -grey-800;\n-fx-border-color: -grey-800;"

        flowPane = FlowPane()
        flowPane!!.padding = EdgeInsets.symmetric(32.0, 48.0)
        flowPane!!.columnHalignment = HPos.CENTER
        flowPane!!.hgap = 56.0
        flowPane!!.vgap = 32.0

        // refreshAppList dereferences flowPane with !!, so this call has to follow the flow pane's
        // creation above.
        refreshAppList()

        scrollPane!!.content = flowPane

        borderPane.center = scrollPane

        return borderPane
    }

    /** Load the modules from the config data into our manager
     */
    private fun loadModules() {
        val currentUserId = State.getInstance().currentUserId
        // The module map is copied into a new list; the !! throws if ConfigData holds no entry for
        // the current user id.
        manager.modules = ArrayList(ConfigData.userModules[currentUserId]!!.values)
        // Counts are recalculated here so that the getAppCounts calls in refreshAppList see
        // current numbers.
        State.getInstance().recalculateWorkOrderCounts(currentUserId)
    }

    private fun refreshAppList() {
        val flowPane = flowPane!!

        // Clearing first makes each call rebuild the grid instead of appending a second set of
        // tiles.
        flowPane.children.clear()

        // A null list leaves the grid empty.
        val modules: List<Module>? = manager.visibleModules

        modules?.forEach { module ->
            val appCounts = State.getInstance().getAppCounts(module.id)
            // A null default classification greys out the tile's label, and clicking an enabled
            // module then shows the generic denied alert.
            val defaultDic = DomainItemClassification.getDefaultForApp(module.id)

            val button = RaisedButton().apply {
                minWidth = size
                minHeight = size
                prefWidth = size
                prefHeight = size
                maxWidth = size
                maxHeight = size
            }
            button.graphic
            val moduleIconData = ConfigData.moduleIcons[module.id]
            // The icon is decoded from the module's stored bytes; the !! throws if the module has
            // no icon entry.
            val image = Image(ByteArrayInputStream(moduleIconData!!.normal))

            val vBox = VBox().apply {
                alignment = Pos.TOP_CENTER
            }

            vBox.children.addAll(ImageView(image).apply {
                fitWidth = 49.0
                fitHeight = 49.0
            }, Label().apply {
                isDisable = (defaultDic == null)
                padding = EdgeInsets.only(top = 4.0, bottom = 2.0)
                text = module.description
                setTextColor(Colors.grey[900])
                styleClass.add("app-tile-label")
                maxWidth = size
                textAlignment = TextAlignment.CENTER
                alignment = Pos.CENTER
                isWrapText = true
                minHeight = 70.0
                maxHeight = 70.0
            })
            button.graphic = vBox
            button.contentDisplay = ContentDisplay.GRAPHIC_ONLY

            button.setOnAction {
                if (module.isEnabled) {
                    Platform.runLater {
                        val webMapConfig = ModuleWebMapConfig[module.id]
                        //we return from this if it is not supported, otherwise we proceed to launch the app in the default way.
                        if (webMapConfig != null && !Module.isWebGISModule(module.id)) {
                            showModuleDisabledAlert(getText(R.string.webmap_config_error_title), getText(R.string.webmap_config_error_message))
                            return@runLater
                        }

                        defaultDic?.let {
                            // The flag is read and set on the FX thread inside runLater, so a
                            // second queued click finds it already true.
                            if (appLaunched == false) {
                                appLaunched = true
                                AppChooserManager.getInstance().launchApp(module.id, defaultDic.id, null)
                            } else {
                                LogUtils.w("App already launched, ignoring click")
                            }
                        } ?: showModuleDisabledAlert()
                    }
                } else {
                    var alertTitle = getText(R.string.er_generic_title)
                    var alertMessage = getText(R.string.domain_item_classification_denied_message)

                    if (!module.isEnabled) {
                        // If the module has a Cityworks classification, the denied alert is shown;
                        // otherwise the request dialog below is shown, tagged TAG_LOCKED_APP, and
                        // onConfirm turns its confirmation into a support mail.
                        val cityworksDIC = AppChooserManager.hasCityworksClassification(module.id)

                        if (cityworksDIC) {
                            showModuleDisabledAlert(alertTitle, alertMessage)
                            return@setOnAction
                        }
                    }
                    FxUiUtils.getInstance().show(DialogArgs<Any>(getText(R.string.information_request_title), getText(R.string.information_request_body)).setOkButtonText(getText(R.string.button_request)).setCancelButtonText(
                            getText(R.string.button_cancel)).setCancelable(true).setTag("TAG_LOCKED_APP"))
                }
            }

            // A zero-height box pinned to the top-right corner with a margin of -12 lets the
            // badges overhang the tile without changing its size.
            val priorityCountLabel = HBox().apply {
                minHeight = 0.0
                prefHeight = 0.0
                maxHeight = 0.0
                spacing = 4.0
                alignment = Alignment.topRight
            }
            StackPane.setAlignment(priorityCountLabel, Alignment.topRight)
            StackPane.setMargin(priorityCountLabel, EdgeInsets.all(-12.0))

            var textA = "0"
            var colorA: Color = Colors.red[800]
            var isAVisible = false

            var textB = "0"
            var colorB: Color = Colors.blue[800]
            var isBVisible = false

            // With priority 3 and non-priority 5, a red "3" and a blue "5" are shown; with 0 and
            // 5, only the blue badge; with 2 and 0, only the red one; with 0 and 0, neither.
            if (appCounts.nonPriorityCount > 0) {

                if (appCounts.priorityCount > 0) {
                    isAVisible = true
                    isBVisible = true

                    textA = "" + appCounts.priorityCount
                    textB = "" + appCounts.nonPriorityCount

                } else { // non priority and no priority
                    isBVisible = true
                    textB = "" + appCounts.nonPriorityCount
                    colorB = Colors.blue[800]
                }
            } else if (appCounts.priorityCount > 0) {
                isAVisible = true
                textA = "" + appCounts.priorityCount
                colorA = Colors.red[800]
            }                      //else no counts to show

            priorityCountLabel.children.addAll(RaisedButton().apply {
                text = textA
                prefHeight = 32.0
                // The radius is 16.0, half of the 32-pixel height (integer 32 / 2, then times
                // 1.0), which gives the badge round ends.
                background = Background(BackgroundFill(colorA.fx, CornerRadii(32 / 2 * 1.0), Insets.EMPTY))
                setTextColor(Colors.white)
                isVisible = isAVisible
                // Binding managed to visible means a hidden badge takes no space in the HBox, so a
                // single badge sits flush in the corner.
                managedProperty().bind(this.visibleProperty())
                style = "-fx-font-size: 12;"
            }, RaisedButton().apply {
                text = textB
                prefHeight = 32.0
                background = Background(BackgroundFill(colorB.fx, CornerRadii(32 / 2 * 1.0), Insets.EMPTY))
                setTextColor(Colors.white)
                isVisible = isBVisible
                managedProperty().bind(this.visibleProperty())
                style = "-fx-font-size: 12;"
            })

            val lockLabel = HBox().apply {
                minHeight = 0.0
                prefHeight = 0.0
                maxHeight = 0.0
                spacing = 4.0
                alignment = Alignment.bottomRight
            }

            StackPane.setAlignment(lockLabel, Alignment.bottomRight)
            StackPane.setMargin(lockLabel, EdgeInsets.all(-12.0))

            var webMapConfig = ModuleWebMapConfig[module.id]

            // the lock shows for disabled modules, and for enabled ones whose webmap config
            // exists but is not a web GIS module
            lockLabel.setHidden(module.isEnabled && (webMapConfig == null || Module.isWebGISModule(module.id)))

            lockLabel.children.addAll(ImageView(Image("app_lock".imageUrl("App Chooser"))).apply {
                fitWidth = 24.0
                fitHeight = 29.0
            })

            val material = StackPane().apply {
                minWidth = size
                minHeight = size
                prefWidth = size
                prefHeight = size
                maxWidth = size
                maxHeight = size
                background = Background(BackgroundFill(Colors.grey[300].fx, CornerRadii(5.0), Insets.EMPTY))
            }
            // Depth 1 gives the tile a JFoenix drop shadow.
            JFXDepthManager.setDepth(material, 1)

            // Children are stacked in this order, so the badges and the lock are drawn on top of
            // the button.
            material.children.addAll(button, priorityCountLabel, lockLabel)

            flowPane.children.add(material)
        }                      // for each visible module
    }

    private fun showModuleDisabledAlert(alertTitle: String = getText(R.string.er_generic_title), alertMessage: String = getText(R.string.domain_item_classification_denied_message)) {
        // The OK button is hidden and the cancel button, labelled with the ok string, closes the
        // dialog; none of this class's subscribers react to the TAG_DIC_DENIED tag.
        FxUiUtils.getInstance().show(DialogArgs<Any>(alertTitle, alertMessage).setShowOkButton(false).setCancelButtonText(getText(R.string.ok)).setCancelable(true).setTag("TAG_DIC_DENIED"))
    }

    @Suppress("UNUSED_PARAMETER", "UNUSED")
    @Subscribe
    fun onConfirm(dialogConfirmEvent: DialogConfirmEvent<*>) {
        // Confirmations are told apart only by their string tag; a tag not listed here is ignored.
        if ("TAG_CONFIRM_EXIT" == dialogConfirmEvent.tag) {
            logoutAfterConfirm()
        } else if (dialogConfirmEvent.tag == "TAG_LOCKED_APP") {
            val emailAddress = getText(R.string.email_support)
            val subject = getText(R.string.email_subject)
            // The address goes in as it is and only the subject is encoded, so a subject of "App
            // access" gives "mailto:<address>?subject=App%20access".
            val url = "mailto:" + emailAddress + "?subject=" + subject.urlEncode()

            LogUtils.i("Attempting to open url: $url")

            // When the desktop has no mail handler, only a warning is logged and the user gets no
            // feedback.
            if (Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                val mailto = URI(url)
                Desktop.getDesktop().mail(mailto)
            } else {
                LogUtils.w("Email action not supported!")
            }
        } else if (dialogConfirmEvent.tag == "ArtifactsAvailableDialog") {
            // Cancelling delivery keeps subscribers that would be called after this one from also
            // acting on the same confirmation.
            EventBus.getDefault().cancelEventDelivery(dialogConfirmEvent)
            FxUiUtils.getInstance().showArtifactNotificationDialog()
        } else if (dialogConfirmEvent.tag == "DIALOG_TAG_AUTH_EXCEPTION") {
            // nothing to do here
        }
    }

    @Subscribe
    fun onCancelGenericDialog(event: DialogCancelEvent<*>) {
        // The cancel event is removed from the sticky store so that later subscribers do not
        // receive it again when they register.
        EventBus.getDefault().removeStickyEvent(event) // clear the sticky event
        val tag = event.tag
        when (tag) {
            "DIALOG_TAG_AUTH_EXCEPTION" -> {
                logoutAfterConfirm()
            }

            "ArtifactsAvailableDialog" -> {
                ArtifactDataManager.dismissUpdates()
            }
        }
    }

    @Suppress("UNUSED")
    @Subscribe
    fun onArcgisAuthenticationEvent(authenticationEvent: AuthenticationEvent) {
        // Events with any other tag are ignored; a failed reauthentication shows a toast and then
        // logs out.
        if (authenticationEvent.tag == "DIALOG_TAG_ARCGIS_REAUTHENTICATION") {
            if (authenticationEvent.isSuccess) {
                (com.welvavex.common.Platform.getInstance() as FxPlatform).showToast(R.string.azure_auth_exception_login_successful, Toast.LENGTH_SHORT)
            } else {
                (com.welvavex.common.Platform.getInstance() as FxPlatform).showToast("Error getting the token for arcgis online ", Toast.LENGTH_SHORT)
                logoutAfterConfirm()
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe(sticky = true)
    fun onWorkOrdersUpdated(workOrdersUpdated: WorkOrdersUpdatedEvent) {

        // The modules are reloaded on the delivering thread, while the scene-graph rebuild is
        // handed to the foreground because it changes FX nodes.
        loadModules()

        (FxPlatform.getInstance() as FxPlatform).foreground {
            refreshAppList()
        }
    }

    private fun logoutAfterConfirm() {
        // Every logout path in this screen goes through here with the same true argument.
        State.getInstance().logout(true)
    }

}
