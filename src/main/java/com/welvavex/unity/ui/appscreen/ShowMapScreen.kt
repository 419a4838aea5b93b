/*
 * Shows the main map screen. Its toolbar title follows the feature header, and it drives a compass
 * view that points to the highlighted feature. onCreate builds the toolbar and registers a
 * location callback and a magnetic-heading handler; onDestroy removes both and hides the compass.
 * While the compass is visible, each location update projects the highlighted feature to WGS84 and
 * pushes the distance and bearing from the device to its centre. Each heading update rotates the
 * compass, with UI changes posted to the JavaFX thread.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.common.FxPlatform
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.unity.AppLaunch
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.location.FxLocationUtils
import com.welvavex.unity.location.HeadingCallback
import com.welvavex.unity.location.Location
import com.welvavex.unity.location.LocationCallback
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.ui.forms.FxFormManager
import com.welvavex.unity.ui.mapmanager.porting.IMapScreen
import com.welvavex.util.arcgis.FxPositionMetaData
import com.esri.core.geometry.SpatialReference
import javafx.application.Platform

/**
 * nonPriorityCount and priorityCount are passed unchanged to every toolbar this screen builds.
 * formManager is shared with the base screen and supplies the feature whose name can become the
 * title.
 */
open class ShowMapScreen(private val title: String = "Map",
                         private val nonPriorityCount: Int = 0,
                         private val priorityCount: Int = 0,
                         isFullscreen: Boolean = true,
                         private val formManager: FxFormManager? = null)
    : BaseMapScreen(isFullscreen, formManager), IMapScreen {

    override fun onCreate() {
        super.onCreate()
        toggleFloatingActionButtonVisibility()
        // Starts with an empty title; the header callback below may replace it later.
        updateNavigationToolbar("")
        registerCallbacks()

        // Toolbar title follows the header state: feature name if available, otherwise the screen title
        headerCollapseCallBack = {
            if (this !is MapCaptureScreen) {
                domainItemDetailsHeader?.headerVBox?.apply {
                    // While the header is shown and no feature is set, the title is cleared rather
                    // than set to the screen title.
                    if (isVisible) {
                        formManager?.featureDetail?.let {
                            updateNavigationToolbar(formManager.featureDetail.displayText)
                        } ?: run {
                            updateNavigationToolbar("")
                        }
                    } else {
                        formManager?.featureDetail?.let {
                            updateNavigationToolbar((formManager.featureDetail as FeatureDetail).displayText)
                        } ?: run {
                            updateNavigationToolbar(title)
                        }
                    }
                } ?: run {
                    formManager?.featureDetail?.let {
                        updateNavigationToolbar(formManager.featureDetail.displayText)
                    } ?: run {
                        // With no header box and an empty screen title, the toolbar is left as it
                        // was.
                        if (title.isNotEmpty()) updateNavigationToolbar(title)
                    }
                }
            }
        }
    }

    override fun onResume() {
        // Returns before the base resume once the screen is destroyed, so no resume work runs on a
        // torn-down screen.
        if (destroyed) return
        super.onResume()
        // The search action is hidden except when adding assets or child work orders; if no node
        // with id search exists, nothing changes.
        defaultPrimaryTopBar.lookup("#search")?.isVisible = mapState.isAddAssets || mapState.isAddChildWorkOrders
    }

    /**
     * Each call rebuilds and presents the whole toolbar. Select layers is always in the overflow
     * menu, and the vehicle crew action is added only when that form is available.
     */
    private fun updateNavigationToolbar(title: String) {
        val overflowActions = mutableListOf<ActionItem>()
        overflowActions.add(selectLayersActionItem)

        if (ConfigData.isVehicleCrewFormAvailable()) {
            overflowActions.add(updateVehicleCrew)
        }
        defaultPrimaryTopBar = NavigationToolbar(title, isMenuButtonVisible = false, isBackButtonVisible = true, overflowActions = overflowActions, nonPriorityCount = nonPriorityCount, priorityCount = priorityCount, actions = listOf(searchActionItem, basemapActionItem, settingsActionItem)).buildNode(BuildContext())
        presentPrimaryTopBar(defaultPrimaryTopBar)
    }

    override fun onDestroy() {
        // Callbacks are removed and the compass target cleared before the base teardown, so new
        // location and heading events are no longer delivered to this screen.
        unregisterCallbacks()
        toggleCompassView(false)
        super.onDestroy()
    }

    fun toggleCompassView(showCompassTarget: Boolean) {
        if (showCompassTarget) {
            mapContainerPage.compassView.isVisible = true
            // The sensor flag is read each time the compass is shown. A missing sensor still shows
            // the compass but also opens an error dialog.
            mapContainerPage.compassView.compassSensorAvailable = AppLaunch.fxLocationManager.compassSensorAvailable
            SharedScreen.mapViewController?.addCompassTarget()

            if (!AppLaunch.fxLocationManager.compassSensorAvailable) {
                mapContainerPage.compassView.showCompassErrorDialog()
            }

        } else {
            mapContainerPage.compassView.isVisible = false
            SharedScreen.mapViewController?.removeCompassTarget()
        }
    }

    private fun registerCallbacks() {
        // getInstance(true) may return null, in which case no location updates are registered.
        FxGlobalLocationListener.getInstance(true)?.registerCallback(locationCallback)
        // Replaces any heading handler set before; runLater moves the compass update onto the
        // JavaFX application thread, where scene nodes are changed.
        AppLaunch.fxLocationManager.onMagneticHeadingChanged = { magneticHeading ->
            Platform.runLater {
                mapContainerPage.compassView.setHeading(magneticHeading, true)
            }
        }
    }

    private fun unregisterCallbacks() {
        FxGlobalLocationListener.getInstance(true)?.unregisterCallback(locationCallback)
        AppLaunch.fxLocationManager.onMagneticHeadingChanged = null
    }

    private val locationCallback = object : LocationCallback<FxPositionMetaData?> {
        override fun onStatusTextChanged(statusText: String?) {}

        override fun onLocationChanged(positionMetaData: FxPositionMetaData?) {
            LogUtils.d("MapViewController.onLocationChanged()")
            if (positionMetaData != null && mapContainerPage.compassView.isVisible) {
                mapContainerPage.compassView.setMetric(State.getInstance().isUseMetric)
                // Location takes latitude then longitude, so y comes before x.
                val currentLocation = Location(positionMetaData.y, positionMetaData.x)
                // Without a controller, map state or highlighted feature, the update ends here.
                val highlightFeature =
                    SharedScreen.mapViewController?.mapManager?.getMapState()?.highlightFeature
                        ?: return
                // Project to WGS84 so the centre is in longitude/latitude
                val geometry = BaseMapUtils.getInstance<Any, Any, Any>().project(
                        highlightFeature.geometry, SpatialReference.create(4326))
                // If projection yields null, the compass keeps its previous distance and bearing.
                geometry?.let {
                    val destinationLocation = Location(geometry.centre.y, geometry.centre.x)
                    (com.welvavex.common.Platform.getInstance() as FxPlatform).foreground {
                        // Distance and bearing run from the device to the feature centre and are
                        // applied on the foreground thread.
                        mapContainerPage.compassView.distance = currentLocation.distanceFromLocation(destinationLocation)
                        mapContainerPage.compassView.setBearing(FxLocationUtils.calculateBearing(currentLocation, destinationLocation), true)
                    }
                }
            } else {
                println("ShowMapScreen: positionMetaData is NULL")
            }
        }
    }

    private val headingCallback = HeadingCallback { orientation ->
        Platform.runLater {
            mapContainerPage.compassView.setHeading(orientation, true)
        }
    }
}
