/*
 * Builds a fixed-size black JavaFX compass overlay that starts hidden and shows a rotating
 * destination marker, a distance readout and a signed degree offset with left or right arrows.
 * Callers push values through the distance and compassSensorAvailable properties and through
 * setBearing and setHeading. Heading and bearing are kept in fields, so each update recomputes the
 * marker angle from both. setBearing defers its refresh to the JavaFX application thread, while
 * setHeading and the property setters change nodes directly and so belong on that thread. The
 * close button asks the shared map manager to hide the view.
 */
package com.welvavex.unity.ui.map

import com.esri.arcgisruntime.UnitSystem
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setBackgroundColor
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.unity.R
import com.welvavex.unity.ui.BaseUiUtils
import com.welvavex.unity.ui.DialogArgs
import com.welvavex.unity.ui.appscreen.SharedScreen
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.transform.Rotate

class CompassView : StackPane() {

    /**
     * These node fields are bound inside the apply blocks in init, so they are ready before any
     * setter or method runs.
     */
    private val backgroundView: ImageView
    private val destinationView: ImageView
    private val compassSensorAvailableLabel: Label
    private val distanceLabel: Label
    private val bearingLabel: Label
    private val bearingLeftImage: ImageView
    private val bearingRightImage: ImageView

    /**
     * Reformats the label on every assignment, so a unit change made with setMetric shows only
     * after the next distance is set.
     */
    var distance: Double = 0.0
        set(value) {
            field = value
            var unit = unitSystem ?: UnitSystem.METRIC
            distanceLabel.text = DistanceFormatter.getDistanceText(distance, unit)
        }

    /**
     * When false, the no-sensor label replaces all compass graphics. Arrow visibility is
     * recomputed from the current bearing label text, so it matches what setHeading last chose: a
     * leading "-" shows the left arrow, and any other text except "0°" shows the right arrow.
     */
    var compassSensorAvailable: Boolean = true
        set(value) {
            field = value
            compassSensorAvailableLabel.isVisible = !value
            bearingLabel.isVisible = value
            backgroundView.isVisible = value
            destinationView.isVisible = value
            bearingLeftImage.isVisible = value && bearingLabel.text.startsWith("-")
            bearingRightImage.isVisible = value && bearingLabel.text != "0°" && !bearingLabel.text.startsWith("-")
        }
    /**
     * Bearing and heading are stored separately because setHeading combines the new heading with
     * the last bearing, and setBearing reuses the last heading.
     */
    private var bearing: Double = 0.0
    private var heading: Double = 0.0
    private var unitSystem: UnitSystem? = UnitSystem.METRIC

    private val contentView: Node = this

    init {
        maxHeight = 135.0
        maxWidth = 165.0
        setBackgroundColor(Colors.black)

        // Central layer that stacks the compass background, the destination marker and the
        // no-sensor message on top of each other.
        val rotation = StackPane(
            ImageView(
                Image(
                    imageUrl(
                        "compass_background"
                    )
                )
            ).apply {
                this@CompassView.backgroundView = this
                fitWidth = 130.0
                fitHeight = 130.0
                StackPane.setAlignment(this, Pos.CENTER)
            }, ImageView(Image(imageUrl("compass_destination"))).apply {
                this@CompassView.destinationView = this
                fitWidth = 130.0
                fitHeight = 130.0
                StackPane.setAlignment(this, Pos.CENTER)
                // Binding managed to visible stops hidden nodes from taking layout space.
                managedProperty().bind(visibleProperty())
            }, Label().apply {
                this@CompassView.compassSensorAvailableLabel = this
                text = getText(R.string.er_no_compass_sensor)
                setTextColor(Colors.white)
                StackPane.setAlignment(this, Pos.CENTER)
                managedProperty().bind(visibleProperty())
                // Hidden at first to match the compassSensorAvailable default of true.
                isVisible = false
            }

        ).apply {
            StackPane.setAlignment(this, Pos.CENTER)
            StackPane.setMargin(this, EdgeInsets.all(8.0))
        }
        // Bottom-left block with a flag icon above the distance label.
        val distance = VBox(
            ImageView(
                Image(
                    imageUrl(
                        "compass_distance_flag"
                    )
                )
            ).apply {
                fitWidth = 17.3
                fitHeight = 26.5
                VBox.setMargin(this, EdgeInsets.only(2.0))
            },
            Label().apply {
                this@CompassView.distanceLabel = this
                setTextColor(Colors.white)
                text = "0m"
            }
        ).apply {
            alignment = Pos.BOTTOM_LEFT
            StackPane.setAlignment(this, Pos.BOTTOM_LEFT)
            StackPane.setMargin(this, EdgeInsets.all(4.0))
        }

        // Bottom-right block with the two arrows stacked in one spot above the bearing label. Both
        // arrows stay hidden until setHeading picks one.
        val heading = VBox(
            StackPane(
                ImageView(
                    Image(
                        imageUrl(
                            "compass_bearing_arrow_left"
                        )
                    )
                ).apply {
                    this@CompassView.bearingLeftImage = this
                    fitWidth = 17.3
                    fitHeight = 13.8
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                },
                ImageView(
                    Image(
                        imageUrl(
                            "compass_bearing_arrow_right"
                        )
                    )
                ).apply {
                    this@CompassView.bearingRightImage = this
                    fitWidth = 17.3
                    fitHeight = 13.8
                    managedProperty().bind(visibleProperty())
                    isVisible = false
                }
            ). apply {
                VBox.setMargin(this, EdgeInsets.only(0.0, 0.0, 2.0, 6.0))
                alignment = Pos.BOTTOM_RIGHT
            },
            Label().apply {
                this@CompassView.bearingLabel = this
                setTextColor(Colors.white)
                text = "0°"
                managedProperty().bind(visibleProperty())
            }
        ).apply {
            alignment = Pos.BOTTOM_RIGHT
            StackPane.setAlignment(this, Pos.BOTTOM_RIGHT)
            StackPane.setMargin(this, EdgeInsets.all(4.0))
        }

        val closeButton = RaisedButton().apply {
            val imageView = ImageView(
                Image(
                    imageUrl(
                        "compass_button_close_normal"
                    )
                )
            ).apply {
                fitWidth = 38.0
                fitHeight = 38.0
            }
            // Swaps to the highlighted image while the button is held.
            onMousePressed = EventHandler<MouseEvent> {
                imageView.image = Image(
                    imageUrl(
                        "compass_button_close_highlighted"
                    )
                )
            }
            onMouseReleased = EventHandler<MouseEvent> {
                // Closes only on a primary-button release with no drag since the press. The
                // normal image is restored in either case.
                if (it.isStillSincePress && it.button == MouseButton.PRIMARY) {
                    imageView.image = Image(imageUrl("compass_button_close_normal"))
                    closeButtonPressed()
                } else {
                    imageView.image = Image(
                        imageUrl(
                            "compass_button_close_normal"
                        )
                    )
                }
            }
            graphic = imageView
            StackPane.setAlignment(this, Pos.TOP_LEFT)
            StackPane.setMargin(this, EdgeInsets.all(0.0))
            padding = EdgeInsets.all(0.0)

        }

        // Later children draw on top, so the close button sits above the compass graphics.
        children.addAll(
            rotation,
            distance,
            heading,
            closeButton

        )
        // The whole compass starts hidden and takes no layout space until it is made visible.
        managedProperty().bind(visibleProperty())
        isVisible = false
        StackPane.setMargin(this, EdgeInsets.all(0.0))
        // Going through the setter replaces the placeholder "0m" with the formatted "0.00 m".
        this.distance = 0.0
        bearing = 0.0
        this.heading = 0.0
        unitSystem = UnitSystem.METRIC
    }

