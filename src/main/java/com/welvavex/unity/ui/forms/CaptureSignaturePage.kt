/*
 * Builds a signature pad: a transparent ink canvas stacked over a grey baseline canvas and a
 * prompt label, with Cancel, Clear and Save buttons below. Pressing, dragging and releasing the
 * mouse on the ink canvas draws black strokes, and the first press hides the prompt. Save turns
 * the ink canvas into a white-backed image at double resolution, passes it to the save callback
 * and then calls the hide callback. Cancel only calls the hide callback.
 */
package com.welvavex.unity.ui.forms

import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.control.Label
import javafx.scene.image.WritableImage
import javafx.scene.input.MouseEvent
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.transform.Transform

class CaptureSignaturePage(private val onSignatureSaveButtonPressed: (image: WritableImage) -> Unit, private val hideAction: () -> Unit) {

    companion object {
        const val CANVAS_WIDTH = 500.0
        const val CANVAS_HEIGHT = 350.0
    }

    lateinit var root: Node
    lateinit var promptLabel: Label
    lateinit var canvas: Canvas

    init {
        root = BorderPane().apply borderPane@{
            prefWidth = CANVAS_WIDTH
            // The extra 50 leaves room for the button row below the canvases, giving a height of
            // 400.
            prefHeight = CANVAS_HEIGHT + 50

            StackPane().apply {
                this.alignment = Pos.CENTER_LEFT
                promptLabel = Label().apply {
                    text = getText(R.string.signature_please_sign_here)
                    // Binding managed to visible takes the label out of layout while it is hidden,
                    // so it uses no space.
                    managedProperty().bind(visibleProperty())
                    translateX = 30.0
                    translateY = 65.0
                    setTextColor(Colors.grey[400])
                    style = "-fx-font-size: 16px;"
                }

                // baseline the user signs on
                val guide = Canvas(CANVAS_WIDTH, CANVAS_HEIGHT)
                guide.graphicsContext2D.stroke = Color.LIGHTGRAY
                guide.graphicsContext2D.lineWidth = 1.0
                guide.graphicsContext2D.beginPath()
                // The line runs at y = 250 from x = 20 to x = 480. It is on its own canvas, so
                // Clear, which wipes only the ink canvas, leaves it in place.
                guide.graphicsContext2D.moveTo(20.0, CANVAS_HEIGHT - 100)
                guide.graphicsContext2D.stroke()
                guide.graphicsContext2D.lineTo(CANVAS_WIDTH - 20, CANVAS_HEIGHT - 100)
                guide.graphicsContext2D.stroke()
                guide.graphicsContext2D.closePath()

                // The ink canvas is added last, so it sits on top and gets the mouse events, while
                // its transparent background lets the baseline and prompt show through.
                canvas = Canvas(CANVAS_WIDTH, CANVAS_HEIGHT)
                canvas.graphicsContext2D.stroke = Color.BLACK
                canvas.graphicsContext2D.lineWidth = 3.0

                // A press starts a fresh path at the pointer and hides the prompt until Clear
                // shows it again.
                canvas.addEventHandler(MouseEvent.MOUSE_PRESSED) {
                    canvas.graphicsContext2D.beginPath()
                    canvas.graphicsContext2D.moveTo(it.x, it.y)
                    canvas.graphicsContext2D.stroke()
                    promptLabel.isVisible = false
                }

                // Each drag strokes only the segment from the last point to the pointer, then
                // opens a new path at the pointer. Earlier segments are not stroked again, and the
                // line grows one short piece at a time.
                canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED) {
                    canvas.graphicsContext2D.lineTo(it.x, it.y)
                    canvas.graphicsContext2D.stroke()
                    canvas.graphicsContext2D.closePath()
                    canvas.graphicsContext2D.beginPath()
                    canvas.graphicsContext2D.moveTo(it.x, it.y)
                }

                // Release draws the last segment to the point where the button was let go and
                // closes the path; the next press begins a new one.
                canvas.addEventHandler(MouseEvent.MOUSE_RELEASED) {
                    canvas.graphicsContext2D.lineTo(it.x, it.y)
                    canvas.graphicsContext2D.stroke()
                    canvas.graphicsContext2D.closePath()
                }

                children.addAll(promptLabel, guide, canvas)
                this@borderPane.center = this
            }

            HBox().apply {
                this.alignment = Alignment.center

                RaisedButton().apply {
                    setTextId(R.string.cancel)
                    prefWidth = 150.0
                    padding = EdgeInsets.all(8.0)
                    setOnAction {
                        hideAction()
                    }
                    HBox.setMargin(this, EdgeInsets.all(8.0))
                }.also {
                    children.add(it)
                }

                RaisedButton().apply {
                    setTextId(R.string.clear)
                    prefWidth = 150.0
                    padding = EdgeInsets.all(8.0)
                    setOnAction {
                        // Clear wipes the whole 500 by 350 ink canvas and shows the prompt again;
                        // the baseline canvas is not touched.
                        canvas.graphicsContext2D.clearRect(0.0, 0.0, CANVAS_WIDTH, CANVAS_HEIGHT)
                        promptLabel.isVisible = true
                    }
                    HBox.setMargin(this, EdgeInsets.all(8.0))
                }.also {
                    children.add(it)
                }

                RaisedButton().apply {
                    setTextId(R.string.save)
                    prefWidth = 150.0
                    padding = EdgeInsets.all(8.0)
                    setOnAction {
                        // A blank pad still saves: the callback then gets an all-white 1000 by 700
                        // image.
                        canvasSnapshot(canvas, 2.0).let {
                            onSignatureSaveButtonPressed(it)
                        }
                        hideAction()
                    }
                    HBox.setMargin(this, EdgeInsets.all(8.0))
                }.also {
                    children.add(it)
                }

                this@borderPane.bottom = this
            }
        }
    }

    /**
     * Renders a canvas into a new image scaled by pixelScale. With the 500 by 350 canvas and a
     * scale of 2.0, the image is 1000 by 700; Math.rint rounds any fractional size to the nearest
     * integer.
     */
    private fun canvasSnapshot(canvas: Canvas, pixelScale: Double): WritableImage {

        // we create the writable image sized to the scaled canvas
        val width: Int = Math.rint(pixelScale * canvas.width).toInt()
        val height: Int = Math.rint(pixelScale * canvas.height).toInt()
        val wImage: WritableImage = WritableImage(width, height)

        val spa = SnapshotParameters().apply {
            // Transparent parts of the canvas come out white in the image. The scale transform
            // makes the drawing fill the enlarged image rather than only its top-left quarter.
            fill = Color.WHITE
            isDepthBuffer = true
            transform = Transform.scale(pixelScale, pixelScale)
        }
        return canvas.snapshot(spa, wImage)
    }
}
