package com.welvavex.unity.ui.utils

import javafx.geometry.Point2D
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.Pane
import javafx.scene.transform.Scale
import javafx.scene.transform.Translate

/**
 * Shows an image that zooms around the pointer with the mouse wheel or a zoom gesture and moves
 * when dragged.
 */
class ImageViewer(image: Image) : Pane() {
    private val translate = Translate()
    private val scale = Scale(1.0, 1.0)
    private var dragAnchor = Point2D.ZERO

    init {
        children.add(ImageView(image).apply { transforms.addAll(translate, scale) })
        setOnScroll { e ->
            if (e.deltaY != 0.0) zoom(if (e.deltaY > 0) ZOOM_STEP else 1 / ZOOM_STEP, Point2D(e.x, e.y))
        }
        setOnZoom { e -> zoom(e.zoomFactor, Point2D(e.x, e.y)) }
        setOnMousePressed { e -> dragAnchor = Point2D(e.x - translate.x, e.y - translate.y) }
        setOnMouseDragged { e ->
            translate.x = e.x - dragAnchor.x
            translate.y = e.y - dragAnchor.y
        }
    }

    /**
     * Multiplies the zoom by factor, keeping the image point under pivot (in this viewer's
     * coordinates) in place.
     */
    fun zoom(factor: Double, pivot: Point2D) {
        val imageX = (pivot.x - translate.x) / scale.x
        val imageY = (pivot.y - translate.y) / scale.y
        scale.x = scale.x * factor
        scale.y = scale.y * factor
        translate.x = pivot.x - imageX * scale.x
        translate.y = pivot.y - imageY * scale.y
    }

    companion object {
        private const val ZOOM_STEP = 1.1
    }
}
