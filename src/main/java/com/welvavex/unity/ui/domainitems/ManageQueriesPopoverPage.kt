/*
 * Builds the content of a popup that lists queries, one clickable row per view model with a
 * download-status icon and a label, followed by a divider and a button for managing queries. The
 * init block assembles everything into a ScrollPane exposed as root, and getQueryLabelText may
 * also ask DomainItemListManager for the selected query id. Row clicks and the button report to
 * the caller through the two callbacks, then hide the popup if one was given. Icon paths come from
 * downloadStatus together with the imageUrl extension.
 */
package com.welvavex.unity.ui.domainitems

import com.jfoenix.controls.JFXPopup
import com.jfoenix.effects.JFXDepthManager
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.getText
import com.welvavex.experimental.framework.widgets.backgroundColor
import com.welvavex.experimental.framework.widgets.textColor
import com.welvavex.unity.R
import com.welvavex.unity.ui.DomainItemListManager
import javafx.geometry.Orientation
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.Separator
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Region
import javafx.scene.layout.VBox

/**
 * popup is optional: when it is null, clicks still invoke the callbacks but nothing is hidden.
 */
class ManageQueriesPopoverPage(
    private val queryOptions: List<ManageQueriesPopOverViewModel>,
    private val popup: JFXPopup? = null,
    private val onQuerySelected: (ManageQueriesPopOverViewModel) -> Unit,
    private val onManageQueriesClicked: (List<ManageQueriesPopOverViewModel>) -> Unit
) {
    /**
     * Assigned once in init to the ScrollPane that holds every row and the button.
     */
    val root: Region

    // Falls back to the query currently selected in DomainItemListManager when no item is given.
    private fun getQueryLabelText(selectedQueryItem: ManageQueriesPopOverViewModel?): String {
        // The fallback converts the manager's selected id with toInt before comparing, so it
        // matches no option when that id is null.
        val _selectedQueryItem = selectedQueryItem ?: run {
            queryOptions.firstOrNull {
                val selectedQueryId = DomainItemListManager.getSelectedQueryId()
                it.queryId == selectedQueryId?.toInt()
            }
        }
        return _selectedQueryItem?.let {
            // For a view model with count 5 and title "Open Work": Downloaded with queryId 3 gives
            // "(5) Open Work", Downloaded with queryId -1 gives "Open Work", and any other status
            // gives "(--) Open Work".
            return when (it.downloadStatus) {
                CityworksQueriesDownloadStatus.Downloaded -> {
                    // This tests the parameter rather than the resolved item, so an item found
                    // through the fallback always gets the count prefix.
                    if (selectedQueryItem?.queryId == -1) {
                        it.title
                    } else {
                        "(${it.count}) ${it.title}"
                    }
                }
                else -> {
                    "(--) ${it.title}"
                }
            }
        } ?: kotlin.run {
            ""
        }
    }

    init {
        root = ScrollPane().apply {
            // Beyond 600 pixels of content the list scrolls, and the vertical bar shows only then.
            this@apply.maxHeight = 600.0
            this@apply.isFitToWidth = true
            this@apply.vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            val content = VBox().apply {
                backgroundColor = Colors.white
                // Inside this block, this@apply names the VBox, the innermost apply, so the depth
                // effect goes on the content rather than the ScrollPane.
                JFXDepthManager.setDepth(this@apply, 1)
                queryOptions.forEach { queryItem ->
                    val isSelected = queryItem.isSelected
                    children += HBox().apply {
                        prefWidth = 270.0
                        padding = EdgeInsets.symmetric(12.0, 24.0)
                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE
                        backgroundColor = Colors.transparent
                        // This assignment overrides the alignment set two lines above.
                        alignment = Pos.CENTER
                        setOnMouseClicked {
                            // Clicking the already selected row skips the callback but still
                            // closes the popup.
                            if (!isSelected) {
                                onQuerySelected(queryItem)
                            }
                            popup?.apply {
                                hide()
                            }
                        }
                        children += ImageView(downloadStatus(queryItem.downloadStatus)).apply {
                            fitWidth = 20.0
                            fitHeight = 20.0
                            HBox.setMargin(this@apply, EdgeInsets.symmetric(3.0, 10.0))
                            this@apply.isPreserveRatio = true
                        }
                        children += Label().apply {
                            prefWidth = 240.0
                            this@apply.padding = EdgeInsets.symmetric(3.0, 10.0)
                            this@apply.text = getQueryLabelText(queryItem)
                            this@apply.isWrapText = true
                            textColor = Colors.welvavexGray
                            style = "-fx-font-weight: 600; -fx-font-size: 16px;"
                        }

                    }
                }
                // The divider and button come after the loop, so they stay below every query row.
                children += divider()
                children += RaisedButton().apply {
                    prefWidth = 270.0
                    text = getText(R.string.title_manage_queries)
                    textColor = Colors.welvavexModusBlue
                    style = "-fx-font-weight: 600; -fx-font-size: 16px;"
                    this@apply.padding = EdgeInsets.symmetric(10.0, 10.0)
                    this@apply.alignment = Alignment.centerLeft
                    this@apply.maxWidth = Double.MAX_VALUE
                    setOnAction {
                        // The whole option list is passed, not only the selected entry.
                        onManageQueriesClicked(queryOptions)
                        popup?.apply {
                            hide()
                        }
                    }
                }
            }
            this@apply.content = content
        }
    }

    private fun downloadStatus(downloadStatus: CityworksQueriesDownloadStatus): Image {
        var xCassetImage = ""

        // Only these three statuses choose an asset name.
        when (downloadStatus) {
            CityworksQueriesDownloadStatus.Download -> {
                xCassetImage = "queries_download"
            }
            CityworksQueriesDownloadStatus.Downloading -> {
                xCassetImage = "queries_downloading"
            }
            CityworksQueriesDownloadStatus.Downloaded -> {
                xCassetImage = "queries_download_complete"
            }
            else -> {}
        }

        return Image(xCassetImage.imageUrl("General"))
    }

    private fun divider(): Separator {
        return Separator(Orientation.HORIZONTAL).apply {
            // Equal min and max heights pin the separator to a hairline, so its neutralGray
            // background is what shows.
            maxHeight = 0.001
            minHeight = 0.001
            backgroundColor = Colors.neutralGray
        }
    }

    /**
     * Declared inside the class, this extension is callable only where a ManageQueriesPopoverPage
     * is in scope.
     */
    fun String.imageUrl(xcassetName: String, nameSuffix: String = "@3x"): String {
        return "Images/$xcassetName.xcassets/$this.imageset/$this$nameSuffix.png"
    }
}
