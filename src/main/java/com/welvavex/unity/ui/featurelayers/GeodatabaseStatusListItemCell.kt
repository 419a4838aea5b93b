/*
 * Renders each GeodatabaseStatusItemModel as a row with the service URL on the left, a status icon
 * on the right and a divider below. updateItem builds a fresh layout on every call, so nothing
 * from a row shown earlier carries over when the list view reuses the cell.
 */
package com.welvavex.unity.ui.featurelayers

import com.jfoenix.controls.JFXListCell
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.util.arcgis.GeodatabaseGenerationStatus
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane

/**
 * List view cell that will display the pertinent information for a status item
 */
internal class GeodatabaseStatusListItemCell : JFXListCell<GeodatabaseStatusItemModel>() {

    override fun updateItem(geodatabaseStatusItemModel: GeodatabaseStatusItemModel?, empty: Boolean) {
        super.updateItem(geodatabaseStatusItemModel, empty)
        // Empty cells drop their graphic so a reused cell stops showing its previous row, and
        // return before text and style are set.
        if (empty) {
            graphic = null
            return
        }

        // The row is drawn entirely through graphic, so the plain text is blanked.
        text = ""
        style = "-fx-padding: 0px;"

        val borderPane = BorderPane()

        val descriptionLabel = Label()
        BorderPane.setAlignment(descriptionLabel, Pos.CENTER_LEFT)
        descriptionLabel.text = geodatabaseStatusItemModel?.serviceUrl ?: ""
        descriptionLabel.textColor = Colors.welvavexGray
        descriptionLabel.maxWidth = 500.0
        descriptionLabel.isWrapText = true
        descriptionLabel.padding = EdgeInsets.symmetric(8.0, 5.0)
        descriptionLabel.style = "-fx-font-size: 17.0px;"

        borderPane.center = descriptionLabel

        val imageView = ImageView()

        BorderPane.setAlignment(imageView, Pos.CENTER)

        // The status can only be null here when the model itself is null. In that case the fresh
        // image view is left without an image, so no icon appears.
        when (geodatabaseStatusItemModel?.geoDatabaseStatus) {
            GeodatabaseGenerationStatus.Generated -> imageView.image = Image("cache_generation_complete".imageUrl())
            GeodatabaseGenerationStatus.InProgress -> imageView.image = Image("cache_generation_in_progress".imageUrl())
            GeodatabaseGenerationStatus.NotConfigured -> imageView.image = Image("cache_generation_not_configured".imageUrl())
            GeodatabaseGenerationStatus.Failed -> imageView.image = Image("cache_generation_failed".imageUrl())
            null -> {}
        }

        // Together with isPreserveRatio, the icon is scaled to fit inside a 22 by 22 box without
        // distortion.
        imageView.fitHeight = 22.0
        imageView.fitWidth = 22.0

        imageView.isPreserveRatio = true

        borderPane.right = imageView

        borderPane.bottom = divider()

        graphic = borderPane
    }
}
