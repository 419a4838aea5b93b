/*
 * Builds the JavaFX form cell that shows a position-metadata field, either read-only or editable.
 * Both view entry points call makeCell. It lays out a BorderPane with three regions: an optional
 * top holding a title and three fixed-size buttons, a center listing label/value rows from the
 * parsed position metadata, and a bottom holding a Detail button plus an error label when one is
 * due. The buttons never change the field themselves. Capture and clear post events on the default
 * EventBus. Digitizing seeds the global location listener with the existing points, then pushes a
 * draw screen whose callback posts a sticky CreateGeometryEvent.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.material.Colors
import com.welvavex.experimental.framework.material.Theme
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.BuildContext
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.setTextColor
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.DomainItemDetail
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.forms.utils.createCopyableLabel
import com.welvavex.unity.location.FxGlobalLocationListener
import com.welvavex.unity.map.BaseMapUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.DrawFeatureScreen
import com.welvavex.unity.ui.receiver.PositionMetadataDialog
import com.welvavex.util.arcgis.FxPositionMetaData
import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import org.greenrobot.eventbus.EventBus

/**
 * View responsible for showing [TypePositionMetaData]
 */
class FxTypeViewPositionMetaData : FxTypeViewGeometry<TypePositionMetaData>(TypePositionMetaData()) {

    /**
     * Passes a null geometry type, readOnly true and editable false, so this cell never shows
     * error styling or the action buttons.
     */
    override fun createReadonlyView(customFieldData: CustomFieldData?, featureDetail: FeatureDetail?): Node {
        return makeCell(customFieldData, null, true, featureDetail, false)
    }

    /**
     * The create flag is not passed on, so new and existing features get the same cell.
     */
    override fun createEditableView(
        customFieldData: CustomFieldData?,
        geometryType: Geometry.Type?,
        featureDetail: FeatureDetail?,
        create: Boolean
    ): Node {
        return makeCell(customFieldData, geometryType, false, featureDetail, true)
    }