    private fun imageUrl(name: String): String {
        return "Images/Compass.xcassets/".plus(name).plus(".imageset/")
            .plus(name)
            .plus("@3x.png")
    }

    /**
     * The posted lambda reads the heading field when it runs, so it redraws with the latest
     * heading against the new bearing.
     */
    fun setBearing(bearing: Double, hasSelectedPoint: Boolean) {
        this.bearing = bearing
        Platform.runLater { setHeading(heading, hasSelectedPoint) }
    }

    /**
     * The marker is rotated by bearing minus heading. Example: heading 30 and bearing 100 give
     * -70, so the marker turns 70°, the offset is 70 and the right arrow shows "70°". Heading 10
     * and bearing 300 give -290, so the offset 290 wraps to -70 and the left arrow shows "-70°".
     */
    fun setHeading(heading: Double, hasSelectedPoint: Boolean) {
        this.heading = heading
        val destinationDegreesFromVertical = heading - bearing

        destinationView.translateZ = destinationView.boundsInLocal.width / 2.0;
        destinationView.rotationAxis = Rotate.Z_AXIS
        destinationView.rotate = -destinationDegreesFromVertical
        // Without a selected point the offset is forced to 0, which hides both arrows and shows
        // "0°". toInt runs before the negation and truncates toward zero, so -70.6 becomes 70.
        var degreesFromBearing = if (hasSelectedPoint) -destinationDegreesFromVertical.toInt() else 0
        // Wrap into the range -180..179
        degreesFromBearing = if (degreesFromBearing > 179) degreesFromBearing - 360 else degreesFromBearing
        // Each check shifts by at most one 360 step, so only raw values from -540 to 539 end up
        // inside the range.
        degreesFromBearing = if (degreesFromBearing < -180) degreesFromBearing + 360 else degreesFromBearing
        if (degreesFromBearing < 0) {
            bearingLeftImage.isVisible = true
            bearingRightImage.isVisible = false
        } else if (degreesFromBearing == 0) {
            bearingLeftImage.isVisible = false
            bearingRightImage.isVisible = false
        } else {
            bearingLeftImage.isVisible = false
            bearingRightImage.isVisible = true
        }
        val degrees = if (degreesFromBearing != 0) degreesFromBearing.toString() + "°" else "0°"
        bearingLabel.text = degrees;
    }

    /**
     * Only the unit field changes here; the distance label is not refreshed.
     */
    fun setMetric(metric: Boolean) {
        unitSystem = if (metric) {
            UnitSystem.METRIC
        } else {
            UnitSystem.IMPERIAL
        }
    }

    /**
     * Posted to the JavaFX application thread, then shown as an error dialog built from the
     * no-compass title and message strings.
     */
    fun showCompassErrorDialog() {
        Platform.runLater {
            val title = getText(R.string.er_no_compass_title)
            val message = getText(R.string.er_no_compass)
            BaseUiUtils.getInstance().show(DialogArgs<Any>(title, message).setError(true))
        }
    }

    /**
     * Does nothing beyond logging if there is no map view controller or map manager.
     */
    private fun closeButtonPressed() {
        LogUtils.i("CompassView.closeButtonPressed")
        val mapManager = SharedScreen.mapViewController?.mapManager
        mapManager?.hideCompass()
    }
}
