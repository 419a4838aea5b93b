/*
 * Builds the map page's overlay, which is a stack of a top-right toolbar with polygon, rectangle
 * and auto-pan buttons over a compass in the bottom left, and it attaches the shared map view
 * beneath them while the page is active. _buildNode creates every control and stores it in the
 * lateinit fields. So it must run before any show, hide or set method, or those calls throw.
 * Toolbar clicks go to SharedScreen.mapViewController, which can call back through
 * setSelectionType and setAutoPanButton to swap button graphics between normal and selected
 * images.
 */
package com.welvavex.unity.ui.appscreen

import com.esri.core.geometry.Geometry
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.unity.ui.map.CompassView
import com.welvavex.unity.ui.mapmanager.porting.IMapPage
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.FlowPane
import javafx.scene.layout.StackPane

class MapContainerPage: Screen(), IMapPage {

    /**
     * Set to the same StackPane as stackPane when the node is built; it stays null until then.
     */
    var root: Parent? = null
    private lateinit var stackPane: StackPane
    lateinit var compassView: CompassView
    private lateinit var polygonButton: Button
    private lateinit var rectangleButton: Button
    private lateinit var autoPanButton: Button

    private fun imageUrl(name: String) = "Images/Map.xcassets/$name.imageset/$name@2x.png"

    /**
     * Holds a ready-made pair of image views per button, so switching state only reassigns
     * Button.graphic and never reloads an image.
     */
    private class ToggleImage(val normalImageView: ImageView, val selectedImageView: ImageView)

    private val polygonImage = ToggleImage(
            ImageView(Image(imageUrl("map_polygon_normal"))).apply {
                fitWidth = 48.0
                fitHeight = 48.0
            },
            ImageView(Image(imageUrl("map_polygon_selected"))).apply {
                fitWidth = 48.0
                fitHeight = 48.0
            }
    )
    private val rectangleImage = ToggleImage(
            ImageView(Image(imageUrl("map_rectangle_normal"))).apply {
                fitWidth = 48.0
                fitHeight = 48.0
            },
            ImageView(Image(imageUrl("map_rectangle_selected"))).apply {
                fitWidth = 48.0
                fitHeight = 48.0
            }
    )
    private val autoPanImage = ToggleImage(
            ImageView(Image(imageUrl("map_center_on_me_normal"))).apply {
                fitWidth = 48.0
                fitHeight = 48.0
            },
            ImageView(Image(imageUrl("map_center_on_me_selected"))).apply {
                fitWidth = 48.0
                fitHeight = 48.0
            }
    )

    /**
     * Only Polygon and Envelope highlight a button. Null and every other geometry type fall to the
     * else branch, which resets both buttons to normal. The auto-pan graphic is never touched
     * here.
     */
    override fun setSelectionType(selectionType: Geometry.Type?) {
        when(selectionType) {
            Geometry.Type.Polygon -> {
                polygonButton.graphic = polygonImage.selectedImageView
                rectangleButton.graphic = rectangleImage.normalImageView
            }
            Geometry.Type.Envelope -> {
                polygonButton.graphic = polygonImage.normalImageView
                rectangleButton.graphic = rectangleImage.selectedImageView
            }
            else -> {
                polygonButton.graphic = polygonImage.normalImageView
                rectangleButton.graphic = rectangleImage.normalImageView
            }
        }
    }

    override fun showPolygonTools() {
        polygonButton.isVisible = true
    }

    override fun hidePolygonTools() {
        polygonButton.isVisible = false
    }

    fun showIdentifyFeatureTool() {
        rectangleButton.isVisible = true
    }

    fun hideIdentifyFeatureTool() {
        rectangleButton.isVisible = false
    }

    fun showCompassView() {
        compassView.isVisible = true
    }

    fun hideCompassView() {
        compassView.isVisible = false
    }

    override fun setAutoPanButton(selected: Boolean) {
        if (selected) {
            autoPanButton.graphic = autoPanImage.selectedImageView
        } else {
            autoPanButton.graphic = autoPanImage.normalImageView
        }
    }

    /**
     * A destroyed page returns early, so it skips super.onResume and does not attach the map.
     */
    override fun onResume() {
        if (destroyed)
            return
        super.onResume()
        // Index 0 puts the map first in the stack's children, so it draws beneath the toolbar and
        // compass added in _buildNode.
        stackPane.children.add(0, SharedScreen.mapView)
    }

    override fun onPause() {
        // Detaches the shared map view so the next page that resumes can insert it into its own
        // layout.
        stackPane.children.remove(SharedScreen.mapView)
    }

    override fun _buildNode(context: BuildContext): Node {
        return StackPane().apply {
            root = this
            stackPane = this
            alignment = Alignment.topRight
            children.add(FlowPane().apply {
                maxHeight = 48.0
                // Three buttons of about 56 px each (a 48 px image plus 4 px padding on each side)
                // total 168 px. That is under 200, so they fit in one row.
                maxWidth = 200.0
                alignment = Alignment.topRight
                // The whole toolbar stays disabled while no geodatabase layers are added, and it
                // re-enables through the binding when that flag turns true.
                disableProperty().bind(BaseMapScreen.isGeoDatabaseLayersAdded.not())
                children.addAll(
                        Button().apply {
                            polygonButton = this
                            setBackgroundColor( Colors.transparent)
                            graphic = polygonImage.normalImageView
                            padding = EdgeInsets.all(4.0)
                            setOnAction {
                                SharedScreen.mapViewController?.onPolygon(this)
                            }
                        },
                        Button().apply {
                            rectangleButton = this
                            setBackgroundColor(Colors.transparent)
                            // Binding managed to visible makes a hidden rectangle button give up
                            // its space in the FlowPane. The polygon button has no such binding,
                            // so it keeps its slot when hidden.
                            managedProperty()?.bind(visibleProperty())
                            graphic = rectangleImage.normalImageView
                            padding = EdgeInsets.all(4.0)
                            setOnAction {
                                // Both graphics switch to the envelope state here, before the
                                // controller is called, whereas the polygon button leaves its
                                // graphic for the controller to set.
                                polygonButton.graphic = polygonImage.normalImageView
                                rectangleButton.graphic = rectangleImage.selectedImageView
                                SharedScreen.mapViewController?.onEnvelope(this)
                            }
                        },
                        Button().apply {
                            autoPanButton = this
                            graphic = autoPanImage.normalImageView
                            setBackgroundColor(Colors.transparent)
                            padding = EdgeInsets.all(4.0)
                            setOnAction {
                                SharedScreen.mapViewController?.toggleAutoPan()
                            }
                        }
                )
            }.also {
                StackPane.setMargin(it, EdgeInsets.all(24.0))
                StackPane.setAlignment(it, Pos.TOP_RIGHT)
            })
            // The compass is stored for showCompassView and hideCompassView and sits in the
            // bottom-left corner with the same 24 px margin as the toolbar.
            children.add(CompassView().apply {
                compassView = this
            }.also {
                StackPane.setMargin(it, EdgeInsets.all(24.0))
                StackPane.setAlignment(it, Pos.BOTTOM_LEFT)
            })
        }
    }
}
