/*
 * Runs the main map screen of a launched app, wiring the shared map controller, the top toolbar
 * and EventBus handlers to the screen lifecycle. onCreate sets up the controller and toolbar that
 * the later hooks rely on. onResume subscribes to the bus and shows any pending sync summary, and
 * onPause unsubscribes. Most handlers remove their sticky event as soon as it arrives, so it is
 * not delivered again when the screen registers on a later resume. UI changes from title, menu and
 * tab-color events are moved onto the foreground thread.
 */
package com.welvavex.unity.ui.appscreen

import com.jfoenix.controls.JFXTabPane
import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.getNavToolBarBackgroundColor
import com.welvavex.experimental.framework.widgets.bindWidths
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.State
import com.welvavex.unity.config.ActionsConfig
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.ui.ArtifactDataManager
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogCancelEvent
import com.welvavex.unity.ui.DialogConfirmEvent
import com.welvavex.unity.ui.ShowDetailFeatureEvent
import com.welvavex.unity.ui.UpdateTitleEvent
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.unity.ui.mapmanager.porting.MapViewController
import com.welvavex.unity.ui.syncsummary.SyncSummaryAlert
import com.welvavex.unity.ui.syncsummary.SyncSummaryUtil
import com.welvavex.unity.ui.uinavigation.TitleType
import com.welvavex.util.FxUiUtils
import javafx.application.Platform
import javafx.scene.layout.Region
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe

class AppScreen(private val title: String = "App", private val nonPriorityCount: Int = 0, private val priorityCount: Int = 0, fullscreen: Boolean = false) : BaseMapScreen(fullscreen), IMapScreen {
    override fun onCreate() {
        // The controller is held on SharedScreen, not on this instance, and the end of onCreate,
        // onResume and onDestroy all dereference it with !!, so it has to be assigned before any
        // of them run.
        SharedScreen.mapViewController = MapViewController(SharedScreen.mapView)
        super.onCreate()
        toggleFloatingActionButtonVisibility()

        val overflowActions = arrayListOf<ActionItem>().apply {
            add(selectLayersActionItem)
            add(restoreNotificationsActionItem)
            if (ConfigData.isVehicleCrewFormAvailable()) {
                add(updateVehicleCrew)
            }
            add(selectAllActionItem)
        }
        navigationToolbar = NavigationToolbar(title = title, isMenuButtonVisible = true, nonPriorityCount = nonPriorityCount, priorityCount = priorityCount, actions = listOf(searchActionItem, basemapActionItem, ActionsConfig.triggerSyncActionItem), overflowActions = overflowActions, onMenu = { drawerStack.toggle(menuDrawer) })
        // The built node is cast to Region so that its width tracks topBarContainer's width; it is
        // kept as the default top bar before being presented.
        defaultPrimaryTopBar = navigationToolbar.buildNode(BuildContext()).apply { (this as Region).bindWidths(topBarContainer.widthProperty()) }
        presentPrimaryTopBar(defaultPrimaryTopBar)
        SharedScreen.mapViewController!!.viewDidLoad()
    }

    override fun onResume() {
        // A destroyed screen returns before any base resume work, map clearing or subscription.
        if (destroyed) return
        super.onResume()
        SharedScreen.mapViewController!!.clearMap()
        // Registration happens only when not already subscribed, so a resume after onPause
        // registers again, while repeated resumes without a pause do not; the vehicle crew toast
        // is prepared on that same path.
        if (!subscribed) {
            registerEventBus()
            BaseUiUtils.prepareToastForVehicleCrewFormUpdate()
        }
        State.getInstance().syncSummary?.run {
            if (!isEmpty()) {
                // Showing the alert and clearing the summary both happen in one later FX task, so
                // the summary is shown once; an empty summary is skipped and stays in State.
                Platform.runLater {
                    SyncSummaryAlert(SyncSummaryUtil.makeSyncSummaryTitle(this), SyncSummaryUtil.makeSyncSummaryDisplayItemList(this)).show()
                    State.getInstance().syncSummary = null
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (subscribed) unregisterEventBus()
    }

    override fun onDestroy() {
        SharedScreen.mapViewController!!.removeLocationListener()
        super.onDestroy()
    }

    @Subscribe
    override fun onConfirm(event: DialogConfirmEvent<*>) {
        if ("ArtifactsAvailableDialog" == event.tag) {
            EventBus.getDefault().cancelEventDelivery(event)
            FxUiUtils.getInstance().showArtifactNotificationDialog()
        }
    }

    @Subscribe
    fun onCancelGenericDialog(event: DialogCancelEvent<*>) {
        // The sticky copy is removed for every tag, but only the artifacts dialog dismisses
        // pending updates.
        EventBus.getDefault().removeStickyEvent(event)
        if ("ArtifactsAvailableDialog" == event.tag) {
            ArtifactDataManager.dismissUpdates()
        }
    }

    @Subscribe(sticky = true, priority = 10)
    fun onShowDetailFeatureEvent(s: ShowDetailFeatureEvent) {
        // Priority 10 runs this handler before default-priority subscribers of the same event.
        EventBus.getDefault().removeStickyEvent(s)
        // A sticky delivery during registration is not a post, so there is nothing to cancel.
        try {
            EventBus.getDefault().cancelEventDelivery(s)
        } catch (e: EventBusException) {
        }
        // A null isFromDomainItemContext counts as false.
        FxUiUtils.showFeatureDetailScreen(s, 0, s.isFromDomainItemContext ?: false)
    }

    @Subscribe(sticky = true)
    fun onUpdateTitleEvent(event: UpdateTitleEvent) {
        LogUtils.i("AppScreen.onUpdateTitleEvent()")
        EventBus.getDefault().removeStickyEvent(event)
        // Events may arrive off the FX thread, so the title change is moved to the foreground.
        FxPlatform.getInstance().foreground {
            updateTitleNavigationItems(event.title, event.type)
        }
    }

    @Subscribe(sticky = true)
    fun onHideMenuDrawerEvent(event: HideMenuDrawerEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        FxPlatform.getInstance().foreground {
            drawerStack.toggle(menuDrawer, false)
        }
    }

    private fun updateTitleNavigationItems(title: String, type: TitleType) {
        LogUtils.i("updateTitleNavigationItems: $type")
        navigationToolbar.title = title
    }

    @Subscribe(sticky = true)
    fun onUpdateTabColorEvent(event: UpdateTabColorEvent) {
        LogUtils.i("AppScreen.onUpdateTabColorEvent()")
        EventBus.getDefault().removeStickyEvent(event)
        FxPlatform.getInstance().foreground {
            updateTabColor(event.domainItemClassificationId)
        }
    }

    /**
     * The same color, derived from the classification id, goes to the toolbar and, only when the
     * tabs root is a JFXTabPane, to the tab pane; any other root keeps its color.
     */
    private fun updateTabColor(domainItemClassificationId: Long) {
        LogUtils.i("updateTabColor for classificationId: $domainItemClassificationId")
        val color = getNavToolBarBackgroundColor(domainItemClassificationId)
        navigationToolbar.backgroundColor = color

        with (classificationTabs.root) {
            if (this is JFXTabPane)
                setBackgroundColor(color)
        }
    }
}