    /**
     * readOnly picks the style class and whether the buttons appear, while editable only gates
     * error display; both callers pass opposite values for the two.
     */
    private fun makeCell(
        fieldData: CustomFieldData?,
        geometryType: Geometry.Type?,
        readOnly: Boolean,
        featureDetail: FeatureDetail?,
        editable: Boolean
    ): Node {
        val cellSpacing = 8.0
        val borderPane = BorderPane()
        //Guard against null
        fieldData ?: return borderPane
        // The error title style replaces the normal style class rather than being added beside it.
        val showError = editable && fieldData.isShouldShowError
        if (showError) {
            borderPane.styleClass.add("form-cell-error-title")
        } else {
            borderPane.styleClass.add(if (readOnly) "form-cell" else "form-cell-editable")
        }
        // Yields one map per row, read below through the "label" and "display_value" keys; a value
        // that is not BasePositionMetaData is cast to null here.
        val positionDetails = TypePositionMetaData.createPositionMetaDataListMap(
            fieldData.value as? BasePositionMetaData,
            false,
            fieldData.attributeDefinition.parseValueRegex
        )

        // Features that are not DomainItemDetail fall back to type id 0L before the source lookup.
        val workOrderTypeId = (featureDetail as? DomainItemDetail)?.workOrderTypeId ?: 0L
        val hasDomainValueSourceObject =
            ConfigData.getWorkOrderTypeSource(workOrderTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY
        // The synced check runs only when the work order type's source is the activity source;
        // otherwise the cell is treated as unsynced.
        val isCityworksWorkOrderSynced =
            if (hasDomainValueSourceObject) CommonUtil.isCityworksWorkOrderSynced(featureDetail?.id) else false
        BorderPane.setMargin(borderPane, EdgeInsets.all(cellSpacing))
        // When the attribute's default value is the string "1", the cell gets no top pane, so
        // neither title nor buttons are shown.
        if (fieldData.attributeDefinition?.defaultValue != "1") {
            val detailPane = VBox().apply {
                padding = EdgeInsets.only(0.0, 15.0)
                // If read-only or synced, the VBox stays empty but is still set as the top region.
                if (!readOnly && !isCityworksWorkOrderSynced) {
                    //Label
                    val titleLabel = Label().also {
                        it.text = FormCellUtils.makeFormCellLabel(fieldData, readOnly)
                        it.alignment = Alignment.centerLeft
                        it.maxWidth = Double.MAX_VALUE
                        it.styleClass += "form-cell-title"
                    }

                    val centred = BorderPane()
                    centred.padding = EdgeInsets.only(0.0, 20.0)


                    // 3 Buttons for Capture GNSS Position, Draw GNSS Position and Clear GNSS position.
                    val width = 100.0
                    val height = 100.0
                    // Each button has equal min, pref and max sizes, so the BorderPane cannot
                    // stretch it; left, center and right slots hold capture, digitize and clear.
                    RaisedButton().apply {
                        setTextId(R.string.capture_gnss_position)
                        minWidth = width
                        minHeight = height
                        prefWidth = width
                        prefHeight = height
                        maxWidth = width
                        maxHeight = height
                        graphic = ImageView(Image("form_position_capture_gps_point_normal".imageUrl())).apply {
                            fitWidth = 48.0
                            fitHeight = 43.1
                        }
                        contentDisplay = ContentDisplay.TOP
                        graphicTextGap = 10.0
                        onAction = EventHandler {
                            // Posted non-sticky, so only subscribers registered at this moment
                            // receive it.
                            EventBus.getDefault().post(CapturePointEvent(fieldData, geometryType));
                        }
                    }.also {
                        centred.left = it
                    }
                    RaisedButton().apply {
                        setTextId(R.string.digitize_position)
                        minWidth = width
                        minHeight = height
                        prefWidth = width
                        prefHeight = height
                        maxWidth = width
                        maxHeight = height
                        graphic = ImageView(Image("form_position_capture_map_normal".imageUrl())).apply {
                            fitWidth = 39.9
                            fitHeight = 43.1
                        }
                        contentDisplay = ContentDisplay.TOP
                        graphicTextGap = 10.0
                        onAction = EventHandler {
                            // The map defaults geometry is used only for the activity source and
                            // when non-null. Otherwise the field value is parsed as a JSON
                            // geometry string, and a non-String value reaches the parser as null.
                            val mapDefaults = State.getMapDefaults(featureDetail, fieldData, false)
                            val mapGeometry = if (hasDomainValueSourceObject && mapDefaults.a != null) {
                                mapDefaults.a as MapGeometry
                            } else {
                                MapGeometry.parseJsonGeometry(fieldData.value as? String)
                            }
                            // The existing points go to the global listener before navigation, so
                            // the draw screen starts from what is already stored.
                            val points = BaseMapUtils.toPoints(mapGeometry) as List<FxPositionMetaData>
                            FxGlobalLocationListener.getInstance(false).setCapturedPoints(points)

                            // The capture callback posts sticky, so a subscriber that registers
                            // after the screen closes still gets the latest geometry and points.
                            val drawFeatureScreen = DrawFeatureScreen(
                                    mapGeometry = mapGeometry,
                                    geometryType = geometryType,
                                    attributeDefinition = fieldData.attributeDefinition,
                                    onGeometryCapture = { featureGeometry: MapGeometry?, capturedPoints:List<BasePositionMetaData> ->
                                        val event = CreateGeometryEvent(fieldData, featureGeometry, capturedPoints)
                                        EventBus.getDefault().postSticky(event)
                                    }
                            )
                            Navigator.push(drawFeatureScreen)
                        }
                    }.also {
                        centred.center = it
                    }
                    RaisedButton().apply {
                        setTextId(R.string.clear_position)
                        minWidth = width
                        minHeight = height
                        prefWidth = width
                        prefHeight = height
                        maxWidth = width
                        maxHeight = height
                        graphic = ImageView(Image("form_position_capture_clear_normal".imageUrl())).apply {
                            fitWidth = 48.0
                            fitHeight = 43.1
                        }
                        contentDisplay = ContentDisplay.TOP
                        graphicTextGap = 10.0
                        onAction = EventHandler {
                            LogUtils.i("Clear GPS Position Clicked")
                            // Unlike digitizing, clearing touches neither the field nor the
                            // location listener here; the subscriber to ClearPointEvent does the
                            // work.
                            EventBus.getDefault().post(ClearPointEvent(fieldData, geometryType));
                        }
                    }.also {
                        centred.right = it
                    }

                    // Title and buttons are added only inside the editable, unsynced branch above.
                    children.addAll(titleLabel, centred)
                }
            }
            borderPane.top = detailPane
        }

        val contentPane = VBox().apply {
            // One HBox per metadata map; a missing key shows an empty string, and an empty list
            // leaves the center blank.
            children += positionDetails.map {
                HBox().apply {
                    VBox.setMargin(this, EdgeInsets.only(0.0, 12.0))
                    val title = Label().apply {
                        text = it["label"] ?: ""
                        // The !! throws if the theme has no text theme, failing the whole cell
                        // build.
                        setTextColor(Theme.of(BuildContext()).textTheme!!.subhead.color)
                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE
                        styleClass += "form-cell-title"
                    }
                    val value = createCopyableLabel(it["display_value"] ?: "").apply {
                        // Resolves to the enclosing HBox, as the copyable control has no alignment of its own
                        alignment = Alignment.centerLeft
                        maxWidth = Double.MAX_VALUE
                        styleClass += "form-cell-value"
                        HBox.setMargin(this, EdgeInsets.only(12.0))
                    }
                    children.addAll(title, value)
                }
            }
        }
        borderPane.center = contentPane

        val bottom = VBox().apply {
            alignment = Alignment.centerRight
            // The Detail button always comes first, with the error label below it only in the
            // error case.
            children += if (showError) {
                listOf(detailButton(fieldData), errorLabel(fieldData))
            } else {
                listOf(detailButton(fieldData))
            }
        }

        // The margin order gives 32 pixels below the bottom region only.
        BorderPane.setMargin(bottom, EdgeInsets.only(0.0, 0.0, 32.0))
        borderPane.bottom = bottom
        return borderPane
    }

    /**
     * Accepts a nullable field and shows empty text when the field or its message is null.
     */
    private fun errorLabel(fieldData: CustomFieldData?) = Label().apply {
        text = fieldData?.errorMsg ?: ""
        alignment = Alignment.centerLeft
        maxWidth = Double.MAX_VALUE
        isWrapText = true
        styleClass += "form-cell-error-label"
        padding = EdgeInsets.only(0.0, 10.0)
    }

    /**
     * The handler reads fieldData.value at click time, not at build time, so it sees the value
     * current at that moment.
     */
    private fun detailButton(fieldData: CustomFieldData) = RaisedButton().apply {
        setTextId(R.string.detail)
        prefHeight = 36.0
        alignment = Alignment.center
        setTextColor(Colors.blue[600])
        onAction = EventHandler {
            // With no position metadata value the Detail button does nothing.
            val positionMetaData = fieldData.value as? BasePositionMetaData
            if (positionMetaData != null) {
                // runLater defers building and showing the dialog to a later FX pulse, after this
                // handler returns.
                Platform.runLater {
                    PositionMetadataDialog(
                        positionMetaData,
                        fieldData.attributeDefinition.parseValueRegex,
                        fieldData.attributeDefinition.aliasName
                    ).show()
                }
            }
        }
    }
}
