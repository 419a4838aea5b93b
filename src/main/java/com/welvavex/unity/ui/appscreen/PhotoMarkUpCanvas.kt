/*
 * A resizable JavaFX canvas shows an image scaled to its size and lets the user draw freehand
 * strokes over it with the mouse. Each drawing call goes to both the visible context and an
 * off-screen twin canvas, which keeps the twin in step and makes it the source of undo snapshots.
 * A snapshot is pushed at each mouse press, and undo draws the latest one back onto both canvases.
 * Saving writes the visible canvas as a PNG and then posts a sticky EventBus event naming the
 * file.
 */
package com.welvavex.unity.ui.appscreen

import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.util.MediaUtils
import java.io.File
import java.io.IOException
import java.util.Stack
import javafx.embed.swing.SwingFXUtils
import javafx.scene.SnapshotParameters
import javafx.scene.canvas.Canvas
import javafx.scene.canvas.GraphicsContext
import javafx.scene.image.Image
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.shape.Shape
import javax.imageio.ImageIO
import org.greenrobot.eventbus.EventBus

class PhotoMarkUpCanvas(width: Double, height: Double, image: Image?, private val featureDetail: FeatureDetail?, private var selectedAttachmentFile: File?, val attributeId: Long? = null) : Canvas(width, height) {
    private val undoStack: Stack<Image> = Stack()
    // Off-screen copy of the drawing, used for undo snapshots
    private val canvas = Canvas(width, height)
    private val gc: GraphicsContext = graphicsContext2D
    private val strokeLineWidth = 6.0
    var undoHistory: Stack<Shape> = Stack<Shape>()
    private val maskGc: GraphicsContext = canvas.graphicsContext2D

    override fun isResizable(): Boolean {
        return true
    }

    init {
        gc.drawImage(image, 0.0, 0.0, width, height)
        gc.lineWidth = strokeLineWidth
        maskGc.drawImage(image,0.0,0.0, width, height)
        maskGc.lineWidth = strokeLineWidth
        setEventHandlers()
    }


    private fun setEventHandlers() {
        setOnMousePressed { e: MouseEvent ->
            undoStack.push(getSnapshot())
            gc.beginPath()
            gc.lineTo(e.x, e.y)
            maskGc.beginPath()
            maskGc.lineTo(e.x, e.y)
        }
        setOnMouseDragged { e: MouseEvent ->
            gc.lineTo(e.x, e.y)
            gc.stroke()
            maskGc.lineTo(e.x,e.y)
            maskGc.stroke()
        }
        setOnMouseReleased { e: MouseEvent ->
            gc.lineTo(e.x, e.y)
            gc.stroke()
            gc.closePath()
            maskGc.lineTo(e.x,e.y)
            maskGc.stroke()
            maskGc.closePath()
        }
    }

    private fun getSnapshot(): Image {
        return canvas.snapshot(null, null)
    }

    fun undo() {
        if (!undoStack.isEmpty()) {
            val undoImage: Image = undoStack.pop()
            gc.drawImage(undoImage,0.0,0.0, width, height)
            maskGc.drawImage(undoImage,0.0,0.0, width, height)
        }
    }

    fun saveCanvas() {
        val img = this.snapshot(SnapshotParameters(), null)
        // A given attachment file is overwritten; otherwise a new file name is requested from
        // MediaUtils with the attribute id.
        val markUpImageFile = selectedAttachmentFile ?: MediaUtils.newAttachmentFilename("photo", "png",attributeId)
        try{
            if (markUpImageFile != null) {
                ImageIO.write(SwingFXUtils.fromFXImage(img,null),"png", markUpImageFile)
            }
        }catch (e: IOException){
            e.printStackTrace()
            // A failed write ends here, so no saved event is posted.
            return
        }
        val bus = EventBus.getDefault()
        // The last argument tells listeners whether an existing attachment file was written over.
        bus.postSticky(PhotoMarkupScreen.MarkupSavedEvent(featureDetail, markUpImageFile!!, selectedAttachmentFile != null))
    }

    fun setColor(color: Color?) {
        gc.setStroke(color)
        maskGc.setStroke(color)
    }
}
