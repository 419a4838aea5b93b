/*
 * Builds the form cell for a geometry attribute: a label showing the current value's display
 * string above a row of three fixed-size buttons, for capturing a GNSS point, digitizing on a map
 * and clearing the position. None of the buttons edits the value in place. Each one either posts
 * an EventBus event or opens a drawing screen whose callback posts one. Every event carries the
 * field data, so a subscriber can apply the change.
 */
package com.welvavex.unity.forms.attributetype

import com.esri.core.geometry.Geometry
import com.welvavex.common.util.LogUtils
import com.welvavex.experimental.framework.widgets.Alignment
import com.welvavex.experimental.framework.widgets.EdgeInsets
import com.welvavex.experimental.framework.widgets.RaisedButton
import com.welvavex.experimental.framework.widgets.Screen
import com.welvavex.experimental.framework.widgets.setTextId
import com.welvavex.unity.R
import com.welvavex.unity.data.FeatureDetail
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.forms.CustomFieldData
import com.welvavex.unity.forms.utils.FormCellUtils
import com.welvavex.unity.ui.Navigator
import com.welvavex.unity.ui.appscreen.DrawFeatureScreen
import javafx.scene.Node
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.layout.BorderPane
import org.greenrobot.eventbus.EventBus

/**
 * The type parameter only limits what the second constructor accepts. The superclass is always
 * typed on TypeGeometry itself, and the no-argument constructor supplies a fresh TypeGeometry.
 */
open class FxTypeViewGeometry<T : TypeGeometry>: FxTypeViewString<TypeGeometry> {

  constructor() : super(TypeGeometry())

  constructor(type: T) : super(type)

  // Resolves a form image name to its bundled asset path
  fun String.imageUrl(): String = "Images/Form.xcassets/${this}.imageset/${this}.png"

  /**
   * The result is the button layout wrapped by makeFormCellWithContentNode. The geometryType
   * argument is forwarded unchanged to every action, so the receiver knows which kind of shape to
   * capture, draw or clear.
   */
  override fun createEditableView(
      customFieldData: CustomFieldData?,
      geometryType: Geometry.Type?,
      featureDetail: FeatureDetail?,
      create: Boolean): Node = FormCellUtils.run {

    BorderPane().apply {
      maxWidth = Double.MAX_VALUE
      top = Label().apply {
        // When customFieldData is null, the label is still created, with null definition and value
        // passed to the type's formatter.
        text = getBaseAbstractType().getDisplayString(customFieldData?.attributeDefinition, customFieldData?.value)
        alignment = Alignment.centerLeft
        maxWidth = Double.MAX_VALUE
        styleClass.add("form-cell-value")
        padding = EdgeInsets.only(8.0, 0.0, 0.0, 0.0)
      }
      center = BorderPane().apply {
        padding = EdgeInsets.only(0.0, 20.0, 0.0, 0.0)
        // Each button gets the same min, pref and max of 100 by 100, which stops the parent
        // BorderPane from stretching or shrinking it. The three buttons stay equal squares.
        val width = 100.0
        val height = 100.0
        left = RaisedButton().apply {
          setTextId(this, R.string.capture_gnss_position)
          minWidth = width
          minHeight = height
          prefWidth = width
          prefHeight = height
          maxWidth = width
          maxHeight = height
          graphic = ImageView(Image("form_position_capture_gps_point_normal".imageUrl())).also {
            it.fitWidth = 48.0
            it.fitHeight = 43.1
          }
          contentDisplay = ContentDisplay.TOP
          graphicTextGap = 10.0
          setOnAction {
             // Capture is only announced: this view does nothing beyond posting the event with the
             // field data and geometry type.
             EventBus.getDefault().post(CapturePointEvent(customFieldData, geometryType ))
          }
        }

        center = RaisedButton().apply {
          setTextId(this, R.string.digitize_position)
          minWidth = width
          minHeight = height
          prefWidth = width
          prefHeight = height
          maxWidth = width
          maxHeight = height
          graphic = ImageView(Image("form_position_capture_map_normal".imageUrl())).also {
            it.fitWidth = 39.9
            it.fitHeight = 43.1
          }
          contentDisplay = ContentDisplay.TOP
          graphicTextGap = 10.0
          setOnAction {
            // The stored value reaches the JSON parser only when it is a String; any other value,
            // or null, passes null instead. The callback posts a sticky event, which EventBus
            // keeps so that a subscriber registering after the draw screen closes still receives
            // the edited geometry and location.
            Navigator.push(
                DrawFeatureScreen(
                    MapGeometry.parseJsonGeometry(
                        customFieldData?.value as? String),
                    geometryType,
                    customFieldData?.attributeDefinition) { updatedEvent, location ->
                  EventBus.getDefault().postSticky(CreateGeometryEvent(customFieldData, updatedEvent, location))
                })
          }
        }

        right = RaisedButton().apply {
          setTextId(this, R.string.clear_position)
          minWidth = width
          minHeight = height
          prefWidth = width
          prefHeight = height
          maxWidth = width
          maxHeight = height
          graphic = ImageView(Image("form_position_capture_clear_normal".imageUrl())).also {
            it.fitWidth = 48.0
            it.fitHeight = 43.1
          }
          contentDisplay = ContentDisplay.TOP
          graphicTextGap = 10.0
          setOnAction {
            LogUtils.i("Clear GPS Position Clicked")
            // Like capture, clearing is only announced by event. The label at the top is not
            // changed here.
            EventBus.getDefault().post(ClearPointEvent(customFieldData, geometryType))
          }
        }
      }
    }.let{ makeFormCellWithContentNode(customFieldData, it, false, create, featureDetail) }
  }

  /**
   * Returns false because this view has no direct value setter; its value changes only through the
   * events posted above.
   */
  override fun canSetViewValue(): Boolean = false
}
