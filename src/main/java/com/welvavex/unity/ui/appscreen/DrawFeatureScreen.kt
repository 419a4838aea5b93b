/*
 * Lets the user draw a point, polyline or polygon on the shared map view and hands the captured
 * geometry and position metadata to the caller. onCreate creates a MapDrawingViewController over
 * the shared map view, loads it in the background and then sets its mode, existing geometry and
 * attribute definition on the FX thread; the toolbar's GPS, undo, confirm and back actions all
 * forward to that controller. The shared map view is added to this screen's stack on resume and
 * removed on pause, so other screens can host it.
 */
package com.welvavex.unity.ui.appscreen

import com.esri.core.geometry.Geometry
import com.welvavex.common.Platform
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.experimental.framework.widgets.ActionItem
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.NavigationToolbar
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.ui.bars.StatusBar
import com.welvavex.unity.ui.mapmanager.porting.MapDrawingViewController
import javafx.scene.Node
import javafx.scene.image.Image
import javafx.scene.layout.BorderPane
import javafx.scene.layout.StackPane

/**
 * Screen to allow the user to draw features onto the map (i.e. polygons, polylines or points)
 */
public class DrawFeatureScreen(
    val mapGeometry: MapGeometry?,
    val geometryType: Geometry.Type?,
    val attributeDefinition: AttributeDefinition?,
    val onGeometryCapture: (MapGeometry, List<BasePositionMetaData>) -> Unit) : Screen() {
    /**
     * Created in _buildNode, which must run before onResume adds the map view at index 0, beneath
     * any overlays.
     */
    private lateinit var mapStackView: StackPane
    /**
     * Assigned at the end of onCreate, before its background loading finishes; toolbar actions and
     * onDestroy use it.
     */
    private lateinit var viewController: MapDrawingViewController
    private var statusBar: StatusBar? = null

    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x") =
        "Images/${xcassetName}.xcassets/${this}.imageset/$this$nameSuffix.png"
    /**
     * Built before the controller exists; each lambda reads viewController only when tapped and
     * passes a null argument.
     */
    private val actions: List<ActionItem> = listOf(
        ActionItem(
            null,
            "GPS",
           Image("form_position_capture_gps_point_white".imageUrl("Form", "")),
            false,
            action = { viewController.onGpsClicked(null) },
                ),
        ActionItem(
            null,
            "Undo",
            Image("menu_undo_normal".imageUrl("Menu")),
            false,
            action = { viewController.onUndoClicked(null) }
        ),
        ActionItem(
            null,
            "Confirm",
            Image("tick".imageUrl("General")),
            false,
            action = { viewController.onConfirmClicked(null) },
        )
    )

    override fun onCreate() {
        val controller = MapDrawingViewController(SharedScreen.mapView)
        // viewDidLoad runs off the FX thread; the appear and setup calls follow on the FX thread
        // only after it returns.
        Platform.getInstance().background {
            controller.viewDidLoad()

            Platform.getInstance().foreground {
                controller.viewWillAppear(true)
                controller.viewDidAppear(true)

                //If no geometry type was set, use points.
                controller.setDrawingMode(geometryType ?: Geometry.Type.Point)
                controller.setSelectedGeometry(mapGeometry)
                controller.setAttributeDefinition(attributeDefinition)
                // The delegate always reports true after passing the result to onGeometryCapture.
                controller.setDelegate { mapGeometry, featuresMetaData ->
                    onGeometryCapture(mapGeometry, featuresMetaData)
                    true
                }

                // Redraw the drawing layer if positions have already been captured
                if (FxGlobalLocationListener.getInstance(false).getCapturedPoints()
                        .isNotEmpty()
                ) {
                    controller.redrawDrawingLayer()
                }
            }
        }
        viewController = controller
        SharedScreen.mapView.requestFocus()
    }

    override fun onResume() {
        if (destroyed) return

        super.onResume()

        // Show the map view
        mapStackView.children.add(0, SharedScreen.mapView)
        SharedScreen.mapView.requestFocus()
    }

    override fun onPause() {
        // We need to remove the map view, as it will be used for other screens as well.
        mapStackView.children.remove(SharedScreen.mapView)
    }

    override fun onDestroy() {
        statusBar?.onDestroy()
        // The controller gets the disappear calls here, not in onPause.
        viewController.viewWillDisappear(true)
        viewController.viewDidDisappear(true)
        super.onDestroy()
    }


    override fun _buildNode(context: BuildContext): Node {
        val borderPane = BorderPane()
        val title = "Draw Feature"
        val navigationToolbar = NavigationToolbar(
            title = title,
            isBackButtonVisible = true,
            onBack = {viewController.onBackClicked(null)},
            actions = actions,
        )
        borderPane.top = navigationToolbar.buildNode(context)

        mapStackView = StackPane().apply {
            alignment = Alignment.topRight
        }
        borderPane.center = mapStackView


        borderPane.bottom = StatusBar().also {
            statusBar = it
            it.onCreate()
        }.root

        return borderPane
    }

}
